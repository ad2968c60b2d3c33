/*
 * Runs SM2 encryption and decryption on a hardware device obtained from SDSFactory, where
 * SM2Engine works in software and refuses device-held keys. Its init stores any SM2 key without
 * checks. processBlock chooses decryption for SM2PrivateKeyParameters and encryption otherwise. It
 * then makes either an external-key call carrying the key material or an internal-key call
 * carrying the index and type. Ciphertext crosses the boundary as DER SM2CipherStructure, which
 * SM2StructureUtil converts to and from the device's SM2refCipher. Device and encoding failures
 * are rethrown as RuntimeCryptoException, most of them after INFO logging.
 */
package com.quatetix.crypto.engines;

import com.quatetix.asn1.pkcs.SM2CipherStructure;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
import org.bouncycastle.crypto.CipherParameters;
import com.quatetix.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SM2HsmEngine extends SM2Engine {

	/**
	 * Uses the shared logger from GlobalData, so the INFO checks below follow that logger's
	 * configured level.
	 */
	private Logger logger = GlobalData.logger;

	/**
	 * 初始化加密或解密，支持内部密钥
	 * 
	 */
	@Override
	public void init(boolean forEncryption, CipherParameters param) {
		// Unlike SM2Engine.init there is no internal-key check here, so keys with a non-zero index
		// and type are accepted.
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;

			this.key = (SM2KeyParameters) rParam.getParameters();
		} else {
			this.key = (SM2KeyParameters) param;
		}

		this.forEncryption = forEncryption;
	}

	/**
	 * process a block of data from in.
	 */
	@Override
	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		if (this.key == null) {
			throw new IllegalStateException("SM2 engine not initialised");
		}
		ISDSCrypto device = null;
		try {
			// A device instance is fetched on every call, and failing to get one throws
			// RuntimeCryptoException before any input is read.
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException("Get HSM device instance error", e);
		}

		byte[] out = null;
		// Only the inLen bytes starting at inOff are used.
		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		SM2refCipher cipher = null;

		int keyIndex = this.key.getKeyIndex();
		int keyType = this.key.getKeyType();

		if (this.key instanceof SM2PrivateKeyParameters) {

			SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) this.key;

			SM2CipherStructure sm2Cipher = null;

			try {
				// DER parsing and the conversion to SM2refCipher share one try, so either failure
				// logs the hex ciphertext and throws the same structure error.
				sm2Cipher = SM2CipherStructure.getInstance(dataInput);

				cipher = SM2StructureUtil.convert(sm2Cipher);
				
			} catch (Exception e) {
				if(logger.isLoggable(Level.INFO)){
					logger.log(Level.INFO, "SM2 ciphertext is "+ new String(Hex.encode(dataInput)));
				}
				throw new RuntimeCryptoException(
						"SM2 ciphertext structure error", e);
			}

			// keyIndex 0 means an external key, otherwise a key stored in the device
			if (keyIndex == 0) {
				// Sends the external private scalar to the device as a 32-byte unsigned array.
				byte[] d = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD());
				SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
				try {
					out = device.sm2Decrypt(privateKey, cipher);
				} catch (Exception e) {
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO, "sm2PrivateKeyDecryption error");
						logger.log(Level.INFO, cipher.toString());
					}
					throw new RuntimeCryptoException(
							"External SM2 private key decryption error", e);
				}
			} else {
				try {
					// For a device-held key, only keyIndex and keyType identify it, and no private
					// value is passed.
					out = device.sm2Decrypt(keyIndex, keyType, cipher);
				} catch (Exception e) {
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO, "sm2PrivateKeyDecryption error");
						logger.log(Level.INFO, cipher.toString());
					}
					throw new RuntimeCryptoException(
							"Internal SM2 private key decryption error", e);
				}
			}
		} else {
			SM2KeyParameters keyParam = this.key;

			if (keyIndex == 0) {
				byte[] x = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX());
				byte[] y = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY());
				SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
				try {
					cipher = device.sm2Encrypt(publicKey, dataInput);
				} catch (Exception e) {
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO, "sm2PublicKeyEncryption error");
						// When encryption fails, the input length is logged at INFO; the plaintext is not.
						logger.log(Level.INFO, "data input length: " + dataInput.length);
					}
					throw new RuntimeCryptoException(
							"External SM2 public key encryption error", e);
				}
			} else {
				try {
					cipher = device.sm2Encrypt(keyIndex, keyType, dataInput);
				} catch (Exception e) {
					if(logger.isLoggable(Level.INFO)){
						logger.log(Level.INFO, "sm2PublicKeyEncryption error");
						logger.log(Level.INFO, "data input length: " + dataInput.length);
					}
					throw new RuntimeCryptoException(
							"Internal SM2 public key encryption error", e);
				}
			}

			// Both encryption branches end here, so the device result is converted and DER-encoded
			// the same way whichever key source was used.
			SM2CipherStructure cipherSt = SM2StructureUtil.convert(cipher);
			try {
				out = cipherSt.getEncoded("DER");
			} catch (IOException e) {
				if(logger.isLoggable(Level.INFO)){
					logger.log(Level.INFO, "SM2Cipher getEncoded error");
				}
				throw new RuntimeCryptoException(
						"Construct SM2 ciphertext structure error", e);
			}
		}
		return out;

	}
}
