package com.quatetix.util;

public class PrintUtil {

	/**
	 * Hex text for logs, 32 bytes a line.
	 */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
			sb.append((i % 32 == 31) ? '\n' : ' ');
		}
		return sb.toString();
	}
}
