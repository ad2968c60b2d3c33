/*
 * Performs SM2 encryption and decryption in software through SM2Soft. It converts between the DER
 * SM2CipherStructure used outside and the raw X|Y|C|M bytes that SM2Soft works with. init stores
 * the key and the direction. processBlock then picks decryption or encryption by the key's class,
 * not by forEncryption, which only drives the reported block sizes. Device-held keys are refused
 * in two places: init rejects a key whose index and type are both non-zero, and decryption rejects
 * any non-zero index.
 */
package com.quatetix.crypto.engines;

import com.quatetix.asn1.pkcs.SM2CipherStructure;
import org.bouncycastle.crypto.CipherParameters;
import com.quatetix.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.util.BigIntegerUitl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidParameterException;

public class SM2Engine {

	/**
	 * Constant: 密文长度
	 */
	private static final int CIPHER_LENGTH = 248;

	/**
	 * These are the sizes the block-size getters report: encryption takes 136-byte blocks and
	 * yields up to 248 bytes, and decryption is the reverse.
	 */
	private static final int PLAIN_LENGTH = 136;

	/**
	 * SM2密钥，加密时为公钥，解密时为私钥
	 */
	protected SM2KeyParameters key;
	protected boolean forEncryption;

	/**
	 * 初始化加密或解密
	 * 
	 */
	public void init(boolean forEncryption, CipherParameters param) {
		// 仅支持外部密钥运算
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;

			this.key = (SM2KeyParameters) rParam.getParameters();
		} else {
			this.key = (SM2KeyParameters) param;
		}

		// A key is rejected here only when both values are non-zero, so a key with index 0 passes
		// whatever its type.
		if (this.key.getKeyIndex() != 0 && this.key.getKeyType() != 0) {
			throw new InvalidParameterException("\u4e0d\u652f\u6301\u5185\u90e8\u5bc6\u94a5\u8fd0\u7b97");
		}

		this.forEncryption = forEncryption;
	}

	/**
	 * 获取输入数据块的块大小，即进行加密时待加密的数据块的长度
	 * 
	 * @return 加密长度
	 */
	public int getInputBlockSize() {
		return this.forEncryption ? PLAIN_LENGTH : CIPHER_LENGTH;
	}

	/**
	 * return the maximum size for an output block based on the
	 * forEncryption setting.
	 */
	public int getOutputBlockSize() {
		return this.forEncryption ? CIPHER_LENGTH: PLAIN_LENGTH;
	}

	/**
	 * process a block of data from in.
	 */
	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		if (this.key == null) {
			throw new IllegalStateException("SM2 engine not initialised");
		}

		// A new software device is created on each call, so the engine keeps no device state
		// between blocks.
		SM2Soft device = new SM2Soft();
		byte[] out = null;
		byte[] dataInput = new byte[inLen];
		System.arraycopy(in, inOff, dataInput, 0, inLen);

		if (this.key instanceof SM2PrivateKeyParameters) {
			int keyIndex = this.key.getKeyIndex();
			if (keyIndex != 0) {
				throw new RuntimeCryptoException("Unsupport internal operation");
			}
			// The input must be a DER SM2CipherStructure, and it is rebuilt into the raw form of
			// 96 + |C| bytes, for example 112 bytes when C is 16 bytes.
			SM2CipherStructure structure = SM2CipherStructure
					.getInstance(dataInput);

			// raw layout: X(32) | Y(32) | C | M(32)
			byte[] cipherData = new byte[3 * 32 + structure.getC().length];
			// Both coordinates become 32-byte unsigned arrays so that the fixed 32-byte offsets
			// below line up.
			byte[] x = BigIntegerUitl.asUnsigned32ByteArray(structure.getX());
			byte[] y = BigIntegerUitl.asUnsigned32ByteArray(structure.getY());
			byte[] m = structure.getM();
			byte[] c = structure.getC();

			System.arraycopy(x, 0, cipherData, 0, 32);
			System.arraycopy(y, 0, cipherData, 32, 32);
			System.arraycopy(c, 0, cipherData, 64, c.length);
			System.arraycopy(m, 0, cipherData, 64 + c.length,
					32);

			SM2PrivateKeyParameters tpKey = (SM2PrivateKeyParameters) this.key;
			byte[] d = BigIntegerUitl.asUnsigned32ByteArray(tpKey.getD());

			try {
				out = device.decrypt(d, cipherData);
			} catch (Exception e) {
				throw new RuntimeCryptoException(e);
			}
		} else {
			SM2KeyParameters tpKey = this.key;
			byte[] x = BigIntegerUitl.asUnsigned32ByteArray(tpKey.getX());
			byte[] y = BigIntegerUitl.asUnsigned32ByteArray(tpKey.getY());

			// Builds the public key in the raw 64-byte X|Y form that SM2Soft's encrypt takes.
			byte[] bPubKey = new byte[64];
			System.arraycopy(x, 0, bPubKey, 0, 32);
			System.arraycopy(y, 0, bPubKey, 32, 32);

			byte[] cipherData = null;
			try {
				cipherData = device.encrypt(bPubKey, dataInput);
			} catch (Exception e) {
				throw new RuntimeCryptoException("SM2 encrypt error ", e);
			}

			// The raw result is split using the same X|Y|C|M layout, with C taking length - 96
			// bytes. A 112-byte result, for example, gives a 16-byte C, and M comes from the last
			// 32 bytes.
			int length = cipherData.length;
			byte[] X = new byte[32];
			byte[] Y = new byte[32];
			byte[] M = new byte[32];
			byte[] C = new byte[length - 96];

			System.arraycopy(cipherData, 0, X, 0, 32);
			System.arraycopy(cipherData, 32, Y, 0, 32);
			System.arraycopy(cipherData, 64, C, 0, C.length);
			System.arraycopy(cipherData, 64 + C.length, M, 0, M.length);

			// Signum 1 keeps X and Y non-negative before DER encoding, even when their top bit is
			// set.
			SM2CipherStructure cipherSt = new SM2CipherStructure(new BigInteger(
					1, X), new BigInteger(1, Y), C, M);
			try {
				out = cipherSt.getEncoded("DER");
			} catch (IOException e) {
				throw new RuntimeCryptoException("Construct SM2 cipher error",
						e);
			}
		}
		return out;
	}
}
