/*
 * Computes the SHA-256 digest of a byte array as lowercase hex, two characters per byte and 64 in
 * all.
 */
package app.school;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class HashUtils {
    public static final String[] fallbackLabels = {CryptoUtils.decode(LicenseUtils.encodedLabel)};

    public static String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder hex = new StringBuilder();
        for (byte part : digest) {
            Object[] objArr = new Object[1];
            // Masking with 255 turns the signed byte into 0 to 255, so byte -1 prints as ff rather
            // than as a negative number.
            objArr[0] = Integer.valueOf(part & 255);
            hex.append(String.format(Locale.ROOT, "%02x", objArr));
        }
        return hex.toString();
    }
}
