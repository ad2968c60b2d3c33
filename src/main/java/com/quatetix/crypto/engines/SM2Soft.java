/*
 * Encrypts and decrypts SM2 in software with Bouncy Castle's SM2Engine in C1C2C3 order, using a
 * headerless form. encrypt takes the public point as 64 raw bytes and strips C1's leading 0x04.
 * decrypt puts it back before the engine runs, so encrypt's output decrypts with the matching d.
 */
package com.quatetix.crypto.engines;

import com.quatetix.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;

/**
 * SM2 encryption in software on the raw layout X(32) | Y(32) | C | M(32).
 */
public class SM2Soft {
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2Signer.CURVE);

	/** encrypts data to the public key X(32) | Y(32) */
	public byte[] encrypt(byte[] xy64, byte[] data) throws InvalidCipherTextException {
		// xy64 holds X in bytes 0-31 and Y in bytes 32-63, each read as an unsigned number.
		ECPublicKeyParameters pub = new ECPublicKeyParameters(SM2Signer.CURVE.getCurve().createPoint(
				new BigInteger(1, Arrays.copyOfRange(xy64, 0, 32)), new BigInteger(1, Arrays.copyOfRange(xy64, 32, 64))),
				DOMAIN);
		org.bouncycastle.crypto.engines.SM2Engine engine = new org.bouncycastle.crypto.engines.SM2Engine(
				org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C2C3);
		// A fresh SecureRandom supplies the per-message ephemeral key, so the same data encrypts
		// differently each time.
		engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
		byte[] out = engine.processBlock(data, 0, data.length);
		// drop the 0x04 of the uncompressed point
		return Arrays.copyOfRange(out, 1, out.length);
	}

	/** decrypts with the private key d */
	public byte[] decrypt(byte[] d32, byte[] cipher) throws InvalidCipherTextException {
		org.bouncycastle.crypto.engines.SM2Engine engine = new org.bouncycastle.crypto.engines.SM2Engine(
				org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C2C3);
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, d32), DOMAIN));
		// The cipher must be exactly what encrypt returned, without a 0x04 of its own, since one
		// is always added here.
		byte[] in = Arrays.prepend(cipher, (byte) 4);
		return engine.processBlock(in, 0, in.length);
	}
}
