package com.quatetix.crypto.params;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * An SM2 key: the point (x, y), or a key held in the device at keyIndex (0 for a key given by its
 * values). The key type of a device key is 1 for its signing pair and 2 for its encryption pair.
 */
public class SM2KeyParameters extends AsymmetricKeyParameter {
	private final int keyIndex;
	private final int keyType;
	private final int bits;
	private final BigInteger x;
	private final BigInteger y;

	public SM2KeyParameters(int keyIndex, int keyType, boolean isPrivate, int bits, BigInteger x, BigInteger y) {
		super(isPrivate);
		this.keyIndex = keyIndex;
		this.keyType = keyType;
		this.bits = bits;
		this.x = x;
		this.y = y;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}

	public int getBits() {
		return bits;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}
}
