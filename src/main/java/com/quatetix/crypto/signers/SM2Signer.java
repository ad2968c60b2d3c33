/*
 * Signs and verifies SM2 in software on sm2p256v1, and supplies helpers used elsewhere: getZ for
 * the identity hash, and encode and decode for the DER form. init must run first; it records the
 * direction, picks a random source and keeps the key that sign and verify read. The input e is an
 * already computed digest and is never hashed here. SM2HsmSigner overrides sign and verify but
 * relies on the same init, encode and decode.
 */
package com.quatetix.crypto.signers;

import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.util.BigIntegerUitl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signatures (GM/T 0003) over a given 32-byte digest e. A signature is the DER
 * SEQUENCE { INTEGER r, INTEGER s }.
 */
public class SM2Signer {
	public static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

	/** the user ID of Z when none is given */
	public static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

	/** the longest DER signature: two 33-byte INTEGERs */
	private static final int MAX_SIGNATURE_LENGTH = 72;

	/**
	 * Set by init; sign needs an SM2PrivateKeyParameters with d, while verify needs only x and y.
	 */
	protected SM2KeyParameters key;
	protected SecureRandom random;
	protected boolean forSigning;

	public void init(boolean forSigning, CipherParameters param) {
		this.forSigning = forSigning;
		// A random source wrapped around the key is unwrapped and kept; otherwise the registrar
		// default is used.
		if (param instanceof ParametersWithRandom) {
			this.random = ((ParametersWithRandom) param).getRandom();
			param = ((ParametersWithRandom) param).getParameters();
		} else {
			this.random = CryptoServicesRegistrar.getSecureRandom();
		}
		this.key = (SM2KeyParameters) param;
	}

	public int getInputBlockSize() {
		return forSigning ? 32 : MAX_SIGNATURE_LENGTH;
	}

	public int getOutputBlockSize() {
		return forSigning ? MAX_SIGNATURE_LENGTH : 32;
	}

	public byte[] sign(byte[] e, int off, int len) {
		BigInteger n = CURVE.getN();
		BigInteger h = new BigInteger(1, copy(e, off, len));
		BigInteger d = ((SM2PrivateKeyParameters) key).getD();
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k;
			// k is drawn from [1, n-1] with r = (e + x1) mod n, and is redrawn when r is 0 or r +
			// k = n, both of which SM2 forbids.
			do {
				k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
				BigInteger x1 = CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
				r = h.add(x1).mod(n);
			} while (r.signum() == 0 || r.add(k).equals(n));
			// s = (1 + d)^-1 · (k - r·d) mod n; the final mod makes a negative k - r·d positive,
			// and the outer loop redraws when s is 0.
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (s.signum() == 0);
		return encode(r, s);
	}

	public boolean verify(byte[] e, int off, int len, byte[] sig, int sigOff, int sigLen) {
		BigInteger[] rs = decode(sig, sigOff, sigLen);
		if (rs == null) {
			return false;
		}
		BigInteger n = CURVE.getN();
		BigInteger r = rs[0];
		BigInteger s = rs[1];
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		// t = (r + s) mod n must be nonzero. Then s·G + t·P is computed, and the signature holds
		// when (e + x1) mod n equals r.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint p = CURVE.getCurve().createPoint(key.getX(), key.getY());
		ECPoint point = ECAlgorithms.sumOfTwoMultiplies(CURVE.getG(), s, p, t).normalize();
		if (point.isInfinity()) {
			return false;
		}
		BigInteger h = new BigInteger(1, copy(e, off, len));
		return h.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	/**
	 * Z = SM3(ENTL | ID | a | b | xG | yG | xA | yA), the value hashed before the message.
	 */
	public static byte[] getZ(byte[] id, BigInteger x, BigInteger y) {
		SM3Digest digest = new SM3Digest();
		// ENTL is the ID length in bits as two big-endian bytes: the 16-byte DEFAULT_ID gives 128,
		// written as 0x00 0x80; only the low 16 bits are kept.
		int entl = id.length * 8;
		digest.update((byte) (entl >> 8));
		digest.update((byte) entl);
		digest.update(id, 0, id.length);
		byte[][] values = { CURVE.getCurve().getA().getEncoded(), CURVE.getCurve().getB().getEncoded(),
				CURVE.getG().getAffineXCoord().getEncoded(), CURVE.getG().getAffineYCoord().getEncoded(),
				BigIntegerUitl.asUnsigned32ByteArray(x), BigIntegerUitl.asUnsigned32ByteArray(y) };
		for (byte[] v : values) {
			digest.update(v, 0, v.length);
		}
		byte[] z = new byte[digest.getDigestSize()];
		digest.doFinal(z, 0);
		return z;
	}

	protected static byte[] encode(BigInteger r, BigInteger s) {
		try {
			// Positive r and s gain a leading 0x00 when their top bit is set, up to 33 bytes each,
			// so the sequence is at most 2 + 2 × 35 = 72 bytes.
			return new DERSequence(new ASN1Integer[] { new ASN1Integer(r), new ASN1Integer(s) })
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** r and s of a DER signature, or null where it is none */
	protected static BigInteger[] decode(byte[] sig, int off, int len) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(copy(sig, off, len));
			// Malformed input of any kind, including a wrong element count or a non-INTEGER
			// element, yields null, so verification fails instead of throwing.
			if (seq.size() != 2) {
				return null;
			}
			return new BigInteger[] { ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
					ASN1Integer.getInstance(seq.getObjectAt(1)).getValue() };
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] copy(byte[] in, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(in, off, out, 0, len);
		return out;
	}
}
