/*
 * Holds an SM2 ciphertext as the point coordinates x and y, the 32-byte hash m and the encrypted
 * bytes c, and converts it to and from a four-element DER SEQUENCE. The byte arrays are stored as
 * given and the getters return the stored arrays.
 */
package com.quatetix.asn1.pkcs;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2 ciphertext (GM/T 0009): SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING (M, 32 bytes),
 * cipherText OCTET STRING (C) }.
 */
public class SM2CipherStructure extends ASN1Object {
	private final BigInteger x;
	private final BigInteger y;
	private final byte[] c;
	private final byte[] m;

	/**
	 * The arguments take c before m, but the encoding puts m, the hash, before c. Callers must
	 * pass the encrypted bytes third and the hash fourth.
	 */
	public SM2CipherStructure(BigInteger x, BigInteger y, byte[] c, byte[] m) {
		this.x = x;
		this.y = y;
		this.c = c;
		this.m = m;
	}

	/**
	 * Any size other than exactly four is rejected before any element is read.
	 */
	private SM2CipherStructure(ASN1Sequence seq) {
		if (seq.size() != 4) {
			throw new IllegalArgumentException("wrong size for SM2CipherStructure");
		}
		this.x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
		this.y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		// The hash is read from slot 2 and the encrypted bytes from slot 3. This is the reverse of
		// the constructor's argument order, and toASN1Primitive writes them back in this same slot
		// order.
		this.m = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
		this.c = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
	}

	/** from an SM2CipherStructure, its DER bytes or its ASN.1 sequence */
	public static SM2CipherStructure getInstance(Object obj) {
		if (obj instanceof SM2CipherStructure) {
			return (SM2CipherStructure) obj;
		}
		if (obj != null) {
			return new SM2CipherStructure(ASN1Sequence.getInstance(obj));
		}
		throw new IllegalArgumentException("obj is null");
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public byte[] getC() {
		return c;
	}

	public byte[] getM() {
		return m;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Because x and y are DER INTEGERs, their encoded length varies with the value. A
		// coordinate with its top bit set gains a leading zero byte, and leading zero bytes are
		// dropped.
		v.add(new ASN1Integer(x));
		v.add(new ASN1Integer(y));
		v.add(new DEROctetString(m));
		v.add(new DEROctetString(c));
		return new DERSequence(v);
	}
}
