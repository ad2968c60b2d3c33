/*
 * Builds the login request: the parameters are the password length as a 4-byte integer followed by
 * the password bytes.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * Login request: pwdLen | password.
 */
public class ReqLogin extends Request {

	public ReqLogin() {
		super(0x00010001);
	}

	public void setConnectPwd(byte[] pwd) {
		byte[] params = new byte[4 + pwd.length];
		System.arraycopy(Bytes.int2bytes(pwd.length), 0, params, 0, 4);
		System.arraycopy(pwd, 0, params, 4, pwd.length);
		setParams(params);
	}
}
