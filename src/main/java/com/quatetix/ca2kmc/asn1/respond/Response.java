/*
 * Holds one decoded KMC answer as plain values set once by the constructor: response type, user
 * certificate serial number, public and private key bytes, and an error number with its text.
 * Nothing is validated or copied, so callers share the arrays they pass in and get back.
 */
package com.quatetix.ca2kmc.asn1.respond;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;

/**
 * The first answer of a KMRespond: respondType 0 apply, 1 restore, 2 revoke, 3 error.
 */
public class Response {

	private int respondType;
	private BigInteger userCertNo;
	private byte[] pubKey;
	private byte[] priKey;
	private int errNo;
	private String errDesc;

	public Response(int respondType, BigInteger userCertNo, byte[] pubKey, byte[] priKey, int errNo, String errDesc) {
		this.respondType = respondType;
		this.userCertNo = userCertNo;
		this.pubKey = pubKey;
		this.priKey = priKey;
		this.errNo = errNo;
		this.errDesc = errDesc;
	}

	public int getRespondType() {
		return respondType;
	}

	public BigInteger getUserCertNo() {
		return userCertNo;
	}

	public byte[] getPubKey() {
		return pubKey;
	}

	public byte[] getPriKey() {
		return priKey;
	}

	public int getErrNo() {
		return errNo;
	}

	public String getErrDesc() {
		return errDesc;
	}

	@Override
	public String toString() {
		// Key arrays are printed as hex only when present; a null array prints as null rather than
		// throwing.
		return "Response[respondType=" + respondType + ", userCertNo=" + userCertNo + ", pubKey="
				+ (pubKey == null ? null : Hex.toHexString(pubKey)) + ", priKey="
				+ (priKey == null ? null : Hex.toHexString(priKey)) + ", errNo=" + errNo + ", errDesc=" + errDesc + "]";
	}
}
