package com.quatetix.device.bean.config;

/**
 * A swsds.ini entry that cannot be used.
 */
public class ParseConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseConfigException(String message) {
		super(message);
	}
}
