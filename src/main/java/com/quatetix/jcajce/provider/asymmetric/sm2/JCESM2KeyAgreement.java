/*
 * Computes SM2 key agreement as one-phase ECDH. engineInit takes the local private scalar, and
 * engineDoPhase takes the peer's public point and computes the shared secret. engineGenerateSecret
 * hands that secret over and clears it, so each agreement result can be collected once.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import com.quatetix.crypto.signers.SM2Signer;
import com.quatetix.util.BigIntegerUitl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * ECDH on sm2p256v1: the secret is the 32-byte x coordinate of the shared point.
 */
public class JCESM2KeyAgreement extends KeyAgreementSpi {
	/**
	 * Built once from the SM2 curve and shared by all instances; it is used for both the private
	 * and the peer parameters.
	 */
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2Signer.CURVE);

	private ECDHBasicAgreement agreement;
	private byte[] secret;

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// The private value must be present. A device-held JCESM2PrivateKey has a null S and is
		// rejected here.
		if (!(key instanceof ECPrivateKey) || ((ECPrivateKey) key).getS() == null) {
			throw new InvalidKeyException("SM2 key agreement needs an SM2 private key with its value");
		}
		agreement = new ECDHBasicAgreement();
		agreement.init(new ECPrivateKeyParameters(((ECPrivateKey) key).getS(), DOMAIN));
		// Clears any secret from an earlier agreement on this instance.
		secret = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) {
			throw new InvalidAlgorithmParameterException("SM2 key agreement takes no parameters");
		}
		engineInit(key, random);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
		if (agreement == null) {
			throw new IllegalStateException("SM2 key agreement not initialised");
		}
		// Only a call with lastPhase true is accepted; there is no intermediate phase.
		if (!lastPhase) {
			throw new IllegalStateException("SM2 key agreement has only one phase");
		}
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("SM2 key agreement needs an SM2 public key");
		}
		ECPublicKey pub = (ECPublicKey) key;
		// The peer point is rebuilt on the SM2 curve from its affine coordinates; the agreement
		// result is the shared point's x coordinate as a BigInteger, converted to bytes.
		secret = BigIntegerUitl.asUnsigned32ByteArray(agreement.calculateAgreement(new ECPublicKeyParameters(
				SM2Signer.CURVE.getCurve().createPoint(pub.getW().getAffineX(), pub.getW().getAffineY()), DOMAIN)));
		// No intermediate key is produced, so null is returned.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() {
		byte[] out = secret;
		// Handing the secret over clears it, so a second call returns null until doPhase runs
		// again.
		secret = null;
		return out;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
		// For example, a 32-byte secret with a 40-byte array at offset 10 leaves 30 bytes of room,
		// which throws. A call before doPhase throws NullPointerException, since secret is still
		// null.
		if (sharedSecret.length - offset < secret.length) {
			throw new ShortBufferException("SM2 key agreement: need " + secret.length + " bytes");
		}
		byte[] out = engineGenerateSecret();
		System.arraycopy(out, 0, sharedSecret, offset, out.length);
		return out.length;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) {
		return new SecretKeySpec(engineGenerateSecret(), algorithm);
	}
}
