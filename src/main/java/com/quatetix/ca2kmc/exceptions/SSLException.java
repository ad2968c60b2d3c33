/*
 * Checked KMCException subtype; it shares only its simple name with javax.net.ssl.SSLException and
 * is not related to it.
 */
package com.quatetix.ca2kmc.exceptions;

public class SSLException extends KMCException {
    private static final long serialVersionUID = 1L;

    public SSLException(String message) {
        super(message);
    }

    public SSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
