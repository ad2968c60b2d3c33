/*
 * Integer status codes a device reply can carry: zero means success, and each failure code shares
 * the 0x01000000 base with its own low part.
 */
package com.quatetix.device.bean;

/**
 * Device error codes (GM/T 0018).
 */
public class SwError {
	public static final int SDR_OK = 0;
	public static final int SDR_UNKNOWERR = 0x01000001;
	public static final int SDR_NOTSUPPORT = 0x01000002;
	public static final int SDR_PARDENY = 0x01000007;
	public static final int SDR_KEYNOTEXIST = 0x01000008;
	public static final int SDR_ALGNOTSUPPORT = 0x01000009;
	public static final int SDR_VERIFYERR = 0x0100000E;
	public static final int SDR_SYMOPERR = 0x0100000F;
}
