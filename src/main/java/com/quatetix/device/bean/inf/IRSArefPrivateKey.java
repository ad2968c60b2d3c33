/*
 * A private RSA key that gives its byte encoding and a size.
 */
package com.quatetix.device.bean.inf;

public interface IRSArefPrivateKey {
	byte[] encode();

	int size();
}
