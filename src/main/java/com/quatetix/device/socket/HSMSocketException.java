package com.quatetix.device.socket;

/**
 * Socket异常类
 * 
 * Checked exception for connect, login, send and receive failures on one device connection.
 */
public class HSMSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public HSMSocketException() {
		super();
	}

	public HSMSocketException(String message) {
		super(message);
	}

	public HSMSocketException(Throwable cause) {
		super(cause);
	}

	public HSMSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
