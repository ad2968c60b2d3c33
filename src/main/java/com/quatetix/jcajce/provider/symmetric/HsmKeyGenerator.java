/*
 * Makes SecretKeySpec keys whose bytes are keySize/8 random bytes from the device. Each subclass
 * sets a default size, which engineInit(int) may replace. Mappings registers each subclass as a
 * device-routed KeyGenerator, with three names for DESede.
 */
package com.quatetix.jcajce.provider.symmetric;

import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.device.SDSFactory;
import com.quatetix.jcajce.provider.config.ConfigurableProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric keys whose bytes come from the device's random.
 */
public class HsmKeyGenerator extends KeyGeneratorSpi {
	private final String algName;
	/**
	 * Size in bits, including DES parity bits; engineGenerateKey divides it by 8.
	 */
	private int keySize;

	protected HsmKeyGenerator(String algName, int defaultKeySize) {
		this.algName = algName;
		this.keySize = defaultKeySize;
	}

	/**
	 * The random source is not used, since the key bytes come from the device.
	 */
	@Override
	protected void engineInit(SecureRandom random) {
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("Not Implemented");
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random) {
		// Sizes such as 0, -8 or 100 are rejected. After that, DESede 168 becomes 168/7*8 = 192
		// bits (24 bytes), 112 becomes 128 and DES 56 becomes 64. A size of 192 fails keySize % 56
		// and stays 192, and AES 256 stays 256 because only names starting with DES are adjusted.
		if (keySize <= 0 || keySize % 8 != 0) {
			throw new InvalidParameterException("key size must be a positive multiple of 8: " + keySize);
		}
		// the JCE sizes of DES keys leave out the parity bits: 56, 112 and 168 mean 8, 16 and 24 bytes
		this.keySize = algName.startsWith("DES") && keySize % 56 == 0 && keySize <= 168 ? keySize / 7 * 8 : keySize;
	}

	@Override
	protected SecretKey engineGenerateKey() {
		try {
			// keySize/8 bytes, 16 for the 128-bit default, are requested from the device random on
			// every call.
			return new SecretKeySpec(SDSFactory.getInstance().generateRandom(keySize / 8), algName);
		} catch (Exception e) {
			// Any device failure, checked or not, is rethrown as RuntimeCryptoException naming the
			// algorithm.
			throw new RuntimeCryptoException("Generate " + algName + " key error", e);
		}
	}

	public static class AES extends HsmKeyGenerator {
		public AES() {
			super("AES", 128);
		}
	}

	public static class SM1 extends HsmKeyGenerator {
		public SM1() {
			super("SM1", 128);
		}
	}

	public static class SM4 extends HsmKeyGenerator {
		public SM4() {
			super("SM4", 128);
		}
	}

	public static class SSF33 extends HsmKeyGenerator {
		public SSF33() {
			super("SSF33", 128);
		}
	}

	public static class DES extends HsmKeyGenerator {
		public DES() {
			super("DES", 64);
		}
	}

	public static class DESede extends HsmKeyGenerator {
		public DESede() {
			super("DESede", 192);
		}
	}

	public static class Mappings extends SymmetricAlgorithmProvider {
		/**
		 * Binary class name: '$' plus a nested class name forms the class name the provider loads.
		 */
		private static final String PREFIX = HsmKeyGenerator.class.getName();

		public Mappings() {
		}

		@Override
		public void configure(ConfigurableProvider provider) {
			provider.addAlgorithmHsm("KeyGenerator.AES", PREFIX + "$AES");
			provider.addAlgorithmHsm("KeyGenerator.SM1", PREFIX + "$SM1");
			provider.addAlgorithmHsm("KeyGenerator.SM4", PREFIX + "$SM4");
			provider.addAlgorithmHsm("KeyGenerator.SSF33", PREFIX + "$SSF33");
			provider.addAlgorithmHsm("KeyGenerator.DES", PREFIX + "$DES");
			// 3DES, DES3 and DESEDE all map to the same DESede generator with its 192-bit default.
			provider.addAlgorithmHsm("KeyGenerator.3DES", PREFIX + "$DESede");
			provider.addAlgorithmHsm("KeyGenerator.DES3", PREFIX + "$DESede");
			provider.addAlgorithmHsm("KeyGenerator.DESEDE", PREFIX + "$DESede");
		}
	}
}
