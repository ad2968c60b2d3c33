/*
 * Declares the object identifiers of the Chinese national algorithms as shared constants for ASN.1
 * encoding.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the Chinese national algorithms (GM/T 0006).
 */
public interface GBObjectIdentifiers {
	ASN1ObjectIdentifier sm1 = new ASN1ObjectIdentifier("1.2.156.10197.1.102");
	ASN1ObjectIdentifier ssf33 = new ASN1ObjectIdentifier("1.2.156.10197.1.103");
	ASN1ObjectIdentifier sm4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
	ASN1ObjectIdentifier sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
	/**
	 * The three SM2 sub-identifiers add one more arc to the SM2 identifier, which gives
	 * 1.2.156.10197.1.301.1, 1.2.156.10197.1.301.2 and 1.2.156.10197.1.301.3.
	 */
	ASN1ObjectIdentifier sm2_1 = sm2.branch("1");
	ASN1ObjectIdentifier sm2_2 = sm2.branch("2");
	ASN1ObjectIdentifier sm2_3 = sm2.branch("3");
	ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
	ASN1ObjectIdentifier sm3WithSM2Sign = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
