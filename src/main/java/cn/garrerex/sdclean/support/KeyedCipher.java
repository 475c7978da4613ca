package cn.garrerex.sdclean.support;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA with the public key of the app's signing certificate: it opens what the server encrypted
 * with the matching private key.
 */
public class KeyedCipher {
    private final PublicKey publicKey;

    public KeyedCipher(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
