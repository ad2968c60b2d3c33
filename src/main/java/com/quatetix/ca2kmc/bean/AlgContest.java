/*
 * Holds algorithm name strings for symmetric ciphers and hash functions as public static fields.
 */
package com.quatetix.ca2kmc.bean;

public class AlgContest {
	
	
	public static String	ALG_SYM_SM1	= "SM1";
	public static String	ALG_SYM_SM4	= "SM4";
	public static String	ALG_SYM_AES = "AES";
	
	/**
	 * Hash names are written without a hyphen, e.g. SHA256 rather than SHA-256.
	 */
	public static String	ALG_HASH_SHA1	= "SHA1";
	public static String	ALG_HASH_SHA224	= "SHA224";
	public static String	ALG_HASH_SHA256	= "SHA256";
	public static String	ALG_HASH_SHA384	= "SHA384";
	public static String	ALG_HASH_SHA512	= "SHA512";
	public static String	ALG_HASH_MD5	= "MD5";
	public static String	ALG_HASH_SM3	= "SM3";
}
