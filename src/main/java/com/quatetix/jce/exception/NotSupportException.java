package com.quatetix.jce.exception;

import java.security.InvalidAlgorithmParameterException;

/**
 * A parameter that this provider does not support.
 */
public class NotSupportException extends InvalidAlgorithmParameterException {
	private static final long serialVersionUID = 1L;

	public NotSupportException(String message) {
		super(message);
	}
}
