/*
 * Converts ints to and from four big-endian bytes, copies array ranges and hex-encodes bytes.
 */
package com.quatetix.util;

import org.bouncycastle.util.Pack;
import org.bouncycastle.util.encoders.Hex;

/**
 * Big-endian integer and byte array helpers for the device protocol.
 */
public class Bytes {

	public static byte[] int2bytes(int value) {
		// For example, 258 becomes 00 00 01 02.
		return Pack.intToBigEndian(value);
	}

	public static int bytes2int(byte[] bytes) {
		return bytes2int(bytes, 0);
	}

	public static int bytes2int(byte[] bytes, int offset) {
		// Reads the four bytes from offset onward, so the array needs at least offset + 4 bytes.
		return Pack.bigEndianToInt(bytes, offset);
	}

	public static byte[] subbytes(byte[] bytes, int offset, int length) {
		byte[] out = new byte[length];
		System.arraycopy(bytes, offset, out, 0, length);
		return out;
	}

	public static String hexEncode(byte[] bytes) {
		return bytes == null ? "null" : Hex.toHexString(bytes);
	}
}
