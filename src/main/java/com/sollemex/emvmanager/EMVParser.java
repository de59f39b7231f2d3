/*
 * Runs an EMV card session over an NFCProvider by sending raw APDUs and parsing the replies as TLV
 * trees. parse() selects the payment system directory. For each listed AID it then sends SELECT
 * and GET PROCESSING OPTIONS, reading AFL records where needed, until Track 2 equivalent data
 * gives a card number and expiry that readEmvCard() returns. onlinePayment() instead picks one
 * application, requires its kernel ID to start with 03, gathers its records and passes them with
 * the GPO reply to FDDAValidator. Every command goes through sendMessage, and SELECT and GPO
 * replies pass through getTlvData's status check.
 */
package com.sollemex.emvmanager;

import android.util.Log;

import com.sollemex.emvmanager.models.CreditCard;
import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;
import com.sollemex.emvmanager.models.PublicCARepository;
import com.sollemex.emvmanager.models.Transaction;
import com.sollemex.emvmanager.parsers.DOLData;
import com.sollemex.emvmanager.parsers.TLV;
import com.sollemex.emvmanager.parsers.TLVData;
import com.sollemex.emvmanager.providers.NFCProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EMVParser extends Debuggable {
    public static final String TAG = "EMVParser";

    /**
     * AIDs sent as-is in SELECT; onlinePayment skips any application whose AID equals AID_CB.
     */
    public static final EMVMessage AID_CB = new EMVMessage("a0000000421010");
    public static final EMVMessage AID_MC = new EMVMessage("a0000000041010");
    public static final EMVMessage AID_VISA = new EMVMessage("a0000000031010");

    /**
     * Directory names as ASCII bytes; both are 14 bytes long, so the Lc that readPSE computes from
     * PPSE fits either name.
     */
    protected static final EMVMessage PSE = EMVMessage.fromASCII("1PAY.SYS.DDF01");
    protected static final EMVMessage PPSE = EMVMessage.fromASCII("2PAY.SYS.DDF01");
    /**
     * CLA, INS, P1 and P2 of SELECT by name; readPSE and selectAID append Lc, the name and Le 00.
     */
    protected static final EMVMessage SELECT = new EMVMessage("00A40400");
    protected static final EMVMessage INTERNAL_AUTHENTICATE = new EMVMessage("00880000");

    private NFCProvider mProvider;
    protected boolean mContactLess;
    /**
     * When true, getTlvData logs a non-9000 status and still parses the reply body; when false it
     * throws instead.
     */
    private boolean mNoError;

    private Transaction mTransaction;
    /**
     * Set only by readCard; stays null until some application yields Track 2 data.
     */
    private CreditCard mCreditCard;

    /**
     * Defaults noError to true, so bad status words are logged rather than thrown.
     */
    public EMVParser(NFCProvider provider, Transaction transact, boolean contactless) {
        this(provider, transact, contactless, true);
    }

    public EMVParser(NFCProvider provider, Transaction transact, boolean contactless, boolean noError) {
        this.mProvider = provider;
        this.mContactLess = contactless;
        this.mNoError = noError;

        this.isDebugging = false;

        this.mTransaction = transact;
    }

    /**
     * Tries each AID of the directory reply in order and stops at the first whose GPO reply, or
     * the records read through its AFL, carries Track 2 equivalent data. Any exception is caught
     * and printed, so the method returns normally; callers learn the outcome only through
     * readEmvCard(), which gives null if no AID matched.
     */
    public void parse() throws Exception {
        try {
        /* Select PPSE */
            TLV result = readPSE();
            if (isDebugging) {
                Log.d(TAG, "selectAID()");
                Log.d("CHOOSE", "AID_CARD " + EMVTags.AID_CARD);
            }
            List<EMVMessage> aids = result.getTags(EMVTags.AID_CARD);
            for (EMVMessage aid : aids) {
                if (isDebugging) {
                    Log.d(TAG, "AID selected " + aid);
                    Log.d("SEND", "SELECT AID:" + aid);
                }
                TLV initResult = selectAID(aid);

                TLV gpoResult = sendGPO(initResult);

                // A card may put Track 2 in the GPO reply itself, in which case no record is read.
                if (gpoResult.hasTag(EMVTags.TRACK_2_EQV_DATA)) {
                    readCard(gpoResult.getTag(EMVTags.TRACK_2_EQV_DATA));
                    return;
                } else {
                    if (isDebugging) {
                        Log.e(TAG, "AFL parsing is needed : " + gpoResult.toString());
                    }
                    TLVData afl = selectAFL(gpoResult);
                    if (afl.hasTag(EMVTags.TRACK_2_EQV_DATA)) {
                        readCard(afl.getTag(EMVTags.TRACK_2_EQV_DATA));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike parse(), this catches nothing: send failures, missing tags and the DDA requirement in
     * kernel3 propagate to the caller.
     */
    public void onlinePayment(PublicCARepository publicKeyLib) throws Exception {
        /* Select PPSE */
        TLV result = readPSE(mContactLess);

        // Keeps the last application template whose AID differs from AID_CB; if the only entry is
        // AID_CB, or there are none, selectedApp stays null and no kernel runs.
        TLV selectedApp = null;
        for (TLV app : result.getSubTrees(EMVTags.APPLICATION_TEMPLATE)) {
            if (!app.getTag(EMVTags.AID_CARD).equals(AID_CB)) {
                selectedApp = app;
            }
        }

        Log.e("sel APPS", "" + selectedApp);
        // Only the first byte of the Kernel Identifier is compared, so 03 followed by any bytes
        // selects kernel3.
        if (selectedApp != null && selectedApp.hasTag(EMVTags.KERNEL_ID) && selectedApp.getTag(EMVTags.KERNEL_ID).subMessage(0, 1).equals(new EMVMessage("03"))) {
            if (isDebugging) {
                Log.d(TAG, "KERNEL 3 selected");
            }
            kernel3(publicKeyLib, selectedApp);
        } else {
            Log.e(TAG, "no kernel available for this card");
        }
    }

    /**
     * Order matters: GPO must follow SELECT because the PDOL comes from the SELECT reply, and
     * records are read after GPO because the AFL comes from the GPO reply.
     */
    private void kernel3(PublicCARepository publicKeyLib, TLV selectedApp) throws Exception {
        /* Send SELECT AID */
        TLV aidData = selectAID(selectedApp.getTag(EMVTags.AID_CARD));

        /* Send GPO built from the PDOL */
        TLV gpoResult = sendGPO(aidData);

        TLVData records;

        // Without an AFL the records come from scanning SFIs 1 to 9 instead.
        if (gpoResult.hasTag(EMVTags.APPLICATION_FILE_LOCATOR)) {
            records = selectAFL(gpoResult);
        } else {
            records = readRecordsBruteForce(selectedApp);
        }
        Set<String> aips = analyzeAIP(gpoResult.getTag(EMVTags.APPLICATION_INTERCHANGE_PROFILE));
        if (isDebugging) {
            for (String aip : aips) {
                Log.d(TAG + "_CAPABILITIES", aip);
            }
        }
        // Only cards whose AIP sets bit 0x20 of byte 0 go on; the validator's result is logged,
        // not returned.
        if (aips.contains("DDA")) {
            Log.e("DDA", "" + new FDDAValidator(selectedApp, publicKeyLib, gpoResult, records, mTransaction).isValidFDDA());
        } else {
            throw new Exception("DDA not supported");
        }

        Log.e("CID", "" + cryptogramType(gpoResult.getTag(EMVTags.CRYPTOGRAM_INFORMATION_DATA)));
        // Also decodes a cryptogram type from the byte at offset 4 of Issuer Application Data, for
        // logging only.
        Log.e("CID", "" + cryptogramType(gpoResult.getTag(EMVTags.ISSUER_APPLICATION_DATA).subMessage(4, 1)));

        EMVMessage ctq = gpoResult.getTag(EMVTags.CARD_TRANSACTION_QUALIFIERS);
        for (String el : analyzeCTQ(ctq)) {
            if (isDebugging) {
                Log.d("CTQ", el);
            }
        }
    }

    /**
     * Maps Card Transaction Qualifiers bits to labels, all eight bits of byte 0 and the top two of
     * byte 1; e.g. byte 0 = 0xC0 gives "Online PIN required" and "Signature required". ctq needs
     * at least two bytes.
     */
    private ArrayList<String> analyzeCTQ(EMVMessage ctq) {
        ArrayList<String> results = new ArrayList<>();
        if ((ctq.byteValueAt(0) & 0x80) != 0)
            results.add("Online PIN required");
        if ((ctq.byteValueAt(0) & 0x40) != 0)
            results.add("Signature required");
        if ((ctq.byteValueAt(0) & 0x20) != 0)
            results.add("Online if ODA failed");
        if ((ctq.byteValueAt(0) & 0x10) != 0)
            results.add("Switch interface if ODA failed");
        if ((ctq.byteValueAt(0) & 0x8) != 0)
            results.add("Online if application expired");
        if ((ctq.byteValueAt(0) & 0x4) != 0)
            results.add("Switch interface for cash transactions");
        if ((ctq.byteValueAt(0) & 0x2) != 0)
            results.add("Switch interface for cashback transactions");
        if ((ctq.byteValueAt(0) & 0x1) != 0)
            results.add("Not valid for contactless ATM");
        if ((ctq.byteValueAt(1) & 0x80) != 0)
            results.add("Consumer Device CVM performed");
        if ((ctq.byteValueAt(1) & 0x40) != 0)
            results.add("Card support Issuer Update Processing at the POS");
        return results;
    }

    /**
     * SELECTs the application again, then treats each number 1 to 9 as an SFI and reads that file
     * from record 1 until a read fails, adding one child per SFI to the result.
     */
    private TLVData readRecordsBruteForce(TLV selectedApp) throws Exception {
        selectAID(selectedApp.getTag(EMVTags.AID_CARD));
        TLVData allRecords = new TLVData();
        for (int record = 1; record < 10; record++) {
            allRecords.addTLV(readRecord(new EMVMessage(new int[]{record})));
        }
        return allRecords;
    }

    /**
     * Looks only at AIP byte 0; e.g. 0x60 gives {SDA, DDA}, and 0x21 gives {DDA, CDA}.
     */
    public Set<String> analyzeAIP(EMVMessage aip) {
        byte valByte = aip.byteValueAt(0);
        Set<String> aips = new HashSet<>();
        if ((valByte & 0x40) != 0)
            aips.add("SDA");
        if ((valByte & 0x20) != 0)
            aips.add("DDA");
        if ((valByte & 0x10) != 0)
            aips.add("Cardholder verification");
        if ((valByte & 0x08) != 0)
            aips.add("Terminal risk management is to be performed");
        if ((valByte & 0x04) != 0)
            aips.add("Issuer authentication");
        if ((valByte & 0x1) != 0)
            aips.add("CDA");
        return aips;
    }

    /**
     * The RID is the first 5 bytes of the AID, e.g. a000000003 for AID_VISA; FDDAValidator uses it
     * to look up the CA key.
     */
    public static EMVMessage readRID(TLV selectedApp) {
        return selectedApp.getTag(EMVTags.AID_CARD).subMessage(0, 5);
    }

    /**
     * Sends READ RECORD (00 B2, record number, P2, 00) for records start to stop of one SFI, and
     * parses each reply ending in 9000 into one shared TLVData; failed reads add nothing. Because
     * this is a do-while, at least one command is sent even when start > stop.
     */
    private TLVData readRecord(EMVMessage sfi, int start, int stop) throws Exception {
        TLVData data = new TLVData();


        int record = start;
        EMVMessage result;
        do {
            // P2 puts the SFI in the top five bits and 100 in the low three (record addressed by
            // P1): SFI 1 gives 0x0C, SFI 2 gives 0x14.
            byte arg = (byte) ((sfi.byteValueAt(0) << 3) | 0x4);
            result = sendMessage(EMVMessage.concatenate(new EMVMessage(0x00, 0xB2), new EMVMessage(new int[]{record}),
                    new EMVMessage(new byte[]{arg}), EMVMessage.DOUBLEZERO));
            if (isDebugging) {
                Log.d(TAG, result.toString());
            }
            if(isSuccess(result)) {
                TLVData temp = TLVData.parseMsg(body(result));
                if (isDebugging) {
                    Log.e(TAG, "" + temp.toString());
                }
                data.addTLV(temp);
            }
            // With an explicit stop, every record up to stop is tried even after a failure; the
            // loop test looks only at the latest reply's status.
            record++;
            // Without an explicit stop, reading goes on until a record fails
        } while((isSuccess(result) || stop != Integer.MAX_VALUE) && record <= stop);

        return data;
    }

    private TLV readRecord(EMVMessage sfi) throws Exception {
        return readRecord(sfi,1,Integer.MAX_VALUE);
    }

    private TLV readPSE(boolean contactless) throws Exception {
        if (isDebugging) {
            Log.d(TAG, "readPSE()");
            Log.d("SEND", "SELECT PPSE");
        }
        // Builds SELECT, Lc, the directory name and Le 00; contactless chooses PPSE, otherwise
        // PSE.
        return getTlvData(EMVMessage.concatenate(SELECT, EMVMessage.valueOf(PPSE.length(), 1),
                (contactless ? PPSE : PSE), EMVMessage.DOUBLEZERO));
    }

    private TLV readPSE() throws Exception {
        return readPSE(mContactLess);
    }

    private TLV selectAID(EMVMessage aid) throws Exception {
        // e.g. AID_VISA gives 00A40400, Lc 07, a0000000031010, then 00.
        EMVMessage selectAID = EMVMessage.concatenate(SELECT, EMVMessage.valueOf(aid.length(), 1), aid, EMVMessage.DOUBLEZERO);
        if (isDebugging) {
            Log.d(TAG, "Command : " + selectAID);
        }
        return getTlvData(selectAID);
    }

    /**
     * The PDOL comes from the SELECT reply; if it is absent, an empty DOL is parsed, and
     * DOLData.createGPO builds the command from the DOL and mTransaction.
     */
    private TLV sendGPO(TLV tlv) throws Exception {
        EMVMessage pdol = EMVMessage.EMPTYMSG;
        if (tlv.hasTag(EMVTags.PDOL)) {
            pdol = tlv.getTag(EMVTags.PDOL);
        }
        if (isDebugging) {
            Log.d(TAG, "sendGPO()");
        }
        DOLData dol = DOLData.parseMsg(pdol);
        if (isDebugging) {
            Log.e("DOL", dol.toString());
        }
        EMVMessage getProcessingOptions = dol.createGPO(mTransaction);

        if (isDebugging) {
            Log.d(TAG, "GPO generated : " + getProcessingOptions);
        }
        return getTlvData(getProcessingOptions);
    }

    /**
     * A send failure is replaced with a generic exception. A non-9000 status is thrown, with its
     * two status bytes, only when mNoError is false; otherwise the body is still parsed, so
     * callers may get a tree built from an error reply.
     */
    private TLV getTlvData(EMVMessage requete) throws Exception {
        EMVMessage result;
        try {
            result = sendMessage(requete);
        } catch (Exception e) {
            throw new Exception("Unable to send Message");
        }
        if (!isSuccess(result) && mNoError) {
            Log.e("STATUS!=9000", "STATUS = " + result);
        } else if (!isSuccess(result)) {
            throw new Exception("Result unsuccessful " + result.subMessage(result.length() - 2, 2));
        }
        TLVData parse = TLVData.parseMsg(body(result));
        if (isDebugging) {
            Log.d(TAG, parse.toString());
        }
        return parse;
    }

    private TLVData selectAFL(TLV gpoData) throws Exception {
        return selectAFL(gpoData, false);
    }

    /**
     * Each 4-byte AFL entry gives the SFI (top five bits of byte 0), the first record, the last
     * record and how many records count for offline data authentication. e.g. entry 08 01 03 01
     * reads SFI 1 records 1 to 3, or only record 1 when countRecords is set; with countRecords,
     * entries whose count is 0 are skipped. The result gets one child per read, in AFL order,
     * which dataForOfflineDataAuth relies on.
     */
    private TLVData selectAFL(TLV gpoData, boolean countRecords) throws Exception {
        EMVMessage AFL = gpoData.getTag(EMVTags.APPLICATION_FILE_LOCATOR);
        TLVData result = new TLVData();
        // Entries are fixed at 4 bytes, so any other length cannot be split into entries.
        if (AFL.length() % 4 != 0) {
            throw new Exception("Incorrect AFL length");
        } else {
            byte[] arrayAFL = AFL.toByteArray();
            // Parse AFL -> Tab / 4 for each record
            while (arrayAFL.length > 0) {
                int sfi = arrayAFL[0] >> 3;
                byte sr = arrayAFL[1];
                byte er = arrayAFL[2];
                byte data = arrayAFL[3];
                if (isDebugging) {
                    Log.e(TAG, "SFI " + sfi + " - SR " + sr + " - ER" + er + " - DATA " + data);
                }
                if (countRecords && data != 0) {
                    result.addTLV(readRecord(new EMVMessage(new int[]{sfi}), sr, sr + data - 1));
                } else if (!countRecords) {
                    result.addTLV(readRecord(new EMVMessage(new int[]{sfi}), sr, er));
                }
                // Drops the entry just handled; the loop ends once no bytes remain.
                arrayAFL = Arrays.copyOfRange(arrayAFL, 4, arrayAFL.length);
            }
        }
        return result;
    }

    private EMVMessage sendMessage(EMVMessage message) throws Exception {
        byte[] response = mProvider.transceive(message.toByteArray());
        return new EMVMessage(response);
    }

    /**
     * The status word is the last two bytes of a reply.
     */
    private static boolean isSuccess(EMVMessage message) {
        return message.subMessage(message.length() - 2, 2).equals(EMVMessage.SUCCESS);
    }

    private static EMVMessage body(EMVMessage message) {
        return message.subMessage(0, message.length() - 2);
    }

    /**
     * Splits the hex text of Track 2 equivalent data on its 'd' separator: the PAN comes before it
     * and YYMM after it. e.g. 1234567890123456d3012... gives PAN 1234567890123456, year 30, month
     * 12.
     */
    private void readCard(EMVMessage msg) throws Exception {
        if (isDebugging) {
            Log.d(TAG, "readCard()");
        }

        String tab[] = msg.toString().split("d");

        // 0 --> PAN
        // 1 --> Date 0 --> year
        // 1 --> Date 1 --> month
        String pan = tab[0];
        String year = tab[1].substring(0, 2);
        String month = tab[1].substring(2, 4);

        mCreditCard = new CreditCard(pan, month, year);
    }

    public CreditCard readEmvCard() {
        return mCreditCard;
    }

    /**
     * Classifies by the top two bits of the CID byte: 00 AAC, 01 TC, 10 ARQC, 11 RFU; e.g. 0x80
     * gives ARQC.
     */
    private static String cryptogramType(EMVMessage value) {
        switch (value.byteValueAt(0) & 0xC0) {
            case 0x0:
                return "AAC";
            case 0x40:
                return "TC";
            case 0x80:
                return "ARQC";
            default:
                return "RFU";
        }
    }
}
