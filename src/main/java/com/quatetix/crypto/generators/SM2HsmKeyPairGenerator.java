/*
 * Lets the device create an SM2 key pair and decodes the public and private blobs from the device
 * layout. It then passes x, y and d through the inherited pair helper, so the result is an
 * in-memory pair with key index 0.
 */
package com.quatetix.crypto.generators;

import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

/**
 * SM2 key pairs made by the device.
 */
public class SM2HsmKeyPairGenerator extends SM2KeyPairGenerator {

	@Override
	public AsymmetricCipherKeyPair generateKeyPair() {
		ByteKeyPair keys;
		try {
			keys = SDSFactory.getInstance().generateSM2KeyPair();
		} catch (Exception e) {
			// Wrapped unchecked because the overridden method declares no exceptions.
			throw new RuntimeCryptoException("Generate SM2 key pair on HSM error", e);
		}
		SM2refPublicKey pub = new SM2refPublicKey();
		pub.decode(keys.getPub());
		SM2refPrivateKey pri = new SM2refPrivateKey();
		pri.decode(keys.getPri());
		return pair(new BigInteger(1, pub.getX()), new BigInteger(1, pub.getY()), new BigInteger(1, pri.getD()));
	}
}
