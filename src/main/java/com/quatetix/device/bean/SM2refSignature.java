/*
 * Holds an SM2 signature as separate r and s arrays and converts it to and from the fixed 128-byte
 * device layout, with r first and s second.
 */
package com.quatetix.device.bean;

/**
 * SM2 signature in the device layout: r(64) | s(64).
 */
public class SM2refSignature {
	private byte[] r;
	private byte[] s;

	public SM2refSignature() {
	}

	public SM2refSignature(byte[] r, byte[] s) {
		this.r = r;
		this.s = s;
	}

	public byte[] getR() {
		return r;
	}

	public byte[] getS() {
		return s;
	}

	/**
	 * Fixed at 128, the two 64-byte halves, whatever lengths r and s hold.
	 */
	public int size() {
		return 128;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		SM2refPublicKey.put64(out, 0, r);
		SM2refPublicKey.put64(out, 64, s);
		return out;
	}

	/**
	 * Reads from the start of data; data must hold at least 128 bytes.
	 */
	public void decode(byte[] data) {
		r = SM2refPublicKey.get64(data, 0);
		s = SM2refPublicKey.get64(data, 64);
	}
}
