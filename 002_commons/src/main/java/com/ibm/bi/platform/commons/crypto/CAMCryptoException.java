package com.ibm.bi.platform.commons.crypto;

/**
 * A trusted token could not be checked.
 */
public class CAMCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CAMCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
