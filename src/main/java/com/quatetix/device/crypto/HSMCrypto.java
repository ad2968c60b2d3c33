/*
 * Implements ISDSCrypto by passing each call straight to a static SDSCmd command, keeping no state
 * of its own. Every operation has two forms. In one, the caller supplies the key itself, and index
 * 0 is passed. In the other, the key is named by a device index, and a null key is passed. For the
 * SM2 index forms, the interface takes keyIndex before keyType, but SDSCmd takes keyType first, so
 * the order is swapped on the way through. Errors arrive as CryptoException from SDSCmd unchanged.
 */
package com.quatetix.device.crypto;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.sds.cmd.SDSCmd;

/**
 * ISDSCrypto over the network HSM (SDSCmd).
 */
public class HSMCrypto implements ISDSCrypto {

	/**
	 * The key bytes travel with the request, and the device index is 0.
	 */
	public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] data) throws CryptoException {
		return SDSCmd.encrypt(algId, 0, key, iv, data);
	}

	/**
	 * The device uses its stored key at keyIndex; no key bytes are sent.
	 */
	public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] data) throws CryptoException {
		return SDSCmd.encrypt(algId, keyIndex, null, iv, data);
	}

	public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] data) throws CryptoException {
		return SDSCmd.decrypt(algId, 0, key, iv, data);
	}

	public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] data) throws CryptoException {
		return SDSCmd.decrypt(algId, keyIndex, null, iv, data);
	}

	/**
	 * Authenticated form: aad is passed along with the data, and the result carries the GCM tag as
	 * ISDSCrypto describes.
	 */
	public byte[] encrypt_add(int algId, byte[] key, byte[] iv, byte[] data, byte[] aad) throws CryptoException {
		return SDSCmd.encrypt_add(algId, 0, key, iv, data, aad);
	}

	public byte[] encrypt_add(int algId, int keyIndex, byte[] iv, byte[] data, byte[] aad) throws CryptoException {
		return SDSCmd.encrypt_add(algId, keyIndex, null, iv, data, aad);
	}

	public byte[] decrypt_add(int algId, byte[] key, byte[] iv, byte[] data, byte[] aad) throws CryptoException {
		return SDSCmd.decrypt_add(algId, 0, key, iv, data, aad);
	}

	public byte[] decrypt_add(int algId, int keyIndex, byte[] iv, byte[] data, byte[] aad) throws CryptoException {
		return SDSCmd.decrypt_add(algId, keyIndex, null, iv, data, aad);
	}

	/**
	 * Both key type and index are 0 here because the public key travels with the call.
	 */
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException {
		return SDSCmd.sm2Encrypt(0, 0, publicKey, data);
	}

	/**
	 * keyType goes first to SDSCmd: for example, sm2Encrypt(3, 2, data) becomes
	 * SDSCmd.sm2Encrypt(2, 3, null, data).
	 */
	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] data) throws CryptoException {
		return SDSCmd.sm2Encrypt(keyType, keyIndex, null, data);
	}

	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException {
		return SDSCmd.sm2Decrypt(0, 0, privateKey, cipher);
	}

	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher cipher) throws CryptoException {
		return SDSCmd.sm2Decrypt(keyType, keyIndex, null, cipher);
	}

	public SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] hash) throws CryptoException {
		return SDSCmd.sm2Sign(0, 0, privateKey, hash);
	}

	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] hash) throws CryptoException {
		return SDSCmd.sm2Sign(keyType, keyIndex, null, hash);
	}

	public boolean sm2Verify(SM2refPublicKey publicKey, byte[] hash, SM2refSignature signature)
			throws CryptoException {
		return SDSCmd.sm2Verify(0, 0, publicKey, hash, signature);
	}

	public boolean sm2Verify(int keyIndex, int keyType, byte[] hash, SM2refSignature signature)
			throws CryptoException {
		return SDSCmd.sm2Verify(keyType, keyIndex, null, hash, signature);
	}

	/**
	 * Always asks for a 256-bit key pair of algorithm SGD_SM2_1; the device makes both halves.
	 */
	public ByteKeyPair generateSM2KeyPair() throws CryptoException {
		return SDSCmd.generateKeyPair(256, GlobalData.SGD_SM2_1);
	}

	public byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException {
		return SDSCmd.exportPublicKey(keyIndex, kpTypeCode);
	}

	public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input) throws CryptoException {
		// The key usage is always KEY_USAGE_SIGN, and no key object is passed, so only the device
		// key at keyIndex is used.
		return SDSCmd.rsaPrivateKeyOperation(keyIndex, GlobalData.KEY_USAGE_SIGN, null, input);
	}

	public byte[] generateRandom(int length) throws CryptoException {
		return SDSCmd.generateRandom(length);
	}
}
