/*
 * Holds a key application and converts it to and from a six-element DER SEQUENCE in a fixed order.
 * It carries the requested key algorithm and length, three algorithm identifiers (retAsymAlg,
 * retSymAlg, retHashAlg) and the AppUserInfo. The typed constructor stores the parts as given, and
 * the sequence constructor parses each part by position.
 */
package com.quatetix.ca2kmc.asn1.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * ApplyKeyReq ::= SEQUENCE { appKeyType AlgorithmIdentifier, appKeyLen INTEGER, retAsymAlg
 * AlgorithmIdentifier, retSymAlg AlgorithmIdentifier, retHashAlg AlgorithmIdentifier, appUserInfo
 * AppUserInfo }
 */
public class ApplyKeyReq extends ASN1Object {

	private AlgorithmIdentifier appKeyType;
	private ASN1Integer appKeyLen;
	private AlgorithmIdentifier retAsymAlg;
	private AlgorithmIdentifier retSymAlg;
	private AlgorithmIdentifier retHashAlg;
	private AppUserInfo appUserInfo;

	public static ApplyKeyReq getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static ApplyKeyReq getInstance(Object obj) {
		if (obj instanceof ApplyKeyReq)
			return (ApplyKeyReq) obj;
		else if (obj != null)
			return new ApplyKeyReq(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	/**
	 * The encoding needs all six parts. The constructor stores them exactly as passed.
	 */
	public ApplyKeyReq(AlgorithmIdentifier appKeyType, ASN1Integer appKeyLen, AlgorithmIdentifier retAsymAlg,
			AlgorithmIdentifier retSymAlg, AlgorithmIdentifier retHashAlg, AppUserInfo appUserInfo) {
		this.appKeyType = appKeyType;
		this.appKeyLen = appKeyLen;
		this.retAsymAlg = retAsymAlg;
		this.retSymAlg = retSymAlg;
		this.retHashAlg = retHashAlg;
		this.appUserInfo = appUserInfo;
	}

	/**
	 * Only exactly six elements are accepted. Each slot is parsed by position, so an element in
	 * the wrong slot makes that slot's getInstance call throw.
	 */
	public ApplyKeyReq(ASN1Sequence seq) {
		if (seq.size() != 6)
			throw new IllegalArgumentException("wrong size for ApplyKeyReq");
		this.appKeyType = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		this.appKeyLen = ASN1Integer.getInstance(seq.getObjectAt(1));
		this.retAsymAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
		this.retSymAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(3));
		this.retHashAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(4));
		// The nested AppUserInfo is parsed here as well, so a malformed user block makes the whole
		// request fail to parse.
		this.appUserInfo = AppUserInfo.getInstance(seq.getObjectAt(5));
	}

	public AlgorithmIdentifier getAppKeyType() {
		return appKeyType;
	}

	public ASN1Integer getAppKeyLen() {
		return appKeyLen;
	}

	public AlgorithmIdentifier getRetAsymAlg() {
		return retAsymAlg;
	}

	public AlgorithmIdentifier getRetSymAlg() {
		return retSymAlg;
	}

	public AlgorithmIdentifier getRetHashAlg() {
		return retHashAlg;
	}

	public AppUserInfo getAppUserInfo() {
		return appUserInfo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The order must match the slot indexes 0 to 5 used by the parsing constructor.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(appKeyType);
		v.add(appKeyLen);
		v.add(retAsymAlg);
		v.add(retSymAlg);
		v.add(retHashAlg);
		v.add(appUserInfo);
		return new DERSequence(v);
	}
}
