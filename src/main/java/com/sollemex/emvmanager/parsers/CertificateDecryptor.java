/*
 * Recovers the plain content of an RSA-signed certificate by applying a raw RSA public-key
 * operation with no padding. The CA public key either comes from the repository, chosen by AID and
 * key index, or is passed in as hex modulus and exponent messages. Both public entry points end in
 * the private string-based decrypt. Any cryptographic failure is printed and turned into a null
 * result, so callers must check for null.
 */
package com.sollemex.emvmanager.parsers;

import com.sollemex.emvmanager.models.EMVMessage;
import com.sollemex.emvmanager.models.PublicCARepository;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CertificateDecryptor {

    /**
     * Source of CA public keys, queried by decryptWithRID on each call.
     */
    private final PublicCARepository mRepo;

    public CertificateDecryptor(PublicCARepository publicCARepository) {
        mRepo = publicCARepository;
    }

    /**
     * The repository entry must hold "Modulus" and "Exponent" strings. The pair of AID and CA
     * public key index selects it. With no such entry, the result is null.
     */
    public EMVMessage decryptWithRID(EMVMessage aid, EMVMessage capk_index, EMVMessage certificate_msg) {
        Map<String, String> map = mRepo.getKey(aid.toString(), capk_index.toString());
        if (map == null) {
            return null;
        }
        return decrypt(map.get("Modulus"), map.get("Exponent"), certificate_msg);
    }

    public EMVMessage decrypt(EMVMessage modulus_msg, EMVMessage exponent_msg, EMVMessage certificate_msg) {
        return decrypt(modulus_msg.toString(), exponent_msg.toString(), certificate_msg);
    }

    private EMVMessage decrypt(String modulus_msg, String exponent_msg, EMVMessage certificate_msg) {
        // The modulus and the exponent are both read as hex digits.
        BigInteger modulus = new BigInteger(modulus_msg, 16);
        BigInteger exponent = new BigInteger(exponent_msg, 16);
        // Each string is read as hex, so an exponent of "03" gives the value 3; the spec pairs it
        // with the modulus to build the public key.
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(rsaPublicKeySpec);
            // With no padding the output is the bare result of the RSA operation, so any checks on
            // the format of the recovered data are left to the caller.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // The whole certificate is processed as one block; input that does not fit the modulus
            // fails with one of the exceptions caught below and yields null.
            byte[] certificate_byte = cipher.doFinal(certificate_msg.toByteArray());
            return new EMVMessage(certificate_byte);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }


}
