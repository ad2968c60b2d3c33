package com.quatetix.crypto.engines;

import org.bouncycastle.crypto.engines.NullEngine;

/**
 * The placeholder block cipher that HsmBlockCipher hands its superclass: the device does the work.
 */
public class HsmNoneEngine extends NullEngine {
	public HsmNoneEngine() {
		super(16);
	}
}
