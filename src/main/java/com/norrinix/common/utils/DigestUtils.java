package com.norrinix.common.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex digests of strings, and the symmetric cipher the ad exchange bodies are sealed with.
 */
public class DigestUtils {

    /**
     * Key and IV strings are used as their raw UTF-8 bytes. AES here needs a 16, 24 or 32-byte key
     * and a 16-byte IV; the 16-character defaults fit.
     */
    public static final String DEFAULT_CIPHER = "AES/CBC/PKCS5Padding";

    /** Keys and IVs per cipher; placeholders, the exchange hands out the real ones. */
    public static final Map<String, String> CIPHER_KEYS = new HashMap<>();
    public static final Map<String, String> CIPHER_IVS = new HashMap<>();

    static {
        // Entries are keyed by the full transformation string, not by the algorithm alone.
        CIPHER_KEYS.put(DEFAULT_CIPHER, "REAPER_KEY_PLACE");
        CIPHER_IVS.put(DEFAULT_CIPHER, "REAPER_IV_PLACEH");
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    public static String sha1(String s) {
        return digest("SHA-1", s);
    }

    public static String sha256(String s) {
        return digest("SHA-256", s);
    }

    /** Device ids are hashed with MD5 before they leave the device. */
    public static String hash(String s) {
        return md5(s);
    }

    /**
     * Same as md5. It is distinct from the private two-argument digest overload.
     */
    public static String digest(String s) {
        return md5(s);
    }

    /**
     * null input or an unknown algorithm gives "". Output is uppercase hex, two digits per byte:
     * 32 characters for MD5, 40 for SHA-1, 64 for SHA-256.
     */
    private static String digest(String algorithm, String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes to two digits instead of a sign-extended
                // "FFFFFF..".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Base64 of the sealed text, or null on failure. */
    public static String encrypt(String plain, String cipherName, String key, String iv) {
        try {
            Cipher cipher = init(Cipher.ENCRYPT_MODE, cipherName, key, iv);
            // A null plain text, a bad key or IV length, or an unknown transformation all end here
            // as null.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("DigestUtils", "encrypt: " + e);
            return null;
        }
    }

    public static String decrypt(String sealed, String cipherName, String key, String iv) {
        try {
            Cipher cipher = init(Cipher.DECRYPT_MODE, cipherName, key, iv);
            // A wrong key or damaged data fails on padding and returns null rather than throwing.
            return new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Logger.error("DigestUtils", "decrypt: " + e);
            return null;
        }
    }

    private static Cipher init(int mode, String cipherName, String key, String iv)
            throws Exception {
        Cipher cipher = Cipher.getInstance(cipherName);
        // For example, "AES/CBC/PKCS5Padding" yields key algorithm "AES".
        String algorithm = cipherName.split("/")[0];
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), algorithm),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }
}
