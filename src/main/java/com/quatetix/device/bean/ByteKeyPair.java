/*
 * Carries a device key pair as raw public and private blobs, still in device layout.
 */
package com.quatetix.device.bean;

public class ByteKeyPair {
	private byte[] pub;
	private byte[] pri;

	public ByteKeyPair(byte[] pub, byte[] pri) {
		this.pub = pub;
		this.pri = pri;
	}

	public byte[] getPub() {
		return pub;
	}

	public byte[] getPri() {
		return pri;
	}
}
