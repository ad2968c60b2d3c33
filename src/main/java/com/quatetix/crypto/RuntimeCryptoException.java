/*
 * Unchecked wrapper for cryptographic failures, used where overridden methods such as
 * SM2HsmSigner.sign cannot declare checked device errors.
 */
package com.quatetix.crypto;

/**
 * An unchecked error of a cryptographic operation.
 */
public class RuntimeCryptoException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeCryptoException() {
	}

	public RuntimeCryptoException(String message) {
		super(message);
	}

	public RuntimeCryptoException(Throwable cause) {
		super(cause);
	}

	public RuntimeCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
