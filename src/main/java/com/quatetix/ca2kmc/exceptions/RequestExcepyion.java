package com.quatetix.ca2kmc.exceptions;

/**
 * Every constructor only forwards its message and cause to the matching KMCException constructor,
 * so this type behaves exactly like its superclass apart from its name.
 */
public class RequestExcepyion extends KMCException {
    /**
     * Constructs a new <code>RequestExcepyion</code> with
     * <code>null</code> as its detail message.
     */
    public RequestExcepyion() {
    }

    /**
     * Constructs a new <code>RequestExcepyion</code> with the specified
     * detail message.
     *
     * @param message the detail message
     */
    public RequestExcepyion(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>RequestExcepyion</code> with the
     * specified cause.
     *
     * @param cause the cause
     */
    public RequestExcepyion(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <code>RequestExcepyion</code> with the
     * specified detail message and cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public RequestExcepyion(String message, Throwable cause) {
        super(message, cause);
    }
}
