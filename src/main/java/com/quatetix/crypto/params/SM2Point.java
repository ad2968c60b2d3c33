/*
 * Holds an affine point's x and y as final values; SM2KeyGenerationParameters uses it for the base
 * point.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

/**
 * A point of the SM2 curve.
 */
public class SM2Point {
	private final BigInteger x;
	private final BigInteger y;

	public SM2Point(BigInteger x, BigInteger y) {
		this.x = x;
		this.y = y;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}
}
