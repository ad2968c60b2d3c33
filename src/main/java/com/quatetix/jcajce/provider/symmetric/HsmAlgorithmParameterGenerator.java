/*
 * Draws 16 random bytes, from the SecureRandom given to engineInit or else a new one. It wraps
 * them as an IvParameterSpec in the AlgorithmParameters that the provider named by
 * SwxaProvider.PROVIDER_NAME registers for the subclass's algorithm name.
 */
package com.quatetix.jcajce.provider.symmetric;

import com.quatetix.jce.provider.SwxaProvider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Generates a random 16-byte IV for SM1, SM4 and SSF33.
 */
public class HsmAlgorithmParameterGenerator extends AlgorithmParameterGeneratorSpi {
	private final String algName;
	/**
	 * Stays null until engineInit(int, SecureRandom) runs.
	 */
	private SecureRandom random;

	protected HsmAlgorithmParameterGenerator(String algName) {
		this.algName = algName;
	}

	@Override
	protected void engineInit(int size, SecureRandom random) {
		// The size argument is ignored, because the IV is always 16 bytes.
		this.random = random;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("No supported AlgorithmParameterSpec for " + algName
				+ " parameter generation.");
	}

	@Override
	protected AlgorithmParameters engineGenerateParameters() {
		byte[] iv = new byte[16];
		(random == null ? new SecureRandom() : random).nextBytes(iv);
		try {
			// Fetching by provider name needs SwxaProvider registered; without it,
			// NoSuchProviderException is thrown and then wrapped below.
			AlgorithmParameters params = AlgorithmParameters.getInstance(algName, SwxaProvider.PROVIDER_NAME);
			params.init(new IvParameterSpec(iv));
			return params;
		} catch (Exception e) {
			// Checked failures leave as an unchecked RuntimeException, because
			// engineGenerateParameters declares no checked exceptions.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static class SM1 extends HsmAlgorithmParameterGenerator {
		public SM1() {
			super("SM1");
		}
	}

	public static class SM4 extends HsmAlgorithmParameterGenerator {
		public SM4() {
			super("SM4");
		}
	}

	public static class SSF33 extends HsmAlgorithmParameterGenerator {
		public SSF33() {
			super("SSF33");
		}
	}
}
