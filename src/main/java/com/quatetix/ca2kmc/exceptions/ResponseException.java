/*
 * Checked KMCException subtype carrying a message and optional cause, so callers can catch it
 * apart from other KMC errors.
 */
package com.quatetix.ca2kmc.exceptions;

public class ResponseException extends KMCException {
    private static final long serialVersionUID = 1L;

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
