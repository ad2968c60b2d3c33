/*
 * Converts SM2 ciphertext between the ASN.1 SM2CipherStructure and the SM2refCipher layout, with
 * one static method for each direction.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;

/**
 * Converts SM2 ciphertext between its ASN.1 form and the device layout.
 */
public class SM2StructureUtil {

	public static SM2refCipher convert(SM2CipherStructure cipher) {
		return new SM2refCipher(BigIntegerUitl.asUnsigned32ByteArray(cipher.getX()),
				BigIntegerUitl.asUnsigned32ByteArray(cipher.getY()), cipher.getC(), cipher.getM());
	}

	public static SM2CipherStructure convert(SM2refCipher cipher) {
		// Signum 1 reads the device's coordinate bytes as unsigned, so a first byte of 0x80 or
		// more still gives a positive coordinate.
		return new SM2CipherStructure(new BigInteger(1, cipher.getX()), new BigInteger(1, cipher.getY()), cipher.getC(),
				cipher.getM());
	}
}
