/*
 * Translates between the algorithm forms used across the code, always by way of
 * AlgorithmConstants. It turns a public key's Java type into a key algorithm name, a signature or
 * symmetric OID into its name, and a free-form cipher or digest name into a dotted OID string.
 * Each lookup is a fixed if/else chain tested in order, and each returns null when nothing matches
 * rather than throwing. The two private collections group the supported signature names by key
 * type and are filled in static initialisers.
 */
package com.quatetix.ca2kmc.utils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PublicKey;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>
 * Description : 密码算法工具
 * </p>
 */
public abstract class AlgorithmTools {
	public static final String KEYSPEC_UNKNOWN = "unknown";

	/**
	 * Holds the RSA signature names in insertion order SHA1, SHA384, SHA256, SHA512; MD5WithRSA is
	 * not included.
	 */
	private static final Collection<String> SIG_ALGS_RSA;
	static {
		SIG_ALGS_RSA = new LinkedList<String>();
		// sign
		SIG_ALGS_RSA.add(AlgorithmConstants.SIGALG_SHA1_WITH_RSA);
		SIG_ALGS_RSA.add(AlgorithmConstants.SIGALG_SHA384_WITH_RSA);
		SIG_ALGS_RSA.add(AlgorithmConstants.SIGALG_SHA256_WITH_RSA);
		SIG_ALGS_RSA.add(AlgorithmConstants.SIGALG_SHA512_WITH_RSA);
	}

	private static final Collection<String> SIG_ALGS_SM2;
	static {
		SIG_ALGS_SM2 = new LinkedList<String>();
		// sign
		SIG_ALGS_SM2.add(AlgorithmConstants.SIGALG_SM3_WITH_SM2);
	}

	/**
	 * Returns "RSA" for any RSAPublicKey, "SM2" for a JCESM2PublicKey, and null for any other key
	 * type. A null key also yields null, because instanceof is false for null.
	 */
	public static String getKeyAlgorithm(PublicKey publickey) {
		// determine the key algorithm from the public key's type
		String keyAlg = null;
		if (publickey instanceof RSAPublicKey) {
			keyAlg = AlgorithmConstants.KEYALGORITHM_RSA;
		} else if (publickey instanceof JCESM2PublicKey) {
			keyAlg = AlgorithmConstants.KEYALGORITHM_SM2;
		}
		return keyAlg;
	}

	/**
	 * Maps a signature OID to its name, for example sha256WithRSAEncryption to "SHA256WithRSA".
	 * MD5 with RSA is recognised here even though AVAILABLE_SIGALGS leaves it out. An unknown OID
	 * returns null, and a null OID throws NullPointerException from equals.
	 */
	public static String getAlgorithmNameFromOID(ASN1ObjectIdentifier sigAlgOid) {
		if (sigAlgOid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)){
			return AlgorithmConstants.SIGALG_MD5_WITH_RSA;
		} else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
			return AlgorithmConstants.SIGALG_SHA1_WITH_RSA;
		} else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			return AlgorithmConstants.SIGALG_SHA256_WITH_RSA;
		} else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)) {
			return AlgorithmConstants.SIGALG_SHA384_WITH_RSA;
		}  else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
			return AlgorithmConstants.SIGALG_SHA512_WITH_RSA;
		} else if (sigAlgOid.equals(GBObjectIdentifiers.sm3WithSM2Sign)) {
			return AlgorithmConstants.SIGALG_SM3_WITH_SM2;
		} else {
			return null;
		}
	}

	/**
	 * Matches a case-insensitive substring, tested in the order SM1, SM4, AES. So "sm4/ecb" gives
	 * the SM4 OID, and any name containing "AES" gives the AES-128 ECB OID whatever key size it
	 * names. encAlg must not be null.
	 */
	public static String getEncryptOID(String encAlg) {
		if (encAlg.toUpperCase().indexOf("SM1") > -1) {
			return AlgorithmConstants.ENCALG_SM1_ECB_OID;
		} else if (encAlg.toUpperCase().indexOf("SM4") > -1) {
			return AlgorithmConstants.ENCALG_SM4_ECB_OID;
		} else if (encAlg.toUpperCase().indexOf("AES") > -1) {
			return AlgorithmConstants.ENCALG_AES_ECB_OID;
		} else {
			return null;
		}
	}

	/**
	 * Reverses getEncryptOID for its three OIDs only; any other OID, including other AES variants,
	 * returns null.
	 */
	public static String getSymKeyAlgorithm(ASN1ObjectIdentifier oid) {
		String keyAlg = null;
		if (oid.equals(GBObjectIdentifiers.sm1)){
			keyAlg = AlgorithmConstants.KEYALGORITHM_SM1;
		} else if(oid.equals(GBObjectIdentifiers.sm4)) {
			keyAlg = AlgorithmConstants.KEYALGORITHM_SM4;
		} else if (oid.equals(NISTObjectIdentifiers.id_aes128_ECB)) {
			keyAlg =AlgorithmConstants.KEYALGORITHM_AES;
		}
		return keyAlg;
	}

	/**
	 * Substring tests run SHA1 first, then SHA224 through SHA512, then MD5 and SM3, so a full
	 * signature name also works. For example, "SHA256WithRSA" fails the SHA1 test and returns the
	 * SHA-256 OID, while "SM3WithSM2" falls through to SM3.
	 */
	public static String getDigestOID(String digest) {
		if (digest.toUpperCase().indexOf("SHA1") > -1) {
			return AlgorithmConstants.DIGEST_SHA1;
		} else if (digest.toUpperCase().indexOf("SHA224") > -1) {
			return AlgorithmConstants.DIGEST_SHA224;
		} else if (digest.toUpperCase().indexOf("SHA256") > -1) {
			return AlgorithmConstants.DIGEST_SHA256;
		} else if (digest.toUpperCase().indexOf("SHA384") > -1) {
			return AlgorithmConstants.DIGEST_SHA384;
		} else if (digest.toUpperCase().indexOf("SHA512") > -1) {
			return AlgorithmConstants.DIGEST_SHA512;
		} else if (digest.toUpperCase().indexOf("MD5") > -1) {
			return AlgorithmConstants.DIGEST_MD5;
		} else if (digest.toUpperCase().indexOf("SM3") > -1) {
			return AlgorithmConstants.DIGEST_SM3;
		} else {
			return null;
		}
	}
}
