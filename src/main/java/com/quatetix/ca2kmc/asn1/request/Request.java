/*
 * Represents a CHOICE among three key operations, each wrapped in its own explicit context tag: 0
 * to apply for a key, 1 to restore one and 2 to revoke one. Each typed constructor fixes the tag,
 * and the tagged-object constructor dispatches on it. Each typed getter returns the body only when
 * the tag matches, and null otherwise.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Request ::= CHOICE { applyKeyReq [0] ApplyKeyReq, restoreKeyReq [1] RestoreKeyReq,
 * revokeKeyReq [2] RevokeKeyReq }
 */
public class Request extends ASN1Object {

	/**
	 * tagNo decides which typed getter returns a non-null body, and it is also the tag written on
	 * encoding.
	 */
	private int tagNo;
	private ASN1Encodable request;

	public static Request getInstance(ASN1TaggedObject obj) {
		return new Request(obj);
	}

	public static Request getInstance(Object obj) {
		if (obj instanceof Request)
			return (Request) obj;
		else if (obj != null)
			return new Request(ASN1TaggedObject.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public Request(ApplyKeyReq applyKeyReq) {
		this.tagNo = 0;
		this.request = applyKeyReq;
	}

	public Request(RestoreKeyReq restoreKeyReq) {
		this.tagNo = 1;
		this.request = restoreKeyReq;
	}

	public Request(RevokeKeyReq revokeKeyReq) {
		this.tagNo = 2;
		this.request = revokeKeyReq;
	}

	/**
	 * getExplicitBaseObject unwraps the explicit tag. An unknown tag number throws, so a parsed
	 * Request holds one of the three bodies.
	 */
	public Request(ASN1TaggedObject obj) {
		this.tagNo = obj.getTagNo();
		switch (tagNo) {
		case 0:
			this.request = ApplyKeyReq.getInstance(obj.getExplicitBaseObject());
			break;
		case 1:
			this.request = RestoreKeyReq.getInstance(obj.getExplicitBaseObject());
			break;
		case 2:
			this.request = RevokeKeyReq.getInstance(obj.getExplicitBaseObject());
			break;
		default:
			throw new IllegalArgumentException("unknown tag for Request: " + tagNo);
		}
	}

	public int getTagNo() {
		return tagNo;
	}

	public ApplyKeyReq getApplyKeyReq() {
		// The cast holds because every constructor sets tagNo and request together.
		return tagNo == 0 ? (ApplyKeyReq) request : null;
	}

	public RestoreKeyReq getRestoreKeyReq() {
		return tagNo == 1 ? (RestoreKeyReq) request : null;
	}

	public RevokeKeyReq getRevokeKeyReq() {
		return tagNo == 2 ? (RevokeKeyReq) request : null;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The true flag keeps the body's own SEQUENCE tag inside the context tag, which is the
		// layer getExplicitBaseObject removes when parsing.
		return new DERTaggedObject(true, tagNo, request);
	}
}
