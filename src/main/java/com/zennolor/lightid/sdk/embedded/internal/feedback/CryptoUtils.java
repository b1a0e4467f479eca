/*
 * Provides AES-CBC string encryption carried as Base64, SHA-256 hex digests, and the CipherKeys
 * holder for a hex IV and a hex key. encrypt turns UTF-8 text into Base64 ciphertext. decrypt
 * reverses the Base64 and cipher steps, and decryptToString adds the UTF-8 decoding. Failures
 * inside the cipher steps are logged and reported as null rather than thrown.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CryptoUtils {
    private final static String logTag = "b";

    /**
     * Holds the IV and key as hex strings, which hexToBytes converts at each use: 32 hex
     * characters give a 16-byte IV and 64 give a 32-byte key.
     */
    public static class CipherKeys {
        private final String iv;
        private final String key;

        public CipherKeys(String iv, String key) {
            this.iv = iv;
            this.key = key;
        }

        public String getIv() { return iv; }

        public String getKey() { return key; }
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, giving 64
     * characters; returns null if hashing fails. The input bytes use the platform default charset.
     */
    static public String sha256Hex(String src) {
        String hexSrc = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(src.getBytes());
            byte[] hashData = digest.digest();
            StringBuilder sb = new StringBuilder(2 * hashData.length);
            for (byte b : hashData) {
                sb.append(String.format("%02x", b & 0xff));
            }
            hexSrc = sb.toString();
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return hexSrc;
    }

    /**
     * Returns null for null or empty input and for any Base64, key or padding failure.
     */
    public static byte[] decrypt(CipherKeys keys, String encryptedText) {
        if (StringUtils.isEmpty(encryptedText)) {
            return null;
        }
        byte[] decrypt = null;
        try {
            byte[] src = Base64.decode(encryptedText, Base64.NO_WRAP);
            IvParameterSpec iv = new IvParameterSpec(hexToBytes(keys.getIv()));
            SecretKeySpec key = new SecretKeySpec(hexToBytes(keys.getKey()), "AES-256-CBC");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

            c.init(Cipher.DECRYPT_MODE, key, iv);
            decrypt = c.doFinal(src);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return decrypt;
    }

    /**
     * A null or zero-length plaintext is reported as null, not as an empty string.
     */
    public static String decryptToString(CipherKeys keys, String encryptedText) {
        byte[] decrypt = decrypt(keys, encryptedText);
        if (ArrayUtils.isEmpty(decrypt)) {
            return null;
        }
        String decode = null;
        try {
            decode = new String(decrypt, "UTF-8");
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return decode;
    }


    /**
     * Reads two hex characters per byte, so "0aff" gives {0x0a, (byte) 0xff}; an odd trailing
     * character is ignored.
     */
    private static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return bytes;
    }

    /**
     * The hex keys are parsed before the try, so a malformed or null key string throws to the
     * caller instead of returning null. Cipher or encoding failures return null.
     */
    public static String encrypt(CipherKeys cipherKeys, String text) {
        IvParameterSpec iv = new IvParameterSpec(hexToBytes(cipherKeys.getIv()));
        SecretKeySpec key = new SecretKeySpec(hexToBytes(cipherKeys.getKey()), "AES-256-CBC");
        String encryptedText = null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            c.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = c.doFinal(text.getBytes("UTF-8"));
            encryptedText = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return encryptedText;
    }
}
