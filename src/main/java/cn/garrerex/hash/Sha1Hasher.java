/*
 * Produces lowercase hex SHA-1 digests of strings through one MessageDigest, held by a single
 * instance created when the class loads.
 */
package cn.garrerex.hash;

import java.security.MessageDigest;

public final class Sha1Hasher {
    private static final Sha1Hasher instance = new Sha1Hasher();
    private MessageDigest digest;

    private Sha1Hasher() {
        try {
            this.digest = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            // A missing SHA-1 provider becomes an InternalError, so class initialization fails
            // instead of leaving a null digest.
            throw new InternalError("init MessageDigest error:" + e.getMessage());
        }
    }

    public static Sha1Hasher getInstance() {
        return instance;
    }

    public static String toHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff". One-digit
            // results such as "a" get a leading zero, so every byte takes two characters.
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() == 1) {
                result = result + "0";
            }
            result = result + hex;
        }
        return result;
    }

    public String hash(String text) {
        // getBytes uses the platform default charset. digest() also resets the digest for the next
        // call.
        this.digest.update(text.getBytes());
        return toHex(this.digest.digest());
    }
}
