/*
 * Makes SM2 key pairs in software: init stores the parameters, and generateKeyPair draws d,
 * computes Q = d·G and wraps both through pair. init must come first, since generateKeyPair reads
 * the random source from param.
 */
package com.quatetix.crypto.generators;

import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.signers.SM2Signer;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 key pairs made in software on sm2p256v1.
 */
public class SM2KeyPairGenerator {
	protected SM2KeyGenerationParameters param;

	public void init(SM2KeyGenerationParameters param) {
		this.param = param;
	}

	public AsymmetricCipherKeyPair generateKeyPair() {
		BigInteger n = SM2Signer.CURVE.getN();
		// d lies in [1, n-2]; n-1 is excluded because SM2 signing inverts d + 1 mod n. A null
		// random in param falls back to the registrar default.
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.valueOf(2)),
				CryptoServicesRegistrar.getSecureRandom(param.getRandom()));
		ECPoint q = SM2Signer.CURVE.getG().multiply(d).normalize();
		return pair(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger(), d);
	}

	protected static AsymmetricCipherKeyPair pair(BigInteger x, BigInteger y, BigInteger d) {
		// Index 0 and type 0 mark values held in memory, not in the device.
		return new AsymmetricCipherKeyPair(new SM2KeyParameters(0, 0, false, 256, x, y),
				new SM2PrivateKeyParameters(0, 0, 256, x, y, d));
	}
}
