package com.ibm.bi.platform.commons.crypto;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.SigningSession;

/**
 * Checks the trusted-request tokens that a trusted caller sends in X-CA-Authorization:
 * "&lt;service&gt;:&lt;issued, ms since 1970&gt;:&lt;hex HMAC of service:issued&gt;", signed with
 * the access manager key. A token is good for five minutes.
 */
public class JCAMCrypto {

	static final long TOKEN_LIFETIME_MS = 5 * 60 * 1000L;

	/**
	 * Verifies trusted-request tokens.
	 */
	public static class TrustedRequestSession {

		private final SigningSession signingSession;

		TrustedRequestSession(SigningSession signingSession) {
			this.signingSession = signingSession;
		}

		/**
		 * @return true when the token is signed with the access manager key and not expired
		 */
		public boolean verifyToken(String token) throws CAMCryptoException {
			int macStart = token.lastIndexOf(':');
			int issuedStart = token.lastIndexOf(':', macStart - 1);
			if (issuedStart <= 0) {
				return false;
			}
			try {
				long issued = Long.parseLong(token.substring(issuedStart + 1, macStart));
				if (Math.abs(System.currentTimeMillis() - issued) > TOKEN_LIFETIME_MS) {
					return false;
				}
				byte[] mac = HexFormat.of().parseHex(token.substring(macStart + 1));
				return signingSession.hmacVerify(mac, token.substring(0, macStart).getBytes(StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				return false;
			} catch (com.norbevia.accman.jcam.crypto.CAMCryptoException e) {
				throw new CAMCryptoException(e.getMessage(), e);
			}
		}
	}

	/**
	 * @return a session that verifies trusted-request tokens
	 */
	public static TrustedRequestSession createTrustedRequestSession() throws CAMCryptoException {
		try {
			CAMFactory factory = new CAMFactory();
			factory.initialize("<initializeDocument><serviceID>BI</serviceID></initializeDocument>".getBytes(StandardCharsets.UTF_8));
			return new TrustedRequestSession(factory.createSigningSession());
		} catch (com.norbevia.accman.jcam.crypto.CAMCryptoException e) {
			throw new CAMCryptoException(e.getMessage(), e);
		}
	}
}
