package com.quatetix.jcajce.provider.symmetric;

import org.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters;

public class HsmAlgorithmParameters {

	/**
	 * The IV of SM1, SM4 and SSF33.
	 */
	public static class IVAlgorithmParameters extends IvAlgorithmParameters {
	}
}
