/*
 * Holds a key restore request and converts it to and from a five-element DER SEQUENCE in a fixed
 * order. The request carries three algorithm identifiers, the user's certificate number and the
 * user's public key. The Java-typed constructor turns the number and key into ASN.1 form, the
 * sequence constructor parses by position, and toASN1Primitive writes the fields back in the same
 * order.
 */
package com.quatetix.ca2kmc.asn1.request;

import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * RestoreKeyReq ::= SEQUENCE { retAsymAlg, retSymAlg, retHashAlg AlgorithmIdentifier, userCertNo
 * INTEGER, userPubKey SubjectPublicKeyInfo }
 */
public class RestoreKeyReq extends ASN1Object {

	private AlgorithmIdentifier retAsymAlg;
	private AlgorithmIdentifier retSymAlg;
	private AlgorithmIdentifier retHashAlg;
	private ASN1Integer userCertNo;
	private SubjectPublicKeyInfo userPubKey;

	public static RestoreKeyReq getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static RestoreKeyReq getInstance(Object obj) {
		if (obj instanceof RestoreKeyReq)
			return (RestoreKeyReq) obj;
		else if (obj != null)
			return new RestoreKeyReq(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	public RestoreKeyReq(AlgorithmIdentifier retAsymAlg, AlgorithmIdentifier retSymAlg, AlgorithmIdentifier retHashAlg,
			BigInteger userCertNo, PublicKey userPubKey) {
		this.retAsymAlg = retAsymAlg;
		this.retSymAlg = retSymAlg;
		this.retHashAlg = retHashAlg;
		this.userCertNo = new ASN1Integer(userCertNo);
		// The key is re-parsed from its X.509 encoding, so it must be a key whose getEncoded
		// yields a SubjectPublicKeyInfo.
		this.userPubKey = SubjectPublicKeyInfo.getInstance(userPubKey.getEncoded());
	}

	public RestoreKeyReq(ASN1Sequence seq) {
		// Exactly five elements are required, because this structure has no optional fields,
		// unlike AppUserInfo.
		if (seq.size() != 5)
			throw new IllegalArgumentException("wrong size for RestoreKeyReq");
		this.retAsymAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		this.retSymAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		this.retHashAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
		// The certificate number stays an ASN1Integer, so values of any size pass through
		// unchanged.
		this.userCertNo = ASN1Integer.getInstance(seq.getObjectAt(3));
		this.userPubKey = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(4));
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

	public ASN1Integer getUserCertNo() {
		return userCertNo;
	}

	public SubjectPublicKeyInfo getUserPubKey() {
		return userPubKey;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The order must match the slot indexes 0 to 4 used by the parsing constructor.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(retAsymAlg);
		v.add(retSymAlg);
		v.add(retHashAlg);
		v.add(userCertNo);
		v.add(userPubKey);
		return new DERSequence(v);
	}
}
