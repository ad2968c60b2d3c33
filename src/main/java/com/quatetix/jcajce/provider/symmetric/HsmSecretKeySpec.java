package com.quatetix.jcajce.provider.symmetric;

import com.quatetix.util.Bytes;

import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key given by its bytes (key index 0), or a key held in the device at an index. The
 * encoding of a device key is its index.
 */
public class HsmSecretKeySpec extends SecretKeySpec {
	private static final long serialVersionUID = 1L;

	private final int keyIndex;

	public HsmSecretKeySpec(byte[] key, String algorithm) {
		super(key, algorithm);
		this.keyIndex = 0;
	}

	public HsmSecretKeySpec(int keyIndex, String algorithm) {
		super(Bytes.int2bytes(keyIndex), algorithm);
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}
}
