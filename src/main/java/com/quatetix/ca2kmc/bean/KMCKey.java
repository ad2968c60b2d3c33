/*
 * Holds the outcome of one KMC key operation for the caller: the task number stamped on by CA2KMC
 * after parsing, plus the certificate number and Base64 key strings that CA2KMC.parseKMCKey copies
 * from the response.
 */
package com.quatetix.ca2kmc.bean;

import org.bouncycastle.asn1.ASN1Integer;

import java.math.BigInteger;

public class KMCKey {

	private ASN1Integer taskNo;
	
	private BigInteger userCertNo;
	
	/**
	 * Base64 of the DER public key from an apply or restore answer; it stays null after a revoke.
	 */
	private String cPubKey;
	
	/**
	 * Base64 of the DER SignedAndEnvelopedData holding the private key; it stays null after a
	 * revoke.
	 */
	private String cPriKey;

	public ASN1Integer getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(ASN1Integer taskNo) {
		this.taskNo = taskNo;
	}

	public BigInteger getUserCertNo() {
		return userCertNo;
	}

	public void setUserCertNo(BigInteger userCertNo) {
		this.userCertNo = userCertNo;
	}

	public String getcPubKey() {
		return cPubKey;
	}

	public void setcPubKey(String cPubKey) {
		this.cPubKey = cPubKey;
	}

	public String getcPriKey() {
		return cPriKey;
	}

	public void setcPriKey(String cPriKey) {
		this.cPriKey = cPriKey;
	}

	@Override
	public String toString() {
		// The multi-line form is what CA2KMC writes to its debug log; a field that was never set
		// prints as "null".
		return "KMCKey:\n\t"
				+ "taskNo:" + taskNo 
				+ "\n\tuserCertNo:"	+ userCertNo
				+ "\n\tcPubKey:" + cPubKey 
				+ "\n\tcPriKey:" + cPriKey;
	}
	
}
