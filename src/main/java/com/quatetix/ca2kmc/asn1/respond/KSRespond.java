/*
 * Holds the body of a key-management reply and converts it to and from a five-element DER SEQUENCE
 * that begins with a version. The body carries the kmName EntName, a list of replies, the reply
 * time and the task number. The version is not stored: parsing requires it to be 1 and encoding
 * always writes 1. respondList stays a raw SEQUENCE and its elements are not parsed here;
 * Respond.getInstance can read each one.
 */
package com.quatetix.ca2kmc.asn1.respond;

import com.quatetix.ca2kmc.asn1.request.EntName;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * KSRespond ::= SEQUENCE { version INTEGER (1), kmName EntName, respondList SEQUENCE OF Respond,
 * respondTime GeneralizedTime, taskNO INTEGER }
 */
public class KSRespond extends ASN1Object {

	private EntName kmName;
	private ASN1Sequence respondList;
	private ASN1GeneralizedTime respondTime;
	private ASN1Integer taskNo;

	public static KSRespond getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static KSRespond getInstance(Object obj) {
		if (obj instanceof KSRespond)
			return (KSRespond) obj;
		else if (obj != null)
			return new KSRespond(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public KSRespond(EntName kmName, ASN1Sequence respondList, ASN1GeneralizedTime respondTime, ASN1Integer taskNo) {
		this.kmName = kmName;
		this.respondList = respondList;
		this.respondTime = respondTime;
		this.taskNo = taskNo;
	}

	public KSRespond(ASN1Sequence seq) {
		if (seq.size() != 5)
			throw new IllegalArgumentException("wrong size for KSRespond");
		// A version other than 1 throws. Once checked, the value is dropped.
		if (ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().intValue() != 1)
			throw new IllegalArgumentException("wrong version for KSRespond");
		this.kmName = EntName.getInstance(seq.getObjectAt(1));
		// Entries of the reply list are not checked, so an empty list or malformed entries pass
		// this constructor.
		this.respondList = ASN1Sequence.getInstance(seq.getObjectAt(2));
		this.respondTime = ASN1GeneralizedTime.getInstance(seq.getObjectAt(3));
		this.taskNo = ASN1Integer.getInstance(seq.getObjectAt(4));
	}

	public EntName getKmName() {
		return kmName;
	}

	public ASN1Sequence getRespondList() {
		return respondList;
	}

	public ASN1GeneralizedTime getRespondTime() {
		return respondTime;
	}

	public ASN1Integer getTaskNo() {
		return taskNo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The version is rebuilt as 1 instead of being stored, so an object that is parsed and
		// then encoded always carries version 1.
		v.add(new ASN1Integer(1));
		v.add(kmName);
		v.add(respondList);
		v.add(respondTime);
		v.add(taskNo);
		return new DERSequence(v);
	}
}
