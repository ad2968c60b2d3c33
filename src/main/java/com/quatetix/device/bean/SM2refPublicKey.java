package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * SM2 public key in the device layout: bits(4) | x(64) | y(64); the 32-byte values sit
 * right-aligned in their 64-byte fields.
 */
public class SM2refPublicKey {
	public static final int BITS = 256;

	private byte[] x;
	private byte[] y;

	public SM2refPublicKey() {
	}

	public SM2refPublicKey(byte[] x, byte[] y) {
		this.x = x;
		this.y = y;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public int size() {
		return 4 + 64 + 64;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		System.arraycopy(Bytes.int2bytes(BITS), 0, out, 0, 4);
		put64(out, 4, x);
		put64(out, 68, y);
		return out;
	}

	public void decode(byte[] data) {
		x = get64(data, 4);
		y = get64(data, 68);
	}

	/** writes a 32-byte value right-aligned into the 64-byte field at offset */
	static void put64(byte[] out, int offset, byte[] value) {
		System.arraycopy(value, 0, out, offset + 64 - value.length, value.length);
	}

	/** reads the 32-byte value of the 64-byte field at offset */
	static byte[] get64(byte[] data, int offset) {
		return Bytes.subbytes(data, offset + 32, 32);
	}
}
