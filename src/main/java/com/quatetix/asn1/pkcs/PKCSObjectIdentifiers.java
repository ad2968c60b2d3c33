package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * The PKCS identifiers of Bouncy Castle, and the EC public key identifier.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
	ASN1ObjectIdentifier ecPublicKey = X9ObjectIdentifiers.id_ecPublicKey;
}
