/*
 * Holds an SM2 public point in one of two ways: taken from SM2KeyParameters, which also carry a
 * device key index and type, or decoded from an X.509 SubjectPublicKeyInfo, where index and type
 * are 0. Every instance reports the one shared sm2p256v1 spec and encodes itself back to a
 * SubjectPublicKeyInfo. Two keys are equal only when both the point and the key index match.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.signers.SM2Signer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * An SM2 public key on sm2p256v1, or the public key of a key pair held in the device at keyIndex.
 */
public class JCESM2PublicKey implements ECPublicKey {
	private static final long serialVersionUID = 1L;

	/**
	 * Converted once and shared by every instance through getParams.
	 */
	static final ECParameterSpec SPEC = EC5Util.convertToSpec(SM2Signer.CURVE);

	private final int keyIndex;
	private final int keyType;
	private final ECPoint w;

	public JCESM2PublicKey(SM2KeyParameters key) {
		this.keyIndex = key.getKeyIndex();
		this.keyType = key.getKeyType();
		this.w = new ECPoint(key.getX(), key.getY());
	}

	public JCESM2PublicKey(SubjectPublicKeyInfo info) {
		// decodePoint reads the curve encoding of the key bits, and normalize brings the point to
		// affine form, which getAffineXCoord requires.
		org.bouncycastle.math.ec.ECPoint q = SM2Signer.CURVE.getCurve()
				.decodePoint(info.getPublicKeyData().getBytes()).normalize();
		this.keyIndex = 0;
		this.keyType = 0;
		this.w = new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}

	public ECPoint getW() {
		return w;
	}

	public ECParameterSpec getParams() {
		return SPEC;
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}

	/** SubjectPublicKeyInfo {id-ecPublicKey, sm2} with the uncompressed point */
	public byte[] getEncoded() {
		// Rebuilds the curve point from the affine coordinates. The uncompressed encoding is 0x04
		// followed by 32-byte X and Y, 65 bytes in all.
		byte[] point = SM2Signer.CURVE.getCurve().createPoint(w.getAffineX(), w.getAffineY()).getEncoded(false);
		try {
			return new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2), point)
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			// An IOException from the DER encoder yields null instead of an exception.
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// keyType plays no part here: the same point with index 0 and with index 3 gives two
		// unequal keys, but keys that differ only in type are equal.
		return o instanceof JCESM2PublicKey && ((JCESM2PublicKey) o).w.equals(w)
				&& ((JCESM2PublicKey) o).keyIndex == keyIndex;
	}

	@Override
	public int hashCode() {
		return w.hashCode() + keyIndex;
	}

	static BigInteger[] point(BigInteger d) {
		// Computes the public point for private scalar d as d times the base point G, normalized
		// to affine x and y.
		org.bouncycastle.math.ec.ECPoint q = SM2Signer.CURVE.getG().multiply(d).normalize();
		return new BigInteger[] { q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger() };
	}
}
