package com.sollemex.easytransac;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.sollemex.stubs.ContactlessCard;
import com.sollemex.stubs.ShadowCardIsoDep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, Android's host on these machines. It plays the calling app
 * and the host: it launches MainActivity with the real Application from the manifest and the
 * extras given as key=value arguments, then prints the props that the React root receives and the
 * native modules that the app's packages register. Given --card=NUMBER and --expiry=YYMM, it then
 * plays the JavaScript side: it starts reading through NFCCardReader, presents a stand-in card with
 * that number and expiry, prints what the callback got, hands it back with ETSDK.finishForResult and
 * prints the result that the calling app receives. The app's own classes do the work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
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
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		Map<String, String> card = new HashMap<>();
		for (String arg : System.getProperty("start.args").split("\n")) {
			String[] extra = arg.split("=", 2);
			if (extra.length == 2 && extra[0].startsWith("--")) {
				card.put(extra[0], extra[1]);
			} else if (extra.length == 2) {
				intent.putExtra(extra[0], extra[1]);
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("React root " + ReflectionHelpers.callInstanceMethod(root, "getJSModuleName") + " props: " + format(root.getAppProperties()));

		// The host asks the Application's React host for its packages and has each create its modules.
		List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(
				((ReactApplication) activity.getApplication()).getReactNativeHost(), "getPackages");
		ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
		Map<String, NativeModule> modules = new HashMap<>();
		for (ReactPackage reactPackage : packages) {
			System.out.print("package " + reactPackage.getClass().getName());
			if (reactPackage.getClass().getPackage() == MainActivity.class.getPackage()) {
				for (NativeModule module : reactPackage.createNativeModules(context)) {
					modules.put(module.getName(), module);
					System.out.print(" " + module.getName());
				}
			}
			System.out.println();
		}
		if (!card.containsKey("--card")) {
			return;
		}

		context.onHostResume(activity);
		((NFCCardReaderModule) modules.get("NFCCardReader")).start(args -> {
			System.out.println("NFCCardReader callback: number=" + args[0] + " month=" + args[1] + " year=" + args[2]);
			((ETSDKModule) modules.get("ETSDK")).finishForResult(Activity.RESULT_OK,
					JavaOnlyMap.of("cn", args[0], "month", args[1], "year", args[2]));
		});
		ContactlessCard presented = new ContactlessCard(card.get("--card"), card.get("--expiry"))
				.application(ContactlessCard.AID_VISA, "VISA", "03");
		System.out.println("presenting a stand-in card: number " + card.get("--card") + ", expiry " + card.get("--expiry"));
		context.onNewIntent(activity, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, presented.present()));
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		System.out.println("the calling app receives: code " + Shadows.shadowOf(activity).getResultCode()
				+ ", extras " + (result == null ? "none" : format(result.getExtras())) + "; finishing: " + activity.isFinishing());
	}

	private static String format(Bundle bundle) {
		if (bundle == null) {
			return "none";
		}
		StringBuilder printed = new StringBuilder();
		for (String key : bundle.keySet()) {
			printed.append(printed.length() == 0 ? "" : ", ").append(key).append('=').append(bundle.get(key));
		}
		return "{" + printed + "}";
	}
}
