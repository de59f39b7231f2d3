package com.sollemex.emvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.tech.IsoDep;

import com.sollemex.emvmanager.models.PublicCARepository;
import com.sollemex.emvmanager.models.Transaction;
import com.sollemex.emvmanager.providers.AndroidPhoneProvider;
import com.sollemex.stubs.ContactlessCard;
import com.sollemex.stubs.ShadowCardIsoDep;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 6: fDDA of a kernel-3 card against the CA key repository; the verdict is logged as DDA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class OfflineDataAuthenticationTest {

	private static ContactlessCard signingCard() throws Exception {
		return new ContactlessCard("4970101234567890", "2812").application(ContactlessCard.AID_CB, "CB", "01")
				.application(ContactlessCard.AID_VISA, "VISA", "03").signing();
	}

	private static String ddaVerdict(ContactlessCard card) throws Exception {
		IsoDep isoDep = IsoDep.get(card.present());
		isoDep.connect();
		PublicCARepository repository = new PublicCARepository(new ByteArrayInputStream(card.caKeyCsv().getBytes(StandardCharsets.UTF_8)));
		new EMVParser(new AndroidPhoneProvider(isoDep), new Transaction(1250), true).onlinePayment(repository);
		return ShadowLog.getLogsForTag("DDA").get(0).msg;
	}

	@Test
	public void aCardThatSignsPassesDda() throws Exception {
		assertEquals("true", ddaVerdict(signingCard()));
		assertEquals("ARQC", ShadowLog.getLogsForTag("CID").get(0).msg);
	}

	@Test
	public void signedDataChangedAfterSigningFailsDda() throws Exception {
		assertEquals("false", ddaVerdict(signingCard().changingSignedDataAfterSigning()));
	}

	@Test
	public void aCardWithoutDdaIsRefused() throws Exception {
		ContactlessCard card = signingCard().withoutDda();
		assertEquals("DDA not supported", assertThrows(Exception.class, () -> ddaVerdict(card)).getMessage());
	}
}
