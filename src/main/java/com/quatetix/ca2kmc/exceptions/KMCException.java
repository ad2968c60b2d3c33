package com.quatetix.ca2kmc.exceptions;

/**
 * An error of a request to the KMC or of its answer.
 */
public class KMCException extends Exception {
    private static final long serialVersionUID = 1L;

    public KMCException() {
    }

    public KMCException(String message) {
        super(message);
    }

    public KMCException(Throwable cause) {
        super(cause);
    }

    public KMCException(String message, Throwable cause) {
        super(message, cause);
    }
}
