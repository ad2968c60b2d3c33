/*
 * Holds the seven parts of a PKCS #7 SignedAndEnvelopedData and converts them to and from a DER
 * SEQUENCE. getInstance returns an existing instance unchanged, or parses anything
 * ASN1Sequence.getInstance accepts through the private constructor. toASN1Primitive writes the
 * fields back in the same order, adding the two implicitly tagged sets only when they are
 * non-null. The parts are kept as generic sets and sequences, so their contents are not examined
 * in either direction.
 */
package com.quatetix.asn1.cms;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PKCS #7 SignedAndEnvelopedData (RFC 2315, section 11): SEQUENCE { version INTEGER,
 * recipientInfos SET, digestAlgorithms SET, encryptedContentInfo SEQUENCE, certificates [0]
 * IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }.
 */
public class SignedAndEnvelopedData extends ASN1Object {
	/**
	 * Only toASN1Primitive reads the fields, and there is no getter for any of them.
	 */
	private ASN1Integer version;
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private ASN1Sequence encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	public static SignedAndEnvelopedData getInstance(Object obj) {
		if (obj instanceof SignedAndEnvelopedData)
			return (SignedAndEnvelopedData) obj;
		else if (obj != null)
			return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	/** certificates and crls may be null */
	public SignedAndEnvelopedData(ASN1Integer version, ASN1Set recipientInfos, ASN1Set digestAlgorithms,
			ASN1Sequence encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
		this.version = version;
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	/**
	 * Five elements means neither optional set is present, six means one and seven means both.
	 * signerInfos is always taken from the last slot, so the loop covers only the slots between
	 * encryptedContentInfo and that last slot.
	 */
	private SignedAndEnvelopedData(ASN1Sequence seq) {
		if (seq.size() < 5 || seq.size() > 7)
			throw new IllegalArgumentException("wrong size for SignedAndEnvelopedData");
		this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
		this.recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
		this.digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
		this.encryptedContentInfo = ASN1Sequence.getInstance(seq.getObjectAt(3));
		for (int i = 4; i < seq.size() - 1; i++) {
			ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			// Tag 0 fills certificates and any other tag number fills crls. The false flag reads
			// the SET with an implicit tag, which matches the encoder.
			if (tagged.getTagNo() == 0)
				this.certificates = ASN1Set.getInstance(tagged, false);
			else
				this.crls = ASN1Set.getInstance(tagged, false);
		}
		this.signerInfos = ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1));
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		// The false flag makes the tag implicit, so the context tag replaces the SET's own tag.
		// The parsing constructor reads it back the same way.
		if (certificates != null)
			v.add(new DERTaggedObject(false, 0, certificates));
		if (crls != null)
			v.add(new DERTaggedObject(false, 1, crls));
		v.add(signerInfos);
		return new DERSequence(v);
	}
}
