/*
 * Wraps a KSRespond with a signature algorithm and value and converts the three to and from a DER
 * SEQUENCE, in the same layout CARequest uses for requests. Nothing here checks the signature;
 * signstureAlgorithm and signstureValue are only carried.
 */
package com.quatetix.ca2kmc.asn1.respond;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * KMRespond ::= SEQUENCE { tbsRespond KSRespond, signatureAlgorithm AlgorithmIdentifier,
 * signatureValue OCTET STRING }
 */
public class KMRespond extends ASN1Object {

	private KSRespond tbsRespond;
	private AlgorithmIdentifier signstureAlgorithm;
	private DEROctetString signstureValue;

	public static KMRespond getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static KMRespond getInstance(Object obj) {
		if (obj instanceof KMRespond)
			return (KMRespond) obj;
		else if (obj != null)
			return new KMRespond(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public KMRespond(KSRespond tbsRespond, AlgorithmIdentifier signstureAlgorithm, DEROctetString signstureValue) {
		this.tbsRespond = tbsRespond;
		this.signstureAlgorithm = signstureAlgorithm;
		this.signstureValue = signstureValue;
	}

	public KMRespond(ASN1Sequence seq) {
		// Exactly three elements are required. The KSRespond in slot 0 is parsed in full, which
		// includes its version check.
		if (seq.size() != 3)
			throw new IllegalArgumentException("wrong size for KMRespond");
		this.tbsRespond = KSRespond.getInstance(seq.getObjectAt(0));
		this.signstureAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		// DEROctetString.getInstance returns the ASN1OctetString supertype, which is why the cast
		// is needed.
		this.signstureValue = (DEROctetString) DEROctetString.getInstance(seq.getObjectAt(2));
	}

	public KSRespond getTbsRespond() {
		return tbsRespond;
	}

	public AlgorithmIdentifier getSignstureAlgorithm() {
		return signstureAlgorithm;
	}

	public DEROctetString getSignstureValue() {
		return signstureValue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsRespond);
		v.add(signstureAlgorithm);
		v.add(signstureValue);
		return new DERSequence(v);
	}
}
