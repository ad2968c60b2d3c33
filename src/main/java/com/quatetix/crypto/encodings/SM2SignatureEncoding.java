/*
 * Wraps an SM2 signer so that signing and verification always act on a fixed 32-byte block. At
 * init time it chooses between a software signer and a hardware-backed one. init must run first,
 * because it creates the engine that every other method delegates to.
 */
package com.quatetix.crypto.encodings;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.signers.SM2HsmSigner;
import com.quatetix.crypto.signers.SM2Signer;
import com.quatetix.jce.provider.SwxaProvider;

public class SM2SignatureEncoding {

	private SM2Signer engine;

	public static final int MAX_BLOCK_LENGTH = 32;

	private SM2KeyParameters key;

	/**
	 * 初始化签名或验签
	 * 
	 */
	public void init(boolean forSigning, CipherParameters param) {
		// 根据配置选择软件签名或硬件签名实现
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;

			this.key = (SM2KeyParameters) rParam.getParameters();
		} else {
			this.key = (SM2KeyParameters) param;
		}

		// SM2Signer is the default; it is replaced by SM2HsmSigner when SwxaProvider.isHsm, given
		// whether the key is private, routes the Signature/SM2 operation to hardware.
		engine = new SM2Signer();
		if (SwxaProvider.isHsm(key.isPrivate(), "Signature", "SM2")) {
			engine = new SM2HsmSigner();
		}

		// The original param is passed on rather than the unwrapped key, so any SecureRandom it
		// carries reaches the signer.
		engine.init(forSigning, param);
	}

	/**
	 * 获取输入数据块的块大小
	 * 
	 * @return 输入块长度
	 */
	public int getInputBlockSize() {
		return this.engine.getInputBlockSize();
	}

	/**
	 * return the output block size of the underlying signer.
	 */
	public int getOutputBlockSize() {
		return this.engine.getOutputBlockSize();
	}

	/**
	 * sign at most the first MAX_BLOCK_LENGTH bytes of in, zero padded.
	 */
	public byte[] sign(byte[] in, int inOff, int inLen)
			throws InvalidCipherTextException {

		byte[] block = new byte[MAX_BLOCK_LENGTH];

		// The input is truncated or zero-padded to 32 bytes: 20 input bytes leave 12 trailing
		// zeros, and 40 bytes lose their last 8.
		if (inLen > MAX_BLOCK_LENGTH) {
			System.arraycopy(in, inOff, block, 0, MAX_BLOCK_LENGTH);
		} else {
			System.arraycopy(in, inOff, block, 0, inLen);
		}

		return engine.sign(block, 0, block.length);
	}

	public boolean verify(byte[] sigBytes, int sigOff, int sigLen, byte[] in,
			int inOff, int inLen) {

		byte[] block = new byte[MAX_BLOCK_LENGTH];

		// Pads the input exactly as sign does, so the verifier checks the same block that was
		// signed.
		if (inLen > MAX_BLOCK_LENGTH) {
			System.arraycopy(in, inOff, block, 0, MAX_BLOCK_LENGTH);
		} else {
			System.arraycopy(in, inOff, block, 0, inLen);
		}

		if (sigLen > engine.getInputBlockSize()) {
			throw new IllegalArgumentException("input data too large");
		}

		return engine.verify(block,0,block.length,sigBytes, sigOff, sigLen);
	}

}
