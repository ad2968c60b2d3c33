/*
 * Loads the signing and encryption key pairs that CA2KMC.sslSend passes to SwxaSSL.init. The
 * constructor reads a properties file in which SignCert, SignPriKey, EncCert and EncPriKey name
 * files that are read whole through FileUtil.readFile. SignPriKeyPwd and EncPriKeyPwd hold the
 * passwords themselves. A new instance is built for every send, so each request rereads the config
 * and all four key files.
 */
package com.quatetix.ca2kmc.bean;

import com.quatetix.ca2kmc.exceptions.SSLException;
import com.quatetix.ca2kmc.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SSLCertInfo {
	// ssl密钥证书配置信息
	byte[] signCert_SSL;
	byte[] signPriKey_SSL;
	byte[] signPriKeyPwd_SSL;
	byte[] encCert_SSL;
	byte[] encPriKey_SSL;
	byte[] encPriKeyPwd_SSL;
	
	public SSLCertInfo(String cfgPath) throws SSLException  {
		Properties prop = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(cfgPath))) {
			prop.load(in);
			signCert_SSL = FileUtil.readFile(prop.getProperty("SignCert"));
			signPriKey_SSL=FileUtil.readFile(prop.getProperty("SignPriKey"));
			// The password is the property text, not a path; getBytes uses the platform default
			// charset, so the bytes of a non-ASCII password depend on the JVM setting.
			signPriKeyPwd_SSL=prop.getProperty("SignPriKeyPwd").getBytes();
			encCert_SSL=FileUtil.readFile(prop.getProperty("EncCert"));
			encPriKey_SSL=FileUtil.readFile(prop.getProperty("EncPriKey"));
			encPriKeyPwd_SSL=prop.getProperty("EncPriKeyPwd").getBytes();
		}catch(Exception e) {
			throw new SSLException("Read SSL certs error.");
		}
	}

	public byte[] getSignCert_SSL() {
		return signCert_SSL;
	}

	public void setSignCert_SSL(byte[] signCert_SSL) {
		this.signCert_SSL = signCert_SSL;
	}

	public byte[] getSignPriKey_SSL() {
		return signPriKey_SSL;
	}

	public void setSignPriKey_SSL(byte[] signPriKey_SSL) {
		this.signPriKey_SSL = signPriKey_SSL;
	}

	public byte[] getSignPriKeyPwd_SSL() {
		return signPriKeyPwd_SSL;
	}

	public void setSignPriKeyPwd_SSL(byte[] signPriKeyPwd_SSL) {
		this.signPriKeyPwd_SSL = signPriKeyPwd_SSL;
	}

	public byte[] getEncCert_SSL() {
		return encCert_SSL;
	}

	public void setEncCert_SSL(byte[] encCert_SSL) {
		this.encCert_SSL = encCert_SSL;
	}

	public byte[] getEncPriKey_SSL() {
		return encPriKey_SSL;
	}

	public void setEncPriKey_SSL(byte[] encPriKey_SSL) {
		this.encPriKey_SSL = encPriKey_SSL;
	}

	public byte[] getEncPriKeyPwd_SSL() {
		return encPriKeyPwd_SSL;
	}

	public void setEncPriKeyPwd_SSL(byte[] encPriKeyPwd_SSL) {
		this.encPriKeyPwd_SSL = encPriKeyPwd_SSL;
	}

	
	
}
