/*
 * Hosts the React Native root component and hands it the launching Intent's extras as launch
 * options, minus any "profile" entry.
 */
package com.sollemex.easytransac;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class MainActivity extends ReactActivity {
	@Override
	protected ReactActivityDelegate createReactActivityDelegate() {
		return new ReactActivityDelegate(this, getMainComponentName()) {
			@Override
			protected Bundle getLaunchOptions() {
				try {
					if (MainActivity.this.getIntent() != null && MainActivity.this.getIntent().getExtras() != null) {
						Bundle bundle = MainActivity.this.getIntent().getExtras();
						if (bundle.containsKey("profile")) {
							bundle.remove("profile");
						}
						return bundle;
					}

					return super.getLaunchOptions();
				} catch (Exception ex) {
					// If reading the extras throws, the trace is printed and the default launch
					// options are used instead.
					ex.printStackTrace();
				}

				return super.getLaunchOptions();
			}
		};
	}

  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
  		// Passing null instead of savedInstanceState means the framework restores no saved state
  		// when the activity is recreated.
  		super.onCreate(null);
  	}

	@Override
  	protected String getMainComponentName() {
		return "EasyTransac";
	}
}
