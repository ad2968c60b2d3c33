/*
 * Implements SM2 as a JCE cipher. engineInit converts the key to engine parameters and chooses a
 * software or HSM engine. The update calls only collect bytes into a shared buffer, and doFinal
 * passes the whole buffer to the engine in one processBlock call. The only mode accepted is NONE
 * or ECB, and the only padding is NoPadding. A call to init must come before doFinal, since engine
 * is null until then.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import com.quatetix.crypto.engines.SM2Engine;
import com.quatetix.crypto.engines.SM2HsmEngine;
import com.quatetix.jce.provider.SwxaProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * SM2 encryption: a public key encrypts, a private key decrypts. The input is collected and handed
 * whole to the engine at doFinal; the ciphertext is the DER SM2CipherStructure.
 */
public class CipherSpi extends javax.crypto.CipherSpi {
	/** the point, the hash and the DER header around the text */
	private static final int OVERHEAD = 160;

	/**
	 * Collects all input between init and doFinal; the cipher produces no output before doFinal.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private SM2Engine engine;
	/**
	 * Set by init; on its own it decides whether getOutputSize adds the encryption overhead.
	 */
	private boolean forEncryption;

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase("NONE") && !mode.equalsIgnoreCase("ECB")) {
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("NoPadding")) {
			throw new NoSuchPaddingException("padding not available with SM2");
		}
	}

	@Override
	protected int engineGetBlockSize() {
		// Zero because SM2 here is not a block cipher.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// For example, with 32 bytes already buffered and 16 more to come, encryption reports 32 +
		// 16 + 160 = 208, and decryption reports 48 as an upper bound.
		return buffer.size() + inputLen + (forEncryption ? OVERHEAD : 0);
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		CipherParameters param;
		boolean isPrivate;
		// The provider's own key classes are tested before the generic interfaces.
		// JCESM2PrivateKey is itself an ECPrivateKey, so testing the interfaces first would route
		// it through the generic conversion.
		if (key instanceof JCESM2PublicKey) {
			param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) key);
			isPrivate = false;
		} else if (key instanceof ECPublicKey) {
			param = SM2Util.generateECPublicKeyParameter((ECPublicKey) key);
			isPrivate = false;
		} else if (key instanceof JCESM2PrivateKey) {
			param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) key);
			isPrivate = true;
		} else if (key instanceof ECPrivateKey) {
			param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey) key);
			isPrivate = true;
		} else {
			throw new InvalidKeyException("unknown key type passed to SM2");
		}
		// Wrap counts as encryption, and decrypt or unwrap counts as decryption.
		forEncryption = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
		// Encryption needs a public key and decryption a private one; any other pairing is
		// rejected here, before any engine is made.
		if (forEncryption == isPrivate) {
			throw new InvalidKeyException(isPrivate ? "SM2 encrypts with a public key" : "SM2 decrypts with a private key");
		}
		// SwxaProvider.isHsm decides from the key kind, the service and the algorithm whether the
		// device engine does the work.
		engine = SwxaProvider.isHsm(isPrivate, "Cipher", "SM2") ? new SM2HsmEngine() : new SM2Engine();
		// The random source is wrapped only when one is given, so the engine sees the plain key
		// parameters otherwise.
		engine.init(forEncryption, random == null ? param : new ParametersWithRandom(param, random));
		// Drops any input left over from a previous operation on this instance.
		buffer.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) {
			throw new InvalidAlgorithmParameterException("SM2 takes no parameters");
		}
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The AlgorithmParameters argument is not examined; it is passed on as a null spec, so it
		// never triggers the parameter rejection.
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Only buffers the input; returning null means no output is available yet.
		buffer.write(input, inputOffset, inputLen);
		return null;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		// A null input means nothing more to add; the buffered bytes alone are processed.
		if (input != null) {
			buffer.write(input, inputOffset, inputLen);
		}
		byte[] data = buffer.toByteArray();
		// The buffer is cleared before processBlock, so it is empty for the next operation even if
		// the engine throws.
		buffer.reset();
		return engine.processBlock(data, 0, data.length);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		// The size check runs after the engine has already consumed the buffered input, so a short
		// output buffer loses this result.
		if (output.length - outputOffset < out.length) {
			throw new ShortBufferException("output buffer too short");
		}
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}

	/**
	 * A concrete subclass with a public no-argument constructor, the form a provider instantiates
	 * by class name.
	 */
	public static class SM2 extends CipherSpi {
		public SM2() {
		}
	}
}
