/*
 * Hosts React Native for the whole app through one ReactNativeHost, which serves the JavaScript
 * bundle without developer support and lists the core package before EasyTransacPackage. onCreate
 * initialises SoLoader before any React code loads native libraries.
 */
package com.sollemex.easytransac;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

	private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
		@Override
		public boolean getUseDeveloperSupport() {
			// No dev server: the JavaScript bundle comes from the app's assets.
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages() {
			// AppTest expects exactly this order: MainReactPackage first, EasyTransacPackage
			// second.
			return Arrays.<ReactPackage>asList(
					new MainReactPackage(),
					new EasyTransacPackage()
			);
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SoLoader.init(this, false);
	}
}
