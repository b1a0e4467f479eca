/*
 * Builds MD5 hashes of a string, a byte array or a stream, each as 32 lowercase hex characters.
 * Every variant feeds a MessageDigest and passes the digest to hashByteToMD5() for formatting. A
 * null or empty string or array gives "" instead of a hash. A null stream, or one reporting no
 * available bytes, throws IllegalArgumentException.
 */
package common.app.library;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5ハッシュ生成クラス
 */
public class MD5 {

    /**
     * 文字列のMD5ハッシュを返す
     *
     * @param c String   対象文字列
     * @return md5 string
     */
    public static String crypt(String c) throws NoSuchAlgorithmException {
        if (c == null || c.length() == 0) {
            return "";
        }

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes() uses the platform default charset, so the same text can hash differently
        // where that charset differs.
        md5.update(c.getBytes());

        return MD5.hashByteToMD5(md5.digest());
    }

    /**
     * バイト配列のMD5ハッシュを返す
     *
     * @param c byte[]   対象バイト配列
     * @return md5 string
     */
    public static String crypt(byte[] c) throws NoSuchAlgorithmException {

        if (c == null || c.length == 0) {
            return "";
        }

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        return MD5.hashByteToMD5(md5.digest(c));
    }

    /**
     * InputStream から MD5ハッシュを生成して返す
     *
     * @param c InputStream   対象ストリーム
     * @return md5 string
     */
    public static String crypt(InputStream c) throws NoSuchAlgorithmException, IOException {
        // available() can be 0 for a stream that still has data but none buffered, and such a
        // stream is rejected as well.
        if (c == null || c.available() == 0) {
            throw new IllegalArgumentException("InputStream can't be null or zero length.");
        }

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try {
            byte[] b=  new byte[4096];
            int len=0;
            // The stream is read in 4096-byte blocks until read() returns -1. It is closed in the
            // finally block even on error, and errors while closing are ignored.
            while((len= c.read(b, 0, b.length))>=0) {
                md5.update(b, 0, len);
            }
        }
        catch (IOException e) {
            throw e;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
        return MD5.hashByteToMD5(md5.digest());
    }

    /**
     * Byte配列からMD5生成
     * @param hashByte byte[]
     */
    private static String hashByteToMD5(byte[] hashByte) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < hashByte.length; i++) {
            // Bytes below 0x10 get a leading zero, so each byte gives two characters: 0x0a becomes
            // "0a" and 0xff becomes "ff".
            if((hashByte[i] & 0xff) < 0x10) {
                sb.append("0" + Integer.toHexString((hashByte[i] & 0xFF)));
            }
            else {
                sb.append(Integer.toHexString(0xFF & hashByte[i]));
            }
        }
        return sb.toString();
    }
}
