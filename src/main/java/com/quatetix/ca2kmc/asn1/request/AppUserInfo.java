/*
 * Models the user block of a key request: a certificate number, a public key, a validity window
 * and three optional items. It converts this block to and from a DER SEQUENCE. The Java-typed
 * constructor encodes its inputs into ASN.1 objects, and the sequence constructor parses them
 * back. toASN1Primitive appends the optional items under explicit context tags 0, 1 and 2,
 * skipping any that are null, which is the form the parser expects.
 */
package com.quatetix.ca2kmc.asn1.request;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * AppUserInfo ::= SEQUENCE { userCertNo INTEGER, userPubKey SubjectPublicKeyInfo, notBefore
 * GeneralizedTime, notAfter GeneralizedTime, userName [0] GeneralName OPTIONAL, dsCode [1] OCTET
 * STRING OPTIONAL, extendInfo [2] OCTET STRING OPTIONAL }
 */
public class AppUserInfo extends ASN1Object {

	private ASN1Integer userCertNo;
	private SubjectPublicKeyInfo userPubKey;
	private ASN1GeneralizedTime notBefore;
	private ASN1GeneralizedTime notAfter;
	private GeneralName userName;
	private ASN1OctetString dsCode;
	private ASN1OctetString extendInfo;

	public static AppUserInfo getInstance(ASN1TaggedObject obj) {
		return getInstance(ASN1Sequence.getInstance(obj));
	}

	public static AppUserInfo getInstance(Object obj) {
		if (obj instanceof AppUserInfo)
			return (AppUserInfo) obj;
		else if (obj != null)
			return new AppUserInfo(ASN1Sequence.getInstance(obj));
		throw new IllegalArgumentException("obj is null");
	}

	/**
	 * userName is an X.500 name; userName, dsCode and extendInfo may be null.
	 */
	public AppUserInfo(BigInteger userCertNo, PublicKey userPubKey, Date notBefore, Date notAfter, String userName,
			String dsCode, String extendInfo) throws IOException {
		this.userCertNo = new ASN1Integer(userCertNo);
		// The key is re-read from its X.509 encoding, so only a PublicKey whose getEncoded yields
		// a SubjectPublicKeyInfo can be used here.
		this.userPubKey = SubjectPublicKeyInfo.getInstance(userPubKey.getEncoded());
		this.notBefore = new DERGeneralizedTime(notBefore);
		this.notAfter = new DERGeneralizedTime(notAfter);
		// X500Name parses a string such as "CN=user 1001,O=Example,C=CN". The result is wrapped as
		// a directory-name GeneralName.
		this.userName = userName == null ? null : new GeneralName(new X500Name(userName));
		// getBytes uses the platform default charset, so the bytes for non-ASCII text depend on
		// the machine that builds the request.
		this.dsCode = dsCode == null ? null : new DEROctetString(dsCode.getBytes());
		this.extendInfo = extendInfo == null ? null : new DEROctetString(extendInfo.getBytes());
	}

	public AppUserInfo(ASN1Sequence seq) {
		// Four elements means no optional items. Each optional item adds one, up to seven.
		if (seq.size() < 4 || seq.size() > 7)
			throw new IllegalArgumentException("wrong size for AppUserInfo");
		this.userCertNo = ASN1Integer.getInstance(seq.getObjectAt(0));
		this.userPubKey = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(1));
		this.notBefore = ASN1GeneralizedTime.getInstance(seq.getObjectAt(2));
		this.notAfter = ASN1GeneralizedTime.getInstance(seq.getObjectAt(3));
		// Tags are accepted in any order, a repeated tag overwrites the earlier value, and an
		// unknown tag number throws.
		for (int i = 4; i < seq.size(); i++) {
			ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			// Each optional item is unwrapped through its explicit tag, which matches the true
			// flag used in toASN1Primitive.
			ASN1Encodable value = tagged.getExplicitBaseObject();
			switch (tagged.getTagNo()) {
			case 0:
				this.userName = GeneralName.getInstance(value);
				break;
			case 1:
				this.dsCode = ASN1OctetString.getInstance(value);
				break;
			case 2:
				this.extendInfo = ASN1OctetString.getInstance(value);
				break;
			default:
				throw new IllegalArgumentException("unknown tag in AppUserInfo: " + tagged.getTagNo());
			}
		}
	}

	public ASN1Integer getUserCertNo() {
		return userCertNo;
	}

	public SubjectPublicKeyInfo getUserPubKey() {
		return userPubKey;
	}

	public ASN1GeneralizedTime getNotBefore() {
		return notBefore;
	}

	public ASN1GeneralizedTime getNotAfter() {
		return notAfter;
	}

	public GeneralName getUserName() {
		return userName;
	}

	public ASN1OctetString getDsCode() {
		return dsCode;
	}

	public ASN1OctetString getExtendInfo() {
		return extendInfo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(userCertNo);
		v.add(userPubKey);
		v.add(notBefore);
		v.add(notAfter);
		// The array index doubles as the context tag, so userName goes out as [0], dsCode as [1]
		// and extendInfo as [2]. Reordering this array changes the tags written to the wire.
		ASN1Encodable[] optional = { userName, dsCode, extendInfo };
		for (int i = 0; i < optional.length; i++) {
			if (optional[i] != null) {
				v.add(new DERTaggedObject(true, i, optional[i]));
			}
		}
		return new DERSequence(v);
	}
}
