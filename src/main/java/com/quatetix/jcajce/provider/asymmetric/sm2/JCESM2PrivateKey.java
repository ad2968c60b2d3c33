/*
 * Represents an SM2 private key, either a software value with its public point or a reference to a
 * device key pair by index and type. It can be built from SM2 parameters or parsed from PKCS#8, in
 * which case the public point is recomputed from the scalar. Only a key with a value produces an
 * encoding.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.signers.SM2Signer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An SM2 private key with its public point, or a key pair held in the device at keyIndex (whose
 * value s is then null and which has no encoding).
 */
public class JCESM2PrivateKey implements ECPrivateKey {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero for keys parsed from PKCS#8.
	 */
	private final int keyIndex;
	private final int keyType;
	private final BigInteger s;
	private final ECPoint w;

	public JCESM2PrivateKey(SM2PrivateKeyParameters key, SM2KeyParameters pub) {
		this.keyIndex = key.getKeyIndex();
		this.keyType = key.getKeyType();
		this.s = key.getD();
		// The public point comes from pub, not from key; pub must have both coordinates.
		this.w = new ECPoint(pub.getX(), pub.getY());
	}

	public JCESM2PrivateKey(PrivateKeyInfo info) throws IOException {
		org.bouncycastle.asn1.sec.ECPrivateKey ec = org.bouncycastle.asn1.sec.ECPrivateKey
				.getInstance(info.parsePrivateKey());
		// The public point is derived from the private scalar; any public key inside the parsed
		// structure is not read.
		BigInteger[] xy = JCESM2PublicKey.point(ec.getKey());
		this.keyIndex = 0;
		this.keyType = 0;
		this.s = ec.getKey();
		this.w = new ECPoint(xy[0], xy[1]);
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}

	public BigInteger getS() {
		return s;
	}

	/** the public point */
	public ECPoint getW() {
		return w;
	}

	public ECParameterSpec getParams() {
		// Shares the domain parameters held by JCESM2PublicKey.
		return JCESM2PublicKey.SPEC;
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return s == null ? null : "PKCS#8";
	}

	/** PKCS#8 {id-ecPublicKey, sm2}; none for a key held in the device */
	public byte[] getEncoded() {
		if (s == null) {
			return null;
		}
		// The uncompressed encoding of a 256-bit point is 65 bytes: 04, then x, then y.
		byte[] point = SM2Signer.CURVE.getCurve().createPoint(w.getAffineX(), w.getAffineY()).getEncoded(false);
		try {
			// An order length of 256 makes the scalar encode as exactly 32 bytes. The curve
			// parameters are left null here because the algorithm identifier carries the sm2
			// identifier.
			org.bouncycastle.asn1.sec.ECPrivateKey ec = new org.bouncycastle.asn1.sec.ECPrivateKey(256, s,
					new DERBitString(point), null);
			return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2),
					ec).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			// An encoding failure yields null, the same result as a device key.
			return null;
		}
	}
}
