package com.sollemex.easytransac;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, Android's host on these machines. It plays the calling app
 * and the host: it launches MainActivity with the real Application from the manifest and the
 * extras given as key=value arguments, then prints the props that the React root receives and the
 * native modules that the app's packages register. The app's own classes do the work.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {

	public static void main(String[] args) {
		// The run happens in Robolectric's sandbox, which sees the arguments through a property.
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		SoLoader.setInTestMode();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		for (String arg : System.getProperty("start.args").split("\n")) {
			String[] extra = arg.split("=", 2);
			if (extra.length == 2) {
				intent.putExtra(extra[0], extra[1]);
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bundle props = root.getAppProperties();
		StringBuilder printed = new StringBuilder();
		for (String key : props.keySet()) {
			printed.append(printed.length() == 0 ? "" : ", ").append(key).append('=').append(props.get(key));
		}
		System.out.println("React root " + ReflectionHelpers.callInstanceMethod(root, "getJSModuleName") + " props: {" + printed + "}");

		// The host asks the Application's React host for its packages and has each create its modules.
		List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(
				((ReactApplication) activity.getApplication()).getReactNativeHost(), "getPackages");
		ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
		for (ReactPackage reactPackage : packages) {
			System.out.print("package " + reactPackage.getClass().getName());
			if (reactPackage.getClass().getPackage() == MainActivity.class.getPackage()) {
				for (NativeModule module : reactPackage.createNativeModules(context)) {
					System.out.print(" " + module.getName());
				}
			}
			System.out.println();
		}
	}
}
