/*
 * Carries an error number with an optional UTF-8 description and converts it to and from a DER
 * SEQUENCE of one or two elements. Whether a description is present alone decides which length is
 * used.
 */
package com.quatetix.ca2kmc.asn1.respond;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * ErrorPkgRespond ::= SEQUENCE { errNo INTEGER, errDesc UTF8String OPTIONAL }
 */
public class ErrorPkgRespond extends ASN1Object {

	private ASN1Integer errNo;
	private ASN1UTF8String errDesc;

	public static ErrorPkgRespond getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static ErrorPkgRespond getInstance(Object obj) {
		if (obj instanceof ErrorPkgRespond)
			return (ErrorPkgRespond) obj;
		else if (obj != null)
			return new ErrorPkgRespond(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	/** errDesc may be null */
	public ErrorPkgRespond(ASN1Integer errNo, String errDesc) {
		this.errNo = errNo;
		// A null description leaves errDesc null. toASN1Primitive then writes a one-element
		// sequence, and getErrDesc returns null.
		this.errDesc = errDesc == null ? null : new DERUTF8String(errDesc);
	}

	public ErrorPkgRespond(ASN1Sequence seq) {
		// Only one or two elements are accepted, so an empty sequence throws before errNo is read.
		if (seq.size() < 1 || seq.size() > 2)
			throw new IllegalArgumentException("wrong size for ErrorPkgRespond");
		this.errNo = ASN1Integer.getInstance(seq.getObjectAt(0));
		// The description has no tag, so only its position identifies it, and it must be a
		// UTF8String.
		if (seq.size() == 2)
			this.errDesc = ASN1UTF8String.getInstance(seq.getObjectAt(1));
	}

	public ASN1Integer getErrNo() {
		return errNo;
	}

	public ASN1UTF8String getErrDesc() {
		return errDesc;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(errNo);
		if (errDesc != null)
			v.add(errDesc);
		return new DERSequence(v);
	}
}
