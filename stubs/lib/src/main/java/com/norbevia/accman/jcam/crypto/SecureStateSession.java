/*
 * Stand-in for the access manager crypto library's secure state session. A token is
 * "<validated 0|1><external 0|1>.<hex HMAC of the flags and the passport>", so it only verifies
 * for the passport it was made for.
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class SecureStateSession {

    private final SigningSession signer;
    private final byte[] passport;
    private final String token;
    private boolean requestValidated;
    private boolean requestExternal;
    private Boolean verified;

    SecureStateSession(SigningSession signer, byte[] passport, byte[] token) throws CAMCryptoException {
        if (passport == null) {
            throw new CAMCryptoException("no passport");
        }
        this.signer = signer;
        this.passport = passport;
        this.token = token == null ? null : new String(token, StandardCharsets.UTF_8);
    }

    public boolean verifySecureStateToken() throws CAMCryptoException {
        verified = Boolean.FALSE;
        if (token != null && token.length() > 3 && token.charAt(2) == '.') {
            String flags = token.substring(0, 2);
            try {
                byte[] mac = HexFormat.of().parseHex(token.substring(3));
                if (signer.hmacVerify(mac, signed(flags))) {
                    requestValidated = flags.charAt(0) == '1';
                    requestExternal = flags.charAt(1) == '1';
                    verified = Boolean.TRUE;
                }
            } catch (IllegalArgumentException e) {
                // not hex: not a token of ours
            }
        }
        return verified;
    }

    public boolean getRequestValidated() throws CAMCryptoException {
        if (token != null && !Boolean.TRUE.equals(verified)) {
            throw new CAMCryptoException("secure state token not verified");
        }
        return requestValidated;
    }

    public void setRequestValidated(boolean validated) {
        requestValidated = validated;
    }

    public void setRequestExternal(boolean external) {
        requestExternal = external;
    }

    public byte[] getSecureStateToken() throws CAMCryptoException {
        String flags = (requestValidated ? "1" : "0") + (requestExternal ? "1" : "0");
        String mac = HexFormat.of().formatHex(signer.hmac(signed(flags)));
        return (flags + "." + mac).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] signed(String flags) {
        byte[] f = flags.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[f.length + passport.length];
        System.arraycopy(f, 0, data, 0, f.length);
        System.arraycopy(passport, 0, data, f.length, passport.length);
        return data;
    }
}
