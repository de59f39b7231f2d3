/*
 * Plain JVM tests of the parsers and the key repository: hex strings become EMVMessage values,
 * TLVData and DOLData parse them, and results are compared as EMVMessage or string values. They
 * fix the nesting rules, the long length form, what a parse keeps on truncated input, the exact
 * GET PROCESSING OPTIONS command a PDOL yields, and how CA keys are matched.
 */
package com.sollemex.emvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;
import com.sollemex.emvmanager.models.PublicCARepository;
import com.sollemex.emvmanager.models.Transaction;
import com.sollemex.emvmanager.parsers.DOLData;
import com.sollemex.emvmanager.parsers.TLV;
import com.sollemex.emvmanager.parsers.TLVData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The data rules that reading a card rests on: TLV, DOL and the CA key repository. */
public class EmvDataTest {

	@Test
	public void tlvParsesNestedTemplatesUnderATwoByteTag() {
		// 6F { 84 "2PAY.SYS.DDF01", A5 { BF0C { 61 { 4F aid, 87 01 }, 61 { 4F aid } } } }
		TLVData fci = TLVData.parseMsg(new EMVMessage("6f2d840e325041592e5359532e4444463031a51bbf0c18"
				+ "610c4f07a00000000410108701016108" + "4f06a00000004210"));
		// getTags collects the AID from both application templates, however deeply nested, in
		// their order.
		assertEquals(Arrays.asList(new EMVMessage("a0000000041010"), new EMVMessage("a00000004210")),
				fci.getTags(EMVTags.AID_CARD));
		assertEquals(2, fci.getSubTrees(EMVTags.APPLICATION_TEMPLATE).size());
		TLV first = fci.getSubTrees(EMVTags.APPLICATION_TEMPLATE).get(0);
		assertEquals(new EMVMessage("01"), first.getTag(EMVTags.APPLICATION_PRIORITY_INDICATOR));
		// A two-byte tag such as bf0c is looked up like a one-byte one.
		assertEquals(1, fci.getSubTrees(new EMVMessage("bf0c")).size());
	}

	@Test
	public void tlvReadsTheLongLengthForm() {
		StringBuilder cert = new StringBuilder();
		for (int i = 0; i < 144; i++) {
			cert.append("ab");
		}
		// Template 70 uses 81 96, a long-form length of 150 (3 + 144 + 3); the certificate inside
		// uses 81 90 for its 144 bytes, and the 8f field after it must still be found.
		TLVData record = TLVData.parseMsg(new EMVMessage("708196" + "908190" + cert + "8f0105"));
		assertEquals(144, record.getTag(EMVTags.ISSUER_PUBLIC_KEY_CERT).length());
		assertEquals(new EMVMessage("05"), record.getTag(EMVTags.CA_PUBLIC_KEY_INDEX_CARD));
	}

	@Test
	public void tlvStopsAtAMalformedFieldAndKeepsWhatWasRead() {
		// 57 claims nine bytes where two are left.
		TLVData data = TLVData.parseMsg(new EMVMessage("5a0212345709" + "1234"));
		// The 57 field claims more bytes than remain, so parsing stops there while the 5a field
		// before it is kept.
		assertEquals(new EMVMessage("1234"), data.getTag(EMVTags.PAN));
		assertFalse(data.hasTag(EMVTags.TRACK_2_EQV_DATA));
		// A tag with no length byte after it.
		assertEquals(1, TLVData.parseMsg(new EMVMessage("82021980" + "9f")).getChildrenList().size());
	}

	@Test
	public void gpoCarriesTheTransactionValuesInThePdolOrder() {
		DOLData pdol = DOLData.parseMsg(new EMVMessage("9f66049f02069f37045f2a029f4501"));
		// The DOL map keeps the PDOL's order, the unknown tag 9f45 included.
		assertEquals(new ArrayList<>(Arrays.asList(EMVTags.TERMINAL_TRANSACTION_QUALIFIERS, EMVTags.AMOUNT_AUTHORISED_NUMERIC,
				EMVTags.UNPREDICTABLE_NUMBER, EMVTags.TRANSACTION_CURRENCY_CODE, new EMVMessage("9f45"))),
				new ArrayList<>(pdol.getDOLEntriesMap().keySet()));

		Transaction transaction = new Transaction(1250);
		// Lc 0x13 = 19 covers 83, its length 0x11 = 17 and the 4+6+4+2+1 value bytes in PDOL
		// order; amount 1250 is 0x4e2 in six bytes, 9f45 gets one zero byte, and a trailing 00 is
		// Le.
		EMVMessage expected = EMVMessage.concatenate(new EMVMessage("80a80000" + "13" + "83" + "11" + "25804000"),
				new EMVMessage("0000000004e2"), transaction.getTerminalUnpredictableNumber(),
				new EMVMessage("0978" + "00" + "00"));
		assertEquals(expected, pdol.createGPO(transaction));
		// An empty PDOL still yields 83 with length zero, so Lc is 2.
		assertEquals(new EMVMessage("80a80000028300" + "00"), DOLData.parseMsg(EMVMessage.EMPTYMSG).createGPO(transaction));
	}

	@Test
	public void repositoryFindsKeysByHeaderLabelsIgnoringCaseAndTestKeys() throws Exception {
		String csv = "Key Type,Modulus,RID Index,Exponent,RID List\n"
				+ "test,C0FFEE,05,3,A000000004\n"
				+ "live,BADA55,05,3,A000000004\n"
				+ "live,D00D,06,3,A000000004\n";
		// Columns are found by header label, not position; rows of type test are skipped, which is
		// why index 05 gives the live key.
		PublicCARepository repository = new PublicCARepository(new ByteArrayInputStream(csv.getBytes("UTF-8")));
		Map<String, String> key = repository.getKey("a000000004", "05");
		assertEquals("bada55", key.get(PublicCARepository.MODULUS));
		assertEquals("3", key.get(PublicCARepository.EXPONENT));
		// RID and index match without regard to case, and moduli come back lower case.
		assertEquals("d00d", repository.getKey("A000000004", "06").get(PublicCARepository.MODULUS));
		assertNull(repository.getKey("a000000004", "07"));
		assertNull(repository.getKey("a000000003", "05"));
		// The no-argument repository has no key for this RID and index.
		assertTrue(new PublicCARepository().getKey("a000000004", "05") == null);
	}
}
