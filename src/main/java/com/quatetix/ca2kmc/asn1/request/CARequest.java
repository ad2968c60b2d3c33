/*
 * Wraps a KSRequest together with a signature algorithm and a signature value, and converts the
 * three to and from a DER SEQUENCE. No signature is made or checked here; the class only carries
 * the algorithm identifier and the bytes.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * CARequest ::= SEQUENCE { tbsRequest KSRequest, signatureAlgorithm AlgorithmIdentifier,
 * signatureValue OCTET STRING }
 */
public class CARequest extends ASN1Object {

	private KSRequest tbsRequest;
	private AlgorithmIdentifier signatureAlgorithm;
	private DEROctetString signatureValue;

	public static CARequest getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static CARequest getInstance(Object obj) {
		if (obj instanceof CARequest)
			return (CARequest) obj;
		else if (obj != null)
			return new CARequest(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public CARequest(KSRequest tbsRequest, AlgorithmIdentifier signatureAlgorithm, DEROctetString signatureValue) {
		this.tbsRequest = tbsRequest;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signatureValue = signatureValue;
	}

	public CARequest(ASN1Sequence seq) {
		// Exactly three elements are required, and the KSRequest in slot 0 is parsed in full
		// before the signature parts are read.
		if (seq.size() != 3)
			throw new IllegalArgumentException("wrong size for CARequest");
		this.tbsRequest = KSRequest.getInstance(seq.getObjectAt(0));
		this.signatureAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		// DEROctetString.getInstance is the static method inherited from ASN1OctetString and
		// returns that supertype, which is why the cast is needed.
		this.signatureValue = (DEROctetString) DEROctetString.getInstance(seq.getObjectAt(2));
	}

	public KSRequest getTbsRequest() {
		return tbsRequest;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public DEROctetString getSignatureValue() {
		return signatureValue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The order matches the parsing constructor: the KSRequest first, then the algorithm, then
		// the value.
		v.add(tbsRequest);
		v.add(signatureAlgorithm);
		v.add(signatureValue);
		return new DERSequence(v);
	}
}
