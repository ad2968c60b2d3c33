/*
 * Checked KMCException for cryptographic failures, such as those CryptoTools raises, with an
 * optional underlying cause.
 */
package com.quatetix.ca2kmc.exceptions;

public class CryptoException extends KMCException {
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
