/*
 * Converts an SM2 private scalar to and from the device layout: a 4-byte bit count, always 256 on
 * encode, then d right-aligned in a 64-byte field, 68 bytes in all; decode ignores the bit count.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * SM2 private key in the device layout: bits(4) | K(64).
 */
public class SM2refPrivateKey {
	private byte[] d;

	public SM2refPrivateKey() {
	}

	public SM2refPrivateKey(byte[] d) {
		this.d = d;
	}

	public byte[] getD() {
		return d;
	}

	public int size() {
		return 4 + 64;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		System.arraycopy(Bytes.int2bytes(SM2refPublicKey.BITS), 0, out, 0, 4);
		SM2refPublicKey.put64(out, 4, d);
		return out;
	}

	public void decode(byte[] data) {
		d = SM2refPublicKey.get64(data, 4);
	}
}
