/*
 * Turns PKCS#8 and X.509 structures into JCESM2PrivateKey and JCESM2PublicKey. It converts other
 * providers' EC keys by re-parsing their standard encodings.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;

/**
 * SM2 keys from X.509 and PKCS#8 encodings, and the key converter of the SM2 identifiers.
 */
public class KeyFactorySpi extends BaseKeyFactorySpi {

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		// Keys of this provider come back as the same object, with no conversion.
		if (key instanceof JCESM2PublicKey || key instanceof JCESM2PrivateKey) {
			return key;
		}
		try {
			// A foreign EC key is converted through its encoded form, so a parse error in that
			// encoding surfaces as InvalidKeyException.
			if (key instanceof ECPublicKey) {
				return generatePublic(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
			}
			if (key instanceof ECPrivateKey) {
				return generatePrivate(PrivateKeyInfo.getInstance(key.getEncoded()));
			}
		} catch (IOException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
		// Any key that is neither this provider's own nor an EC public or private key ends here.
		throw new InvalidKeyException("key type unknown");
	}

	public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException {
		return new JCESM2PrivateKey(keyInfo);
	}

	public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException {
		return new JCESM2PublicKey(keyInfo);
	}
}
