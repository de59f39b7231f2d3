package com.sollemex.easytransac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.sollemex.stubs.ContactlessCard;
import com.sollemex.stubs.ShadowCardIsoDep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/** Card read: a card presented while NFCCardReader reads reaches the callback as number and expiry. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowCardIsoDep.class)
public class CardReadTest {

	private final List<Object[]> callbacks = new ArrayList<>();
	private MainActivity activity;
	private ReactApplicationContext context;

	@Before
	public void startReading() {
		SoLoader.setInTestMode();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		context = new ReactApplicationContext(app);
		// Index 1 is NFCCardReader, by the order in which EasyTransacPackage lists its modules.
		NFCCardReaderModule reader = (NFCCardReaderModule) new EasyTransacPackage().createNativeModules(context).get(1);
		// Resumed before start, so the reader has an activity to turn dispatch on for.
		context.onHostResume(activity);
		reader.start(args -> callbacks.add(args));
	}

	private void present(ContactlessCard card) {
		context.onNewIntent(activity, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.present()));
	}

	@Test
	public void readsTrack2FromTheGpoResponse() {
		present(new ContactlessCard("4970101234567890", "2812").application(ContactlessCard.AID_VISA, "VISA", "03"));
		// Expiry 2812 is YYMM, so the callback gets month 12 and year 28.
		assertArrayEquals(new Object[]{"4970101234567890", "12", "28"}, callbacks.get(0));
	}

	@Test
	public void readsTrack2FromTheRecordsThatTheAflNames() {
		ContactlessCard card = new ContactlessCard("5132850000000008", "2706")
				.application(ContactlessCard.AID_MASTERCARD, "MASTERCARD", "02").track2InRecord(3, 2, 4);
		present(card);
		// The AFL names records 2 to 4 of SFI 3, and each is read in order although only record 4
		// holds Track 2.
		assertEquals(Arrays.asList("3/2", "3/3", "3/4"), card.recordsRead());
		assertArrayEquals(new Object[]{"5132850000000008", "06", "27"}, callbacks.get(0));
		// The card number must appear in no log line.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("5132850000000008")));
	}

	@Test
	public void noCallbackForAFailedSelectOrNoTrack2() {
		// A SELECT answered with 6a81, and a card whose records hold no Track 2, both end without
		// a callback.
		present(new ContactlessCard("4970101234567890", "2812").application(ContactlessCard.AID_VISA, "VISA", "03").selectAnswers("6a81"));
		present(new ContactlessCard("5132850000000008", "2706")
				.application(ContactlessCard.AID_MASTERCARD, "MASTERCARD", "02").track2InRecord(1, 1, 2).withoutTrack2());
		assertTrue(callbacks.isEmpty());
	}
}
