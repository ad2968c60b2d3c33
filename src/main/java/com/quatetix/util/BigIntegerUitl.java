package com.quatetix.util;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class BigIntegerUitl {

	/**
	 * The value as 32 unsigned bytes, left-padded with zeros.
	 */
	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		return BigIntegers.asUnsignedByteArray(32, value);
	}
}
