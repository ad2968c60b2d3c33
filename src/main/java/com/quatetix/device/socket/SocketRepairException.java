package com.quatetix.device.socket;

/**
 * A connection that could not be repaired.
 */
public class SocketRepairException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketRepairException(String message, Throwable cause) {
		super(message, cause);
	}
}
