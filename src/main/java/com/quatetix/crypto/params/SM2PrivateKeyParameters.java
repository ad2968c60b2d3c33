package com.quatetix.crypto.params;

import java.math.BigInteger;

/**
 * An SM2 private key d, with its public point where known; d is null for a key held in the device.
 */
public class SM2PrivateKeyParameters extends SM2KeyParameters {
	private final BigInteger d;

	public SM2PrivateKeyParameters(int keyIndex, int keyType, int bits, BigInteger x, BigInteger y, BigInteger d) {
		super(keyIndex, keyType, true, bits, x, y);
		this.d = d;
	}

	public BigInteger getD() {
		return d;
	}
}
