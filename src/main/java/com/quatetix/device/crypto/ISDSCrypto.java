package com.quatetix.device.crypto;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;

/**
 * The device operations the provider uses. A key index selects a key held in the device; the
 * key type of an SM2 device key is 1 for its signing pair and 2 for its encryption pair.
 */
public interface ISDSCrypto {

	byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] data) throws CryptoException;

	byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

	byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] data) throws CryptoException;

	byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

	/** GCM: the ciphertext is followed by the 16-byte tag */
	byte[] encrypt_add(int algId, byte[] key, byte[] iv, byte[] data, byte[] aad) throws CryptoException;

	byte[] encrypt_add(int algId, int keyIndex, byte[] iv, byte[] data, byte[] aad) throws CryptoException;

	byte[] decrypt_add(int algId, byte[] key, byte[] iv, byte[] data, byte[] aad) throws CryptoException;

	byte[] decrypt_add(int algId, int keyIndex, byte[] iv, byte[] data, byte[] aad) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException;

	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] data) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException;

	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher cipher) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] hash) throws CryptoException;

	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] hash) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey publicKey, byte[] hash, SM2refSignature signature) throws CryptoException;

	boolean sm2Verify(int keyIndex, int keyType, byte[] hash, SM2refSignature signature) throws CryptoException;

	/** an SM2 key pair made by the device: SM2refPublicKey and SM2refPrivateKey encodings */
	ByteKeyPair generateSM2KeyPair() throws CryptoException;

	/** the public key of a device key pair, in the device layout of kpTypeCode */
	byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException;

	/** the raw private key operation of the device RSA key at keyIndex */
	byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input) throws CryptoException;

	byte[] generateRandom(int length) throws CryptoException;
}
