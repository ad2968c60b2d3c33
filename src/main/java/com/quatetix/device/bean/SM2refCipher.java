/*
 * Converts SM2 ciphertext between fields and the device's flat layout. encode and decode use the
 * same offsets: x at 0, y at 64, M at 128, C's length at 160 and C from 164, so the two must
 * change together.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * SM2 ciphertext in the device layout: x(64) | y(64) | M(32) | L(4) | C(L).
 */
public class SM2refCipher {
	private byte[] x;
	private byte[] y;
	private byte[] m;
	private byte[] c;

	public SM2refCipher() {
	}

	/**
	 * Takes C before M, the reverse of their encoded order.
	 */
	public SM2refCipher(byte[] x, byte[] y, byte[] c, byte[] m) {
		this.x = x;
		this.y = y;
		this.c = c;
		this.m = m;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getM() {
		return m;
	}

	public byte[] getC() {
		return c;
	}

	public int getCLength() {
		return c.length;
	}

	public int size() {
		// A 16-byte C gives 64 + 64 + 32 + 4 + 16 = 180 bytes.
		return 64 + 64 + 32 + 4 + c.length;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		SM2refPublicKey.put64(out, 0, x);
		SM2refPublicKey.put64(out, 64, y);
		System.arraycopy(m, 0, out, 128, 32);
		System.arraycopy(Bytes.int2bytes(c.length), 0, out, 160, 4);
		System.arraycopy(c, 0, out, 164, c.length);
		return out;
	}

	public void decode(byte[] data) {
		x = SM2refPublicKey.get64(data, 0);
		y = SM2refPublicKey.get64(data, 64);
		m = Bytes.subbytes(data, 128, 32);
		c = Bytes.subbytes(data, 164, Bytes.bytes2int(data, 160));
	}

	@Override
	public String toString() {
		return "SM2refCipher[x=" + Bytes.hexEncode(x) + ",y=" + Bytes.hexEncode(y) + ",M=" + Bytes.hexEncode(m)
				+ ",L=" + c.length + ",C=" + Bytes.hexEncode(c) + "]";
	}
}
