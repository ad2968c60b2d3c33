package com.quatetix.crypto.params;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * The base point, random source and strength of SM2 key generation.
 */
public class SM2KeyGenerationParameters extends KeyGenerationParameters {
	private final SM2Point g;
	private final int certainty;

	public SM2KeyGenerationParameters(SM2Point g, SecureRandom random, int strength, int certainty) {
		super(random, strength);
		this.g = g;
		this.certainty = certainty;
	}

	public SM2Point getG() {
		return g;
	}

	public int getCertainty() {
		return certainty;
	}
}
