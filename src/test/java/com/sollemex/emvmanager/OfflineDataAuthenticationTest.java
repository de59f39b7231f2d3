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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/** Offline data authentication: fDDA of a kernel-3 card against the CA key repository; the verdict is logged as DDA. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowCardIsoDep.class)
public class OfflineDataAuthenticationTest {

	private static ContactlessCard card() {
		// caKeyCsv takes the RID from the last application, so AID_VISA, listed last, gives the
		// RID the repository is keyed on.
		return new ContactlessCard("4970101234567890", "4912").application(ContactlessCard.AID_CB, "CB", "01")
				.application(ContactlessCard.AID_VISA, "VISA", "03");
	}

	private static ContactlessCard signingCard() throws Exception {
		return card().signing();
	}

	private static String ddaVerdict(ContactlessCard card) throws Exception {
		return ddaVerdict(card, card.caKeyCsv());
	}

	private static String ddaVerdict(ContactlessCard card, String caKeyCsv) throws Exception {
		// Clearing the log first makes get(0) this run's DDA entry; the IsoDep's APDUs reach the
		// card through ShadowCardIsoDep.
		ShadowLog.clear();
		IsoDep isoDep = IsoDep.get(card.present());
		isoDep.connect();
		PublicCARepository repository = new PublicCARepository(new ByteArrayInputStream(caKeyCsv.getBytes(StandardCharsets.UTF_8)));
		new EMVParser(new AndroidPhoneProvider(isoDep), new Transaction(1250), true).onlinePayment(repository);
		return ShadowLog.getLogsForTag("DDA").get(0).msg;
	}

	@Test
	public void aCardThatSignsPassesDda() throws Exception {
		assertEquals("true", ddaVerdict(signingCard()));
		// The cryptogram type from the GPO response is logged under tag CID.
		assertEquals("ARQC", ShadowLog.getLogsForTag("CID").get(0).msg);
	}

	@Test
	public void signedDataChangedAfterSigningFailsDda() throws Exception {
		assertEquals("false", ddaVerdict(signingCard().changingSignedDataAfterSigning()));
	}

	@Test
	public void anIccCertificateForAnotherCardOrPastItsDateFailsDda() throws Exception {
		// A certificate for another card number, or one with expiry 2401, fails while the card's
		// own data is unchanged.
		assertEquals("false", ddaVerdict(card().signing("4970109999999999", "4912")));
		assertEquals("false", ddaVerdict(card().signing("4970101234567890", "2401")));
	}

	@Test
	public void aCardWhoseCaKeyIsNotInTheRepositoryFailsDda() throws Exception {
		ContactlessCard card = signingCard();
		// Changing the RID Index column from 08 leaves the card's CA index with no key.
		assertEquals("false", ddaVerdict(card, card.caKeyCsv().replace(",08,", ",09,")));
	}

	@Test
	public void aCardWithoutDdaIsRefused() throws Exception {
		// withoutDda puts the AIP back to its value without DDA, so the payment throws instead of
		// logging a verdict.
		ContactlessCard card = signingCard().withoutDda();
		assertEquals("DDA not supported", assertThrows(Exception.class, () -> ddaVerdict(card)).getMessage());
	}
}
