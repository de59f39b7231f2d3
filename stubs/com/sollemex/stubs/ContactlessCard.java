package com.sollemex.stubs;

import android.nfc.Tag;
import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a contactless EMV payment card, a device that can't be had here. It holds its own
 * data (its applications, its PDOL, its card number and expiry, where its Track 2 lies and, once it
 * signs, its own keys and certificates) and answers each command APDU from that data: SELECT of
 * the PPSE or of one of its applications, GET PROCESSING OPTIONS, READ RECORD of the records that
 * its AFL names; anything else gets an error status word. The tag that present() gives stands for
 * the card; ShadowCardIsoDep carries IsoDep's APDUs to it.
 */
public class ContactlessCard {
    public static final String AID_CB = "a0000000421010";
    public static final String AID_VISA = "a0000000031010";
    public static final String AID_MASTERCARD = "a0000000041010";

    private static final HexFormat HEX = HexFormat.of();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, ContactlessCard> PRESENTED = new HashMap<>();
    private static final String PPSE = HEX.formatHex("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII));
    private static final String OK = "9000";
    private static final String CA_INDEX = "08";

    private final String pan;
    private final String expiry;
    private final List<String[]> applications = new ArrayList<>();
    private final String pdol = "9f66049f02069f37045f2a02";
    private final Map<String, String> records = new LinkedHashMap<>();
    private final List<String> recordsRead = new ArrayList<>();
    private String aip = "0000";
    private String afl = "";
    private boolean track2InGpo = true;
    private String selectStatus = OK;
    private String selected;
    private RSAPrivateKey caKey;
    private RSAPrivateKey iccKey;
    private String cardAuthData;
    private boolean changeAfterSigning;

    /** A card with this number and expiry (YYMM) whose Track 2 comes in the GPO response. */
    public ContactlessCard(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
    }

    public ContactlessCard application(String aid, String label, String kernelId) {
        applications.add(new String[]{aid, HEX.formatHex(label.getBytes(StandardCharsets.US_ASCII)), kernelId});
        return this;
    }

    /** Puts Track 2 in the last of the records first..last of the file sfi, which the AFL names. */
    public ContactlessCard track2InRecord(int sfi, int first, int last) {
        track2InGpo = false;
        afl = HEX.formatHex(new byte[]{(byte) (sfi << 3), (byte) first, (byte) last, 0});
        for (int record = first; record < last; record++) {
            records.put(sfi + "/" + record, tlv("5f20", HEX.formatHex("CARDHOLDER".getBytes(StandardCharsets.US_ASCII))));
        }
        records.put(sfi + "/" + last, tlv("57", track2()) + tlv("5f24", expiry + "31"));
        return this;
    }

    public ContactlessCard withoutTrack2() {
        track2InGpo = false;
        records.replaceAll((record, content) -> content.replace(tlv("57", track2()), ""));
        return this;
    }

    /** Its applications answer SELECT with this status word. */
    public ContactlessCard selectAnswers(String statusWord) {
        selectStatus = statusWord;
        return this;
    }

    /**
     * Makes its CA and issuer keys (exponent 3), its ICC key (exponent 65537) and certificates, and
     * from then on offers DDA and signs its dynamic data in the GPO response. Records: SFI 1 record
     * 1 (authenticated offline) holds Track 2, 9F4A and 9F69; SFI 2 records 1 and 2 the keys and
     * certificates.
     */
    public ContactlessCard signing() throws Exception {
        return signing(pan, expiry);
    }

    /** As signing(), with an ICC certificate for this card number and expiry (YYMM). */
    public ContactlessCard signing(String certifiedPan, String certifiedExpiry) throws Exception {
        caKey = rsaKey(1024, RSAKeyGenParameterSpec.F0);
        RSAPrivateKey issuerKey = rsaKey(896, RSAKeyGenParameterSpec.F0);
        iccKey = rsaKey(768, RSAKeyGenParameterSpec.F4);
        aip = "2000";
        track2InGpo = false;
        afl = "08010101" + "10010200";
        cardAuthData = "01" + random(4) + "8000";
        String staticData = tlv("57", track2()) + tlv("9f4a", "82") + tlv("9f69", cardAuthData);
        records.put("1/1", staticData);

        int caLength = length(caKey), issuerLength = length(issuerKey), iccLength = length(iccKey);
        String issuerModulus = modulus(issuerKey), iccModulus = modulus(iccKey);
        String issuerLeft = issuerModulus.substring(0, 2 * (caLength - 36));
        String issuerCert = "02" + (pan.substring(0, 6) + "ff").substring(0, 8) + expiryMMYY(expiry) + "000001" + "0101"
                + byteHex(issuerLength) + "01" + issuerLeft;
        issuerCert = "6a" + issuerCert + sha1(issuerCert + issuerModulus.substring(issuerLeft.length()) + "03") + "bc";
        String iccLeft = iccModulus.substring(0, 2 * (issuerLength - 42));
        String iccCert = "04" + (certifiedPan + "ffffffffffffffffffff").substring(0, 20) + expiryMMYY(certifiedExpiry) + "000001" + "0101"
                + byteHex(iccLength) + "03" + iccLeft;
        iccCert = "6a" + iccCert + sha1(iccCert + iccModulus.substring(iccLeft.length()) + "010001" + staticData + aip) + "bc";

        records.put("2/1", tlv("8f", CA_INDEX) + tlv("90", sign(caKey, issuerCert))
                + tlv("92", issuerModulus.substring(issuerLeft.length())) + tlv("9f32", "03"));
        records.put("2/2", tlv("9f46", sign(issuerKey, iccCert)) + tlv("9f47", "010001")
                + tlv("9f48", iccModulus.substring(iccLeft.length())));
        return this;
    }

    public ContactlessCard withoutDda() {
        aip = "0000";
        return this;
    }

    /** Its signed dynamic data is changed after the hash over it is made. */
    public ContactlessCard changingSignedDataAfterSigning() {
        changeAfterSigning = true;
        return this;
    }

    /** The CA public key that signed its issuer certificate, as a CSV file with its header. */
    public String caKeyCsv() throws Exception {
        String rid = applications.get(applications.size() - 1)[0].substring(0, 10);
        String modulus = modulus(caKey);
        return "Issuer,RID List,RID Index,Modulus,Exponent,Key length,SHA1,Key Type,Expires\n"
                + "Stand-in CA," + rid.toUpperCase() + "," + CA_INDEX + "," + modulus.toUpperCase() + ",3,"
                + caKey.getModulus().bitLength() + "," + sha1(rid + CA_INDEX + modulus + "03") + ",live,31/12/2030\n";
    }

    /** The records that READ RECORD asked for, as "sfi/record". */
    public List<String> recordsRead() {
        return recordsRead;
    }

    /** A tag that stands for this card, as the NFC service hands it to an activity. */
    public Tag present() {
        byte[] id = new byte[7];
        RANDOM.nextBytes(id);
        PRESENTED.put(HEX.formatHex(id), this);
        return Tag.createMockTag(id, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
    }

    static ContactlessCard presented(Tag tag) {
        return PRESENTED.get(HEX.formatHex(tag.getId()));
    }

    public byte[] transceive(byte[] command) throws Exception {
        String apdu = HEX.formatHex(command);
        String header = apdu.substring(0, 8);
        String data = command.length > 5 ? apdu.substring(10, Math.min(apdu.length(), 10 + 2 * (command[4] & 0xff))) : "";
        String response;
        if (header.equals("00a40400")) {
            response = select(data);
        } else if (header.equals("80a80000")) {
            response = getProcessingOptions(command[4] & 0xff, data);
        } else if (apdu.startsWith("00b2")) {
            String sfiAndRecord = ((command[3] & 0xff) >> 3) + "/" + (command[2] & 0xff);
            recordsRead.add(sfiAndRecord);
            String record = records.get(sfiAndRecord);
            response = record == null || (command[3] & 7) != 4 ? "6a83" : tlv("70", record) + OK;
        } else {
            response = "6d00";
        }
        return HEX.parseHex(response);
    }

    private String select(String name) {
        if (name.equals(PPSE)) {
            StringBuilder templates = new StringBuilder();
            for (String[] application : applications) {
                templates.append(tlv("61", tlv("4f", application[0]) + tlv("50", application[1]) + tlv("9f2a", application[2])));
            }
            return tlv("6f", tlv("84", PPSE) + tlv("a5", tlv("bf0c", templates.toString()))) + OK;
        }
        for (String[] application : applications) {
            if (application[0].equals(name)) {
                if (!selectStatus.equals(OK)) {
                    return selectStatus;
                }
                selected = name;
                return tlv("6f", tlv("84", name) + tlv("a5", tlv("50", application[1]) + tlv("9f38", pdol))) + OK;
            }
        }
        return "6a82";
    }

    private String getProcessingOptions(int lc, String data) throws Exception {
        if (selected == null) {
            return "6985";
        }
        // The data is 83, its length, then the values of the PDOL's tags in its order.
        Map<String, String> values = new LinkedHashMap<>();
        int at = 4;
        for (int i = 0; i < pdol.length(); ) {
            int tagLength = (Integer.parseInt(pdol.substring(i, i + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
            String tag = pdol.substring(i, i + tagLength);
            int length = 2 * Integer.parseInt(pdol.substring(i + tagLength, i + tagLength + 2), 16);
            values.put(tag, data.length() >= at + length ? data.substring(at, at + length) : "");
            at += length;
            i += tagLength + 2;
        }
        if (data.length() != 2 * lc || !data.startsWith("83") || Integer.parseInt(data.substring(2, 4), 16) != lc - 2 || at != data.length()) {
            return "6700";
        }
        String response = tlv("82", aip);
        if (track2InGpo) {
            response += tlv("57", track2());
        } else {
            response += tlv("94", afl);
        }
        if (iccKey != null) {
            response += tlv("9f27", "80") + tlv("9f10", "06011203a00000") + tlv("9f6c", "0000")
                    + tlv("9f4b", signDynamicData(values.get("9f37") + values.get("9f02") + values.get("5f2a")));
        }
        return tlv("77", response) + OK;
    }

    private String signDynamicData(String terminalData) throws Exception {
        String dynamicData = "08" + random(8);
        String pad = "bb".repeat(length(iccKey) - dynamicData.length() / 2 - 25);
        String signed = "0501" + byteHex(dynamicData.length() / 2) + dynamicData + pad;
        String hash = sha1(signed + terminalData + cardAuthData);
        if (changeAfterSigning) {
            signed = signed.substring(0, 8) + byteHex(Integer.parseInt(signed.substring(8, 10), 16) ^ 1) + signed.substring(10);
        }
        return sign(iccKey, "6a" + signed + hash + "bc");
    }

    private String track2() {
        String track2 = pan + "d" + expiry + "201" + "0000000000";
        return track2.length() % 2 == 0 ? track2 : track2 + "f";
    }

    private static String expiryMMYY(String expiry) {
        return expiry.substring(2) + expiry.substring(0, 2);
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String encoded = length < 0x80 ? byteHex(length) : length < 0x100 ? "81" + byteHex(length) : "82" + String.format("%04x", length);
        return tag + encoded + value;
    }

    private static String byteHex(int value) {
        return String.format("%02x", value);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HEX.formatHex(value);
    }

    private static String sha1(String hex) throws Exception {
        return HEX.formatHex(MessageDigest.getInstance("SHA-1").digest(HEX.parseHex(hex)));
    }

    private static RSAPrivateKey rsaKey(int bits, BigInteger exponent) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(bits, exponent));
        return (RSAPrivateKey) generator.generateKeyPair().getPrivate();
    }

    private static int length(RSAPrivateKey key) {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    private static String modulus(RSAPrivateKey key) {
        return String.format("%0" + 2 * length(key) + "x", key.getModulus());
    }

    /** Raw RSA with the private key: what the key's owner signs, the public key recovers. */
    private static String sign(RSAPrivateKey key, String hex) {
        BigInteger signature = new BigInteger(1, HEX.parseHex(hex)).modPow(key.getPrivateExponent(), key.getModulus());
        return String.format("%0" + 2 * length(key) + "x", signature);
    }
}
