/*
 * Collects the algorithm identifiers that the rest of the code passes around. Digest and
 * symmetric-cipher OIDs are dotted strings taken from the Bouncy Castle and GB identifier tables,
 * and signature and key algorithms are plain names. It also holds the list of supported signature
 * algorithms and a default selector. Every member is a static constant, so the class holds no
 * state and is only read.
 */
package com.quatetix.ca2kmc.utils;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * <p>
 * Description : 密码算法常量
 * </p>
 */
public final class AlgorithmConstants {
	/**
	 * Private, so the class cannot be instantiated and only its static fields are used.
	 */
	private AlgorithmConstants() {
	}

	/**
	 * getId() yields the dotted-decimal form of each OID, so these digest constants are strings
	 * rather than ASN1ObjectIdentifier objects.
	 */
	public static final String DIGEST_SHA1 = OIWObjectIdentifiers.idSHA1.getId();
	public static final String DIGEST_SHA224 = NISTObjectIdentifiers.id_sha224.getId();
	public static final String DIGEST_SHA256 = NISTObjectIdentifiers.id_sha256.getId();
	public static final String DIGEST_SHA384 = NISTObjectIdentifiers.id_sha384.getId();
	public static final String DIGEST_SHA512 = NISTObjectIdentifiers.id_sha512.getId();
	public static final String DIGEST_MD5 = PKCSObjectIdentifiers.md5.getId();
	public static final String DIGEST_SM3 = GBObjectIdentifiers.sm3.getId();

	// 签名算法
	public static final String SIGALG_MD5_WITH_RSA = "MD5WithRSA";
	/**
	 * SHA1WithRSA heads AVAILABLE_SIGALGS and also starts the semicolon-joined default selector,
	 * which reads "SHA1WithRSA;SM3WithSM2".
	 */
	public static final String SIGALG_SHA1_WITH_RSA = "SHA1WithRSA";
	public static final String SIGALG_SHA1_WITH_RSA_OID = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
	public static final String SIGALG_SHA256_WITH_RSA = "SHA256WithRSA";
	public static final String SIGALG_SHA384_WITH_RSA = "SHA384WithRSA";
	public static final String SIGALG_SHA512_WITH_RSA = "SHA512WithRSA";
	public static final String SIGALG_SM3_WITH_SM2 = "SM3WithSM2";
	public static final String SIGALG_SM3_WITH_SM2_OID = GBObjectIdentifiers.sm3WithSM2Sign.getId();
	// 对称加解密算法OID
	public static final String ENCALG_SM4_ECB_OID = GBObjectIdentifiers.sm4.getId();
	public static final String ENCALG_SM1_ECB_OID = GBObjectIdentifiers.sm1.getId();
	/**
	 * AES has an OID only for the 128-bit key in ECB mode, and AlgorithmTools.getEncryptOID maps
	 * every name containing "AES" to it.
	 */
	public static final String ENCALG_AES_ECB_OID = NISTObjectIdentifiers.id_aes128_ECB.getId();

	// 当前支持的签名算法
	public static final String[] AVAILABLE_SIGALGS = new String[] {
			SIGALG_SHA1_WITH_RSA,
			SIGALG_SHA256_WITH_RSA, SIGALG_SHA384_WITH_RSA, SIGALG_SHA512_WITH_RSA,
			SIGALG_SM3_WITH_SM2 };

	// 签名算法默认选项
	public static final String SIGALG_SELETOR = SIGALG_SHA1_WITH_RSA + ";" + SIGALG_SM3_WITH_SM2;

	// 密钥算法
	public static final String KEYALGORITHM_RSA = "RSA";
	/**
	 * Only RSA and SM2 pair a key algorithm name with an OID; SM1, SM4, AES and 3DES have plain
	 * names alone.
	 */
	public static final String KEYALGORITHM_RSA_OID = PKCSObjectIdentifiers.rsaEncryption.getId();
	public static final String KEYALGORITHM_SM2 = "SM2";
	public static final String KEYALGORITHM_SM2_OID = GBObjectIdentifiers.sm2.getId();
	public static final String KEYALGORITHM_SM1 = "SM1";
	public static final String KEYALGORITHM_SM4 = "SM4";
	public static final String KEYALGORITHM_AES = "AES";
	public static final String KEYALGORITHM_3DES = "3DES";

}
