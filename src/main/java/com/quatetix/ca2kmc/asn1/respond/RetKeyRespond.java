/*
 * Converts the returned-key answer between Java fields and DER using Bouncy Castle's ASN1Object
 * pattern. Parsing runs through getInstance into the sequence constructor, which checks the
 * element count and converts each element. Encoding runs through toASN1Primitive, which writes the
 * same three fields in the same order, so the two must change together.
 */
package com.quatetix.ca2kmc.asn1.respond;

import com.quatetix.asn1.cms.SignedAndEnvelopedData;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * RetKeyRespond ::= SEQUENCE { userCertNo INTEGER, retPubKey SubjectPublicKeyInfo, retPriKey
 * SignedAndEnvelopedData }
 */
public class RetKeyRespond extends ASN1Object {

	private ASN1Integer userCertNo;
	private SubjectPublicKeyInfo retPubKey;
	private SignedAndEnvelopedData retPriKey;

	/**
	 * ASN1Sequence.getInstance turns the tagged input into a sequence, and the Object overload
	 * then builds the instance.
	 */
	public static RetKeyRespond getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	/**
	 * An existing instance is returned as is; anything else non-null is parsed as a sequence, and
	 * null is rejected.
	 */
	public static RetKeyRespond getInstance(Object obj) {
		if (obj instanceof RetKeyRespond)
			return (RetKeyRespond) obj;
		else if (obj != null)
			return new RetKeyRespond(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public RetKeyRespond(ASN1Integer userCertNo, SubjectPublicKeyInfo retPubKey, SignedAndEnvelopedData retPriKey) {
		this.userCertNo = userCertNo;
		this.retPubKey = retPubKey;
		this.retPriKey = retPriKey;
	}

	public RetKeyRespond(ASN1Sequence seq) {
		// Exactly three elements: index 0 is userCertNo, 1 is retPubKey and 2 is retPriKey; each
		// getInstance throws if its element has the wrong type.
		if (seq.size() != 3)
			throw new IllegalArgumentException("wrong size for RetKeyRespond");
		this.userCertNo = ASN1Integer.getInstance(seq.getObjectAt(0));
		this.retPubKey = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(1));
		this.retPriKey = SignedAndEnvelopedData.getInstance(seq.getObjectAt(2));
	}

	public ASN1Integer getUserCertNo() {
		return userCertNo;
	}

	public SubjectPublicKeyInfo getRetPubKey() {
		return retPubKey;
	}

	public SignedAndEnvelopedData getRetPriKey() {
		return retPriKey;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(userCertNo);
		v.add(retPubKey);
		v.add(retPriKey);
		return new DERSequence(v);
	}
}
