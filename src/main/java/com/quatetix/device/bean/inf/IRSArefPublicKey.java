/*
 * A public RSA key that gives its byte encoding and a size.
 */
package com.quatetix.device.bean.inf;

public interface IRSArefPublicKey {
	byte[] encode();

	int size();
}
