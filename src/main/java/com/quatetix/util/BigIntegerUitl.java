package com.quatetix.util;

import java.math.BigInteger;

public class BigIntegerUitl {

	/**
	 * The value as 32 unsigned bytes, left-padded with zeros.
	 */
	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[32];
		int len = Math.min(bytes.length, 32);
		System.arraycopy(bytes, bytes.length - len, out, 32 - len, len);
		return out;
	}
}
