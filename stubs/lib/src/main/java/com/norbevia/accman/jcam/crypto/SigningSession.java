/* Stand-in for the access manager crypto library's signing session: HMAC-SHA256 under the CAMFactory key. */
package com.norbevia.accman.jcam.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SigningSession {

    private final byte[] key;

    SigningSession(byte[] key) {
        this.key = key;
    }

    public byte[] hmac(byte[] data) throws CAMCryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CAMCryptoException("HMAC failed", e);
        }
    }

    public boolean hmacVerify(byte[] mac, byte[] data) throws CAMCryptoException {
        if (mac == null || data == null) {
            throw new CAMCryptoException("nothing to verify");
        }
        return MessageDigest.isEqual(mac, hmac(data));
    }
}
