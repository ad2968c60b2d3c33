package com.quatetix.device.bean;

import java.util.logging.Logger;

public class GlobalData {

	public static Logger logger = Logger.getLogger("com.quatetix.device");

	public static final int MAX_BUFFER_SIZE = 8192;

	/** key type field of a symmetric request: key in the request, or a device key (KEK) */
	public static final int KEY_TYPE_EXTERNAL_KEY = 0;
	public static final int KEY_TYPE_KEK = 1;

	/** asymmetric algorithm codes (GM/T 0006) */
	public static final int SGD_RSA = 0x00010000;
	public static final int SGD_SM2_1 = 0x00020200;
	public static final int SGD_SM2_3 = 0x00020800;

	/** usage of a device key pair */
	public static final int KEY_USAGE_SIGN = 1;
	public static final int KEY_USAGE_ENC = 2;
}
