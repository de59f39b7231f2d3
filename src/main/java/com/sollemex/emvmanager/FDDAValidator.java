/*
 * Checks a card's fast dynamic data authentication from the data EMVParser.kernel3 gathered.
 * isValidFDDA recovers the issuer certificate with a CA key looked up by RID and index, and
 * rebuilds the issuer key from it. That key recovers the ICC certificate, which gives the ICC key,
 * and that key recovers the signed dynamic data from the GPO reply. validateCACert,
 * validateIssuerCert and validateSDDA split each recovered block by fixed offsets, and each
 * block's SHA-1 hash is recomputed and compared. The result is true only when both certificates
 * pass isCertificateValid and all three hashes match.
 */
package com.sollemex.emvmanager;

import android.util.Log;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.EMVTags;
import com.sollemex.emvmanager.models.PublicCARepository;
import com.sollemex.emvmanager.models.Transaction;
import com.sollemex.emvmanager.parsers.CertificateDecryptor;
import com.sollemex.emvmanager.parsers.TLV;
import com.sollemex.emvmanager.parsers.TLVData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FDDAValidator extends Debuggable {

    /**
     * Inputs are only read: selectedApp supplies the AID, gpoData the AFL, AIP and signed dynamic
     * data, and records the certificates, keys, exponents and record templates.
     */
    private TLV selectedApp;
    private PublicCARepository repository;
    private TLV gpoData;
    private TLVData records;
    private Transaction mTransaction;

    public FDDAValidator(TLV selectedApp, PublicCARepository repository, TLV gpoData, TLVData records, Transaction transaction) {
        this.selectedApp = selectedApp;
        this.repository = repository;
        this.gpoData = gpoData;
        this.records = records;
        this.mTransaction = transaction;
        isDebugging = false;
    }

    boolean isValidFDDA() throws NoSuchAlgorithmException {
        CertificateDecryptor decryptor = new CertificateDecryptor(repository);
        EMVMessage RID = EMVParser.readRID(selectedApp);
        EMVMessage ca_index = records.getTag(EMVTags.CA_PUBLIC_KEY_INDEX_CARD);
        EMVMessage ic_key_cert = records.getTag(EMVTags.ISSUER_PUBLIC_KEY_CERT);
        // Used as the recovered block's length; the certificate layouts derive their offsets from
        // it.
        int ic_cert_le = ic_key_cert.length();
        EMVMessage ca_cert = decryptor.decryptWithRID(RID, ca_index, ic_key_cert);
        if (ca_cert == null) {
            // The repository holds no CA public key for this card
            return false;
        }
        Map<String, EMVMessage> ic_key_cert_split = validateCACert(ca_cert, ic_cert_le);
        EMVMessage track2 = gpoData.hasTag(EMVTags.TRACK_2_EQV_DATA) ? gpoData.getTag(EMVTags.TRACK_2_EQV_DATA) : records.getTag(EMVTags.TRACK_2_EQV_DATA);
        // The PAN comes from tag 5A with 'f' padding nibbles removed, otherwise from the Track 2
        // digits before 'd'.
        String pan = records.hasTag(EMVTags.PAN) ? records.getTag(EMVTags.PAN).toString().replace("f", "") : track2.toString().split("d")[0];
        // The issuer identifier in the issuer certificate, with padding removed, must be a prefix
        // of the PAN; e.g. 123456ff accepts any PAN starting 123456.
        boolean cert_check = isCertificateValid(ic_key_cert_split, "02", pan.startsWith(ic_key_cert_split.get("issuer_id").toString().replace("f", "")));


        EMVMessage[] hash_result_data = {
                ic_key_cert_split.get("TOHASH"),
                records.getTag(EMVTags.ISSUER_PUBLIC_KEY_REMAINDER),
                records.getTag(EMVTags.ISSUER_PUBLIC_KEY_EXPONENT)
        };
        // Hash 1 covers the certificate bytes from format through the key part, then the issuer
        // key remainder and the exponent.
        boolean hash_check = generateSHA1Signature(EMVMessage.concatenate(hash_result_data)).equals(ic_key_cert_split.get("hash_result"));
        Log.e("HASH1", "" + hash_check);
        long issuer_pubkey_le = ic_key_cert_split.get("issuer_pubkey_le").longValue();
        // Issuer key = the certificate's key field cut to the stated key length, which drops
        // padding, plus the remainder. e.g. a 176-byte certificate holds 140 key bytes, so a
        // 144-byte key takes all 140 plus a 4-byte remainder.
        EMVMessage[] issuer_pubkey_parts = {ic_key_cert_split.get("issuer_pubkey_left").subMessage(0, Math.min((int) issuer_pubkey_le, ic_cert_le - 36)), records.getTag(EMVTags.ISSUER_PUBLIC_KEY_REMAINDER)};
        // The ICC certificate is recovered with the issuer key and exponent, and its layout is
        // sized by the stated issuer key length.
        Map<String, EMVMessage> icc_cert_split = validateIssuerCert(decryptor.decrypt(EMVMessage.concatenate(issuer_pubkey_parts), records.getTag(EMVTags.ISSUER_PUBLIC_KEY_EXPONENT), records.getTag(EMVTags.ICC_PUBLIC_KEY_CERT)), (int) issuer_pubkey_le);
        // The ICC certificate must have format 04, and its PAN field, padding removed, must equal
        // the card PAN.
        cert_check = cert_check && isCertificateValid(icc_cert_split, "04", pan.equals(icc_cert_split.get("pan").toString().replace("f", "")));
        if (isDebugging) {
            for (Map.Entry<String, EMVMessage> s : icc_cert_split.entrySet()) {
                Log.d("EMVParser_VAL", s.getKey() + " : " + s.getValue());
            }
        }
        EMVMessage offlineDataAuth = EMVMessage.EMPTYMSG;
        // Static data to authenticate: the record templates chosen by dataForOfflineDataAuth,
        // joined in order.
        List<EMVMessage> recordList = dataForOfflineDataAuth();
        for (EMVMessage element : recordList) {
            offlineDataAuth = EMVMessage.concatenate(offlineDataAuth, element);
        }
        EMVMessage PK_REMAINDER;
        // The ICC key remainder is optional, since a key that fits inside the certificate has
        // none.
        if (records.hasTag(EMVTags.ICC_PUBLIC_KEY_REMAINDER)) {
            PK_REMAINDER = records.getTag(EMVTags.ICC_PUBLIC_KEY_REMAINDER);
        } else {
            PK_REMAINDER = EMVMessage.EMPTYMSG;
        }


        // Hash 2 covers the ICC certificate bytes from format through the key part, then the
        // remainder, the exponent, the static record data and the AIP.
        EMVMessage hash2 = EMVMessage.concatenate(icc_cert_split.get("TOHASH"),
                PK_REMAINDER,
                records.getTag(EMVTags.ICC_PUBLIC_KEY_EXPONENT),
                offlineDataAuth,
                gpoData.getTag(EMVTags.APPLICATION_INTERCHANGE_PROFILE));
        boolean hash_check2 = generateSHA1Signature(hash2).equals(icc_cert_split.get("hash_result"));
        Log.e("HASH2", "" + hash_check2);
        EMVMessage icc_pub_key;
        // If the key is longer than the certificate's key field, the remainder is appended;
        // otherwise the field is cut to the key length to drop padding.
        if (icc_cert_split.get("icc_pubkey_le").longValue() > icc_cert_split.get("icc_pubkey_left").length()) {
            icc_pub_key = EMVMessage.concatenate(icc_cert_split.get("icc_pubkey_left"), PK_REMAINDER);
        } else {
            icc_pub_key = icc_cert_split.get("icc_pubkey_left").subMessage(0, (int) icc_cert_split.get("icc_pubkey_le").longValue());
        }
        // The assembled key length sizes the signed dynamic data layout in validateSDDA.
        int icc_le_real = icc_pub_key.length();


        //Recomputation
        boolean check = false;
        // Without signed dynamic data in the GPO reply, check stays false and so does the whole
        // result.
        if (gpoData.hasTag(EMVTags.SIGNED_DYNAMIC_APP_DATA)) {
            EMVMessage signed_dyn_data = decryptor.decrypt(icc_pub_key, records.getTag(EMVTags.ICC_PUBLIC_KEY_EXPONENT), gpoData.getTag(EMVTags.SIGNED_DYNAMIC_APP_DATA));
            Map<String, EMVMessage> valid = validateSDDA(signed_dyn_data, icc_le_real);
            Log.e("valid", "" + signed_dyn_data);
            Log.e("cat", "" + signed_dyn_data.subMessage(1, signed_dyn_data.length() - 22));
            Log.e("init_cat", "" + signed_dyn_data.subMessage(signed_dyn_data.length() - 21, 20));


            // Rebuilds the hashed input from the recovered fields, format through pad (header,
            // hash and trailer excluded), then adds the terminal unpredictable number, amount,
            // currency and Card Authentication Related Data, in that order.
            EMVMessage sda = EMVMessage.concatenate(valid.get("signed_data_format"),
                    valid.get("hash_algo_ind"),
                    valid.get("icc_dyn_data_le"),
                    valid.get("icc_dyn_data"),
                    valid.get("pad"),
                    mTransaction.getTerminalUnpredictableNumber(),
                    mTransaction.getAmount(),
                    mTransaction.getCurrency(),
                    records.getTag(EMVTags.CARD_AUTH_REL_DATA));
            EMVMessage hash = generateSHA1Signature(sda);


            // Logs the same hash taken directly over the raw bytes between header and hash; it is
            // only logged.
            Log.e("sha", "" + generateSHA1Signature(
                    EMVMessage.concatenate(signed_dyn_data.subMessage(1, signed_dyn_data.length() - 22),
                            mTransaction.getTerminalUnpredictableNumber(),
                            mTransaction.getAmount(),
                            mTransaction.getCurrency(),
                            records.getTag(EMVTags.CARD_AUTH_REL_DATA)
                    )));

            check = hash.equals(valid.get("hash_result"));


        }


        // All four checks must hold.
        return hash_check && hash_check2 && check && cert_check;
    }

    /** Header, format and trailer as EMV gives them, the card number, and an expiry not past. */
    private boolean isCertificateValid(Map<String, EMVMessage> cert, String format, boolean panMatches) {
        // The expiry is stored MMYY; swapping its halves gives YYMM, so a string comparison with
        // today's yyMM works, and >= keeps the certificate valid through its expiry month.
        String expiry = cert.get("expiration_date").toString();
        return cert.get("header").equals(new EMVMessage("6a")) && cert.get("format").equals(new EMVMessage(format))
                && cert.get("trailer").equals(new EMVMessage("bc")) && panMatches
                && (expiry.substring(2) + expiry.substring(0, 2)).compareTo(new SimpleDateFormat("yyMM", Locale.FRANCE).format(new Date())) >= 0;
    }

    /**
     * SHA-1 yields 20 bytes, matching the 20-byte hash_result fields cut out below.
     */
    private EMVMessage generateSHA1Signature(EMVMessage message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(message.toByteArray());
        return new EMVMessage(md.digest());
    }

    /**
     * Layout of a recovered certificate of length N: 15 header bytes (header, format, issuer id 4,
     * expiry 2, serial 3, three indicators and two lengths), then N - 36 key bytes, a 20-byte hash
     * and a 1-byte trailer. e.g. N = 176 gives left = 155, so the key part is bytes 15 to 154, the
     * hash 155 to 174 and the trailer 175. TOHASH spans bytes 1 to left - 1, leaving out the
     * header.
     */
    public Map<String, EMVMessage> validateCACert(EMVMessage message, int length) {
        Map<String, EMVMessage> m = new LinkedHashMap<String, EMVMessage>();
        m.put("header", message.subMessage(0, 1));
        m.put("format", message.subMessage(1, 1));
        m.put("issuer_id", message.subMessage(2, 4));
        m.put("expiration_date", message.subMessage(6, 2));
        m.put("serial_number", message.subMessage(8, 3));
        m.put("hash_algo_ind", message.subMessage(11, 1));
        m.put("issuer_pubkey_algo_ind", message.subMessage(12, 1));
        m.put("issuer_pubkey_le", message.subMessage(13, 1));
        m.put("issuer_pubkey_exp_le", message.subMessage(14, 1));
        int left = 15 + (length - 36);
        m.put("issuer_pubkey_left", message.subMessage(15, left - 15));
        m.put("issuer_pubkey_remainder", EMVMessage.EMPTYMSG);
        EMVMessage toHash = message.subMessage(1, left - 1);
        m.put("hash_result", message.subMessage(left, 20));
        m.put("trailer", message.subMessage(left + 20, 1));
        m.put("TOHASH", toHash);
        return m;
    }

    /**
     * Same scheme with a 10-byte PAN field, so fixed fields take 21 bytes and the key part N - 42.
     * e.g. N = 144 gives left = 123, a 102-byte key part, the hash at 123 and the trailer at 143.
     */
    public Map<String, EMVMessage> validateIssuerCert(EMVMessage message, int length) {
        Map<String, EMVMessage> m = new LinkedHashMap<String, EMVMessage>();
        m.put("header", message.subMessage(0, 1));
        m.put("format", message.subMessage(1, 1));
        m.put("pan", message.subMessage(2, 10));
        m.put("expiration_date", message.subMessage(12, 2));
        m.put("serial_number", message.subMessage(14, 3));
        m.put("hash_algo_ind", message.subMessage(17, 1));
        m.put("icc_pubkey_algo_ind", message.subMessage(18, 1));
        m.put("icc_pubkey_le", message.subMessage(19, 1));
        m.put("icc_pubkey_exp_le", message.subMessage(20, 1));
        int left = 21 + (length - 42);
        m.put("icc_pubkey_left", message.subMessage(21, left - 21));
        EMVMessage toHash = message.subMessage(1, left - 1);
        m.put("hash_result", message.subMessage(left, 20));
        m.put("trailer", message.subMessage(left + 20, 1));
        m.put("TOHASH", toHash);
        return m;
    }

    /**
     * Byte 3 gives Ldd, the dynamic data length; the pad is N - Ldd - 25 bytes so that the 4
     * leading bytes, data, pad, 20-byte hash and trailer add up to N. e.g. N = 128 and Ldd = 9
     * give a 94-byte pad, the hash at 107 and the trailer at 127.
     */
    public Map<String, EMVMessage> validateSDDA(EMVMessage message, int length) {
        Map<String, EMVMessage> m = new LinkedHashMap<>();
        m.put("header", message.subMessage(0, 1));
        m.put("signed_data_format", message.subMessage(1, 1));
        m.put("hash_algo_ind", message.subMessage(2, 1));
        m.put("icc_dyn_data_le", message.subMessage(3, 1));
        long le = message.subMessage(3, 1).longValue();
        m.put("icc_dyn_data", message.subMessage(4, (int) le));
        int le2 = 4 + (int) le;
        int size = (int) (length - le - 25);
        m.put("pad", message.subMessage(4 + (int) le, size));
        m.put("hash_result", message.subMessage(le2 + size, 20));
        m.put("trailer", message.subMessage(le2 + size + 20, 1));
        return m;
    }

    /**
     * With an AFL, walks its entries alongside records' children, which selectAFL added one per
     * entry in the same order, and takes the first count record templates of each child. This
     * needs a child for every entry (otherwise next() throws NoSuchElementException) and at least
     * count templates in it (otherwise subList throws IndexOutOfBoundsException).
     */
    public List<EMVMessage> dataForOfflineDataAuth() {
        List<EMVMessage> list = new ArrayList<>();
        if (gpoData.hasTag(EMVTags.APPLICATION_FILE_LOCATOR)) {
            EMVMessage AFL = gpoData.getTag(EMVTags.APPLICATION_FILE_LOCATOR);
            byte arrayAFL[] = AFL.toByteArray();
            List<TLV> templates = records.getChildrenList();
            Iterator<TLV> template_iterator = templates.iterator();
            while (arrayAFL.length > 0) {
                byte data = arrayAFL[3];
                TLV template = template_iterator.next();
                if (data != 0)
                    list.addAll(template.getTags(EMVTags.RECORD_TEMPLATE).subList(0, data));
                arrayAFL = Arrays.copyOfRange(arrayAFL, 4, arrayAFL.length);
            }
        } else {
            // Adding all elements record data elements extracted via static data authentication tag list
            List<TLV> templates = records.getChildrenList();
            for (TLV element : templates) { // records is a list of template
                // Only children holding the Static Data Authentication Tag List contribute, each
                // adding the record template that getTag returns.
                if (element.hasTag(EMVTags.STATIC_DATA_AUTHENTICATION_TAG_LIST)) {

                    list.add(element.getTag(EMVTags.RECORD_TEMPLATE));

                }
            }
        }
        return list;
    }
}
