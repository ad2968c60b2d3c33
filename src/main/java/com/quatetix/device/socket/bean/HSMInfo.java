package com.quatetix.device.socket.bean;

/**
 * Address and connect password of one HSM, from a [HSMn] section of swsds.ini.
 */
public class HSMInfo {
	private String ip;
	private int port;
	private String passwd;

	public HSMInfo(String ip, int port, String passwd) {
		this.ip = ip;
		this.port = port;
		this.passwd = passwd;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return passwd;
	}
}
