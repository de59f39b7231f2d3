/*
 * Drives the app under Robolectric: each test builds MainActivity from an intent, creates the
 * native modules through EasyTransacPackage on a fresh ReactApplicationContext, and observes
 * results through shadows of the activity and the NFC adapter. The shared promise writes its
 * outcome into one slot, so each assertion reads the value of the call just before it. Tests that
 * need NFC declare the system feature first, which gives the default adapter; the others see no
 * adapter at all.
 */
package com.sollemex.easytransac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app start, ETSDK, and NFCCardReader's state and dispatch, through the app as it joins its
 * parts: the Application from the manifest, the modules as the app's package creates them, a React
 * context resumed with the activity.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {

	/**
	 * Single slot that the promise overwrites and nothing resets, so reading it right after a call
	 * gives that call's outcome.
	 */
	private final Object[] resolved = new Object[1];
	private ReactApplicationContext context;
	/**
	 * A resolve stores its first argument, a boolean for the NFC queries; a reject stores the
	 * whole argument array, so a rejection shows up as a failed equality rather than an exception.
	 */
	private final PromiseImpl promise = new PromiseImpl(args -> resolved[0] = args[0], args -> resolved[0] = args);

	@Before
	public void soLoaderInTestMode() {
		SoLoader.setInTestMode();
	}

	/**
	 * Builds the modules as the host would, keyed by getName, on a new context kept in the field
	 * so tests can pause and resume it later; a null activity leaves the context with no current
	 * activity.
	 */
	private Map<String, NativeModule> modulesFor(Activity activity) {
		context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
		Map<String, NativeModule> modules = new HashMap<>();
		for (NativeModule module : new EasyTransacPackage().createNativeModules(context)) {
			modules.put(module.getName(), module);
		}
		if (activity != null) {
			// Resuming the host gives the context its current activity; modules that act on the
			// activity see none until this runs.
			context.onHostResume(activity);
		}
		return modules;
	}

	@Test
	public void launchHandsExtrasLessProfileToTheReactRoot() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("amount", "1250").putExtra("profile", "secret");
		// setup() takes the activity through create, start and resume, so its content view already
		// holds the React root.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("EasyTransac", ReflectionHelpers.callInstanceMethod(root, "getJSModuleName"));
		Bundle props = root.getAppProperties();
		assertEquals("1250", props.getString("amount"));
		// Extras reach the root's props, except profile, which the launch leaves out.
		assertFalse(props.containsKey("profile"));

		ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
		List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(host, "getPackages");
		assertTrue(packages.get(0) instanceof MainReactPackage);
		assertTrue(packages.get(1) instanceof EasyTransacPackage);
	}

	@Test
	public void finishForResultHandsStringValuesToTheCaller() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ETSDKModule etsdk = (ETSDKModule) modulesFor(activity).get("ETSDK");

		// Only the string value is passed on; the number and the boolean are dropped, so the
		// extras hold one entry.
		etsdk.finishForResult(Activity.RESULT_OK, JavaOnlyMap.of("cn", "4970100000000000", "count", 2, "ok", true));

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Bundle extras = shadow.getResultIntent().getExtras();
		assertEquals("4970100000000000", extras.getString("cn"));
		assertEquals(1, extras.size());
	}

	@Test
	public void finishForResultWithNoCurrentActivityDoesNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No activity was resumed on this context, so the call has nothing to finish and the
		// separately built activity stays unfinished.
		ETSDKModule etsdk = (ETSDKModule) modulesFor(null).get("ETSDK");

		etsdk.finishForResult(Activity.RESULT_OK, JavaOnlyMap.of("cn", "4970100000000000"));

		assertFalse(activity.isFinishing());
	}

	@Test
	public void nfcIsNeitherAvailableNorEnabledWithoutHardware() {
		// No FEATURE_NFC is declared here, so the default adapter is null and both queries resolve
		// false.
		NFCCardReaderModule reader = (NFCCardReaderModule) modulesFor(null).get("NFCCardReader");
		reader.isNfcAvailable(promise);
		assertEquals(false, resolved[0]);
		reader.isNfcEnabled(promise);
		assertEquals(false, resolved[0]);
	}

	@Test
	public void nfcEnabledFollowsTheAdapter() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NFCCardReaderModule reader = (NFCCardReaderModule) modulesFor(null).get("NFCCardReader");
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
		reader.isNfcAvailable(promise);
		assertEquals(true, resolved[0]);
		// Enabled follows the shadow adapter's state on each query, while available only needs an
		// adapter to exist.
		adapter.setEnabled(false);
		reader.isNfcEnabled(promise);
		assertEquals(false, resolved[0]);
		adapter.setEnabled(true);
		reader.isNfcEnabled(promise);
		assertEquals(true, resolved[0]);
	}

	/** "on" or "off" for the last dispatch call since the previous look, or null for none. */
	private static String dispatchSinceLastLook(ShadowNfcAdapter adapter, Activity activity) {
		// Enabled is checked first, so if both calls happened since the last look, this reports
		// on.
		String change = adapter.getEnabledActivity() == activity ? "on" : adapter.getDisabledActivity() == activity ? "off" : null;
		// Clearing both recorded activities makes the next look see only calls made after this
		// one.
		ReflectionHelpers.setField(adapter, "enabledActivity", null);
		ReflectionHelpers.setField(adapter, "disabledActivity", null);
		return change;
	}

	@Test
	public void dispatchIsOnWhileReadingOnly() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NFCCardReaderModule reader = (NFCCardReaderModule) modulesFor(activity).get("NFCCardReader");
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));

		reader.start(args -> { });
		assertEquals("on", dispatchSinceLastLook(adapter, activity));
		assertEquals("android.nfc.tech.IsoDep", adapter.getTechLists()[0][0]);
		// While reading, dispatch follows the host lifecycle: a pause turns it off and a resume
		// turns it back on.
		context.onHostPause();
		assertEquals("off", dispatchSinceLastLook(adapter, activity));
		context.onHostResume(activity);
		assertEquals("on", dispatchSinceLastLook(adapter, activity));

		reader.stop();
		assertEquals("off", dispatchSinceLastLook(adapter, activity));
		context.onHostPause();
		context.onHostResume(activity);
		// After stop, a pause and a resume make no dispatch call at all.
		assertNull(dispatchSinceLastLook(adapter, activity));
	}
}
