/*
 * Represents a CHOICE among four replies under explicit context tags. Tags 0 and 1 both carry a
 * RetKeyRespond, 2 carries a RevokeKeyRespond and 3 carries an ErrorPkgRespond. Constructors fix
 * the tag, the tagged-object constructor dispatches on it, and each typed getter returns the body
 * only when the tag matches, and null otherwise.
 */
package com.quatetix.ca2kmc.asn1.respond;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Respond ::= CHOICE { applyKeyRespond [0] RetKeyRespond, restoreKeyRespond [1] RetKeyRespond,
 * revokeKeyRespond [2] RevokeKeyRespond, errorPkgRespond [3] ErrorPkgRespond }
 */
public class Respond extends ASN1Object {

	private int tagNo;
	private ASN1Encodable respond;

	public static Respond getInstance(ASN1TaggedObject obj) {
		return new Respond(obj);
	}

	public static Respond getInstance(Object obj) {
		if (obj instanceof Respond)
			return (Respond) obj;
		else if (obj != null)
			return new Respond(ASN1TaggedObject.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	/** tagNo 0 (apply) or 1 (restore) */
	public Respond(int tagNo, RetKeyRespond retKeyRespond) {
		this.tagNo = tagNo;
		this.respond = retKeyRespond;
	}

	public Respond(RevokeKeyRespond revokeKeyRespond) {
		this.tagNo = 2;
		this.respond = revokeKeyRespond;
	}

	public Respond(ErrorPkgRespond errorPkgRespond) {
		this.tagNo = 3;
		this.respond = errorPkgRespond;
	}

	public Respond(ASN1TaggedObject obj) {
		this.tagNo = obj.getTagNo();
		// The explicit content is unwrapped once, before the switch, so every branch parses the
		// same object.
		ASN1Encodable value = obj.getExplicitBaseObject();
		switch (tagNo) {
		case 0:
		case 1:
			this.respond = RetKeyRespond.getInstance(value);
			break;
		case 2:
			this.respond = RevokeKeyRespond.getInstance(value);
			break;
		case 3:
			this.respond = ErrorPkgRespond.getInstance(value);
			break;
		// An unknown tag keeps the raw explicit content instead of throwing, unlike Request. Such
		// a Respond re-encodes unchanged, with for example tag 4 written back as [4], but every
		// typed getter returns null.
		default:
			this.respond = value;
		}
	}

	public int getTagNo() {
		return tagNo;
	}

	public RetKeyRespond getApplyKeyRespond() {
		return tagNo == 0 ? (RetKeyRespond) respond : null;
	}

	public RetKeyRespond getRestoreKeyRespond() {
		return tagNo == 1 ? (RetKeyRespond) respond : null;
	}

	public RevokeKeyRespond getRevokeKeyRespond() {
		return tagNo == 2 ? (RevokeKeyRespond) respond : null;
	}

	public ErrorPkgRespond getErrorPkgRespond() {
		return tagNo == 3 ? (ErrorPkgRespond) respond : null;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The true flag writes an explicit tag around the body, which matches
		// getExplicitBaseObject in the parsing constructor.
		return new DERTaggedObject(true, tagNo, respond);
	}
}
