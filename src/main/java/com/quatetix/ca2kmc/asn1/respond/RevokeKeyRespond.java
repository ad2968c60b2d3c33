/*
 * Converts the revoke answer, a sequence holding only the user certificate number, between DER and
 * a Java field. getInstance parses through the sequence constructor, and toASN1Primitive writes
 * the single INTEGER back, wrapped in a one-element sequence.
 */
package com.quatetix.ca2kmc.asn1.respond;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * RevokeKeyRespond ::= SEQUENCE { userCertNo INTEGER }
 */
public class RevokeKeyRespond extends ASN1Object {

	private ASN1Integer userCertNo;

	public static RevokeKeyRespond getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	/**
	 * Returns an existing instance unchanged, parses any other non-null input as a sequence, and
	 * rejects null.
	 */
	public static RevokeKeyRespond getInstance(Object obj) {
		if (obj instanceof RevokeKeyRespond)
			return (RevokeKeyRespond) obj;
		else if (obj != null)
			return new RevokeKeyRespond(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public RevokeKeyRespond(ASN1Integer userCertNo) {
		this.userCertNo = userCertNo;
	}

	public RevokeKeyRespond(ASN1Sequence seq) {
		// A sequence of any other length, including an empty one, is refused before element 0 is
		// read.
		if (seq.size() != 1)
			throw new IllegalArgumentException("wrong size for RevokeKeyRespond");
		this.userCertNo = ASN1Integer.getInstance(seq.getObjectAt(0));
	}

	public ASN1Integer getUserCertNo() {
		return userCertNo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return new DERSequence(userCertNo);
	}
}
