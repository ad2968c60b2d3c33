/*
 * Models a request body as a five-element ASN.1 sequence: a version fixed at 1, the CA name, a
 * list of requests, a request time and a task number. The sequence constructor parses and checks
 * an incoming encoding, and toASN1Primitive writes the same layout back, so a parsed object
 * re-encodes with the same field order.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;

public class KSRequest extends ASN1Object {

	private EntName caName;
	private ASN1Sequence requestList;
	private DERGeneralizedTime requestTime;
	private ASN1Integer taskNo;

	public static KSRequest getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	/**
	 * Returns an existing KSRequest unchanged, parses any other non-null object as a sequence, and
	 * throws IllegalArgumentException for null.
	 */
	public static KSRequest getInstance(Object obj) {

		if (obj instanceof KSRequest)
			return (KSRequest) obj;
		else if (obj != null)
			return new KSRequest(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public KSRequest(EntName caName, ASN1Sequence requestList, DERGeneralizedTime requestTime, ASN1Integer taskNo) {

		this.caName = caName;
		this.taskNo = taskNo;
		this.requestList = requestList;
		this.requestTime = requestTime;

	}

	public KSRequest(ASN1Sequence seq) {

		// Only exactly five elements are accepted, and the first must be the integer 1; anything
		// else throws before any field is set.
		if (seq.size() != 5)
			throw new IllegalArgumentException("wrong size for TBSRequest");

		ASN1Integer version = ASN1Integer.getInstance(seq.getObjectAt(0));
		if (version.getValue().intValue() != 1)
			throw new IllegalArgumentException("wrong version for TBSRequest");

		this.caName = EntName.getInstance(seq.getObjectAt(1));
		this.requestList = ASN1Sequence.getInstance(seq.getObjectAt(2));
		// The parsed GeneralizedTime is rebuilt as a DERGeneralizedTime from its time string, so
		// the field always holds the DER type.
		this.requestTime = new DERGeneralizedTime(ASN1GeneralizedTime.getInstance(seq.getObjectAt(3)).getTimeString());
		this.taskNo = ASN1Integer.getInstance(seq.getObjectAt(4));

	}

	public EntName getCaName() {
		return caName;
	}

	public ASN1Integer getTaskNo() {
		return taskNo;
	}

	public ASN1Sequence getRequestList() {
		return requestList;
	}

	public DERGeneralizedTime getRequestTime() {
		return requestTime;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// The version is not stored but written as the constant 1, matching the check in the
		// parsing constructor.
		vector.add(new ASN1Integer(1));
		vector.add(caName);
		vector.add(requestList);
		vector.add(requestTime);
		vector.add(taskNo);
		return new DERSequence(vector);
	}

}
