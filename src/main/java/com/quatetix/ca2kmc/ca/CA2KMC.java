/*
 * Sends CA key requests to a KMC server and turns its signed answers into KMCKey objects.
 * applyKey, restoreKey and revokeKey follow the same path. sslSend loads the SSL key pairs, opens
 * a SwxaSSL session, writes the DER request and strips a 4-byte status prefix from the reply.
 * KMRespondParse.parseRespond checks the task number and the signature against kmcComCert, then
 * parseKMCKey turns an error answer into KMCException. Server address, port, certificate and
 * config path are set once in the constructor and only read afterwards.
 */
package com.quatetix.ca2kmc.ca;

import org.bouncycastle.asn1.ASN1Integer;
import com.quatetix.ca2kmc.asn1.respond.Response;
import com.quatetix.ca2kmc.bean.KMCKey;
import com.quatetix.ca2kmc.bean.SSLCertInfo;
import com.quatetix.ca2kmc.exceptions.KMCException;
import com.quatetix.ca2kmc.exceptions.SSLException;
import com.quatetix.opssl.client.SwxaSSL;
import com.quatetix.util.Bytes;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CA2KMC {
	
	Logger logger = LoggerFactory.getLogger(CA2KMC.class);
	
	/**
	 * KMC服务器IP地址
	 */
	private String cKmcSvrIp;

	/**
	 * KMC服务器端口
	 */
	private int iKmcSvrPort;

	/**
	 * SSL配置文件路径
	 */
	private String sslConfigPath;
	
	/**
	 * KMC签名证书
	 */
	private X509Certificate kmcComCert;
	
	/**
	 * 构造函数
	 * @param cKmcSvrIp- KMC服务端IP地址  
	 * @param iKmcSvrPort- KMC服务端端口号
	 * @param kmcComCert- KMC签名证书
	 * @param sslConfigPath- 配置文件路径
	 */
	public CA2KMC(String cKmcSvrIp, int iKmcSvrPort, X509Certificate kmcComCert, String sslConfigPath) {
		// Only stores the values; nothing is opened or read until a key operation reaches sslSend,
		// so a bad address, port or config path first shows up there.
		logger.info("CA2KMC()...");
		this.cKmcSvrIp = cKmcSvrIp;
		this.iKmcSvrPort = iKmcSvrPort;
		this.kmcComCert = kmcComCert;
		this.sslConfigPath = sslConfigPath;
		logger.debug("cKmcSvrIp:{}",cKmcSvrIp);
		logger.debug("iKmcSvrPort:{}",iKmcSvrPort);
		logger.debug("sslConfigPath:{}",sslConfigPath);
	}


	/**
	 * 申请密钥
	 * 
	 * @param taskNo- 任务号
	 * @param caRequest- 申请请求
	 * @return KMCKey- KMC Key
	 * @throws KMCException
	 */
	public KMCKey applyKey(ASN1Integer taskNo, byte[] caRequest)
			throws KMCException {
		// taskNo and caRequest must be non-null: both are logged here, and parseRespond rejects
		// any answer whose task number differs from taskNo.
		logger.info("applyKey()...");
		logger.debug("taskNo:{}",taskNo.getValue());
		logger.debug("caRequest(Hex):{}",Hex.toHexString(caRequest));
		// SSL通道发送
		byte[] res = null;
		try {
			// Transport failures are rewrapped so that every failure reaches the caller as
			// KMCException.
			res = sslSend(caRequest);
		} catch (SSLException e) {
			logger.error(e.getMessage());
			throw new KMCException(e);
		}
		// 解析iKMC返回数据
		Response response = null;
		try {
			// Signature, task-number, decoding and unknown-tag failures all become one
			// KMCException with the parser's message appended.
			response = KMRespondParse.parseRespond(res, kmcComCert, taskNo);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new KMCException("Parse apply response error,"+e.getMessage());
		}
		// 封装解析后Response数据
		KMCKey applyKey = parseKMCKey(response);
		applyKey.setTaskNo(taskNo);
		logger.debug(applyKey.toString());
		return applyKey;
	}


	/**
	 * 恢复密钥
	 * 
	 * @param taskNo- 任务号
	 * @param caRequest- 恢复请求
	 * @return KMCKey- KMC Key
	 * @throws KMCException
	 */
	public KMCKey restoreKey(ASN1Integer taskNo, byte[] caRequest)
			throws KMCException {
		// Same flow as applyKey. The parse branch is chosen by the tag in the KMC's answer, not by
		// which of the three methods was called.
		logger.info("restoreKey()...");
		logger.debug("taskNo:{}",taskNo.getValue());
		logger.debug("caRequest(Hex):{}",Hex.toHexString(caRequest));

		// SSL通道发送
		byte[] res = null;
		try {
			res = sslSend(caRequest);
		} catch (SSLException e) {
			logger.error(e.getMessage());
			throw new KMCException(e);
		}
		// 解析iKMC返回数据
		Response response = null;
		try {
			response = KMRespondParse.parseRespond(res, kmcComCert, taskNo);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new KMCException("Parse restore response error,"+e.getMessage());
		}

		// 封装解析后Response数据
		KMCKey restoreKey = parseKMCKey(response);
		restoreKey.setTaskNo(taskNo);
		logger.debug(restoreKey.toString());
		return restoreKey;
	}

	/**
	 * 注销密钥
	 * 
	 * @param taskNo- 任务号
	 * @param caRequest- 注销请求
	 * @return KMCKey- KMC Key
	 * @throws KMCException
	 */
	public KMCKey revokeKey(ASN1Integer taskNo, byte[] caRequest)
			throws KMCException {
		// For a revoke answer (tag 2) only userCertNo is filled in; both key strings in the
		// returned KMCKey stay null.
		logger.info("revokeKey()...");
		logger.debug("taskNo:{}",taskNo.getValue());
		logger.debug("caRequest(Hex):{}",Hex.toHexString(caRequest));
		// SSL通道发送
		byte[] res = null;
		try {
			res = sslSend(caRequest);
		} catch (KMCException e) {
			logger.error(e.getMessage());
			throw new KMCException(e);
		}
		// 解析iKMC返回数据
		Response response = null;
		try {
			response = KMRespondParse.parseRespond(res, kmcComCert, taskNo);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new KMCException("Parse response error,"+e.getMessage());
		}
		// 封装解析后Response数据
		KMCKey revokeKey = parseKMCKey(response);
		revokeKey.setTaskNo(taskNo);
		logger.debug(revokeKey.toString());
		return revokeKey;
	}

	/**
	 * SSL的连接、发送和接收的封装
	 * 
	 * @param packageBody
	 *            - 待发送数据
	 * @return msg- 接收到的数据
	 * @throws SSLException
	 */
	private byte[] sslSend(byte[] packageBody) throws SSLException {
		// Each call runs a full SwxaSSL session through static calls with no handle, in the order
		// init, connect, write, read, free; the reply handed back has its status prefix removed.
		logger.info("sslSend()...");
		logger.debug("packageBody(Hex):{}",Hex.toHexString(packageBody));
		//读取SSL配置证书
		SSLCertInfo sslCertInfo=new SSLCertInfo(sslConfigPath);
		byte[] signCert_SSL = sslCertInfo.getSignCert_SSL();
		byte[] signPriKey_SSL = sslCertInfo.getSignPriKey_SSL();
		byte[] signPriKeyPwd_SSL = sslCertInfo.getSignPriKeyPwd_SSL();
		logger.debug("signCert_SSL(Base64):{}",Base64.toBase64String(signCert_SSL));
		
		byte[] encCert_SSL = sslCertInfo.getEncCert_SSL();
		byte[] encPriKey_SSL = sslCertInfo.getEncPriKey_SSL();
		byte[] encPriKeyPwd_SSL = sslCertInfo.getEncPriKeyPwd_SSL();
		logger.debug("encCert_SSL(Base64):{}",Base64.toBase64String(encCert_SSL));
		
		// Only the file contents are checked here; a missing password property has already made
		// the SSLCertInfo constructor throw.
		if (signCert_SSL == null || signPriKey_SSL == null || encCert_SSL == null || encPriKey_SSL == null) {
			throw new SSLException("SSL cert is null,please check.");
		}
		byte[] msg = null;
		//ssl发送ASN.1数据
		int ctxFlag = SwxaSSL.init(signCert_SSL, signPriKey_SSL, signPriKeyPwd_SSL, encCert_SSL, encPriKey_SSL, encPriKeyPwd_SSL);
		if (ctxFlag != 0) {
			throw new SSLException("SwxaSSL.init error:" + ctxFlag);
		} 
		int sslFlag = SwxaSSL.connect(cKmcSvrIp, iKmcSvrPort);
		if (sslFlag != 0) {
			throw new SSLException("SwxaSSL.connect error:" + sslFlag);
		} 
		logger.debug("toWrite(Hex){}:{}",packageBody.length,Hex.toHexString(packageBody));
		int writeFlag = SwxaSSL.write(packageBody, packageBody.length);
		if (writeFlag != 0) {
			// free runs before throwing, just as it does on the read-status failure and on the
			// success path below.
			SwxaSSL.free();
			throw new SSLException("SwxaSSL.write error:" + writeFlag);
		} 
		
		// The reply is a 4-byte status code (errnoDes) followed by the DER KMRespond. For example,
		// a 300-byte reply with status 0 yields a 296-byte array for parseRespond.
		byte[] readMsg = SwxaSSL.read();
	    int readLen = readMsg.length;
		logger.debug("toRead(Hex){}:{}",readMsg.length,Hex.toHexString(readMsg));
		// 获取返回数据，errnoDes：开始的四字节，
		byte[] rv = new byte[4];
		System.arraycopy(readMsg, 0, rv, 0, 4);
		// A nonzero status means the KMC side failed, and no ASN.1 data is parsed.
		int flag = Bytes.bytes2int(rv, 0);
		if (flag != 0) {
			SwxaSSL.free();
			throw new SSLException("SwxaSSL.read error:" +flag);
		} 
		// 返回ASN.1接收的数据
		msg = new byte[readLen - 4];
		System.arraycopy(readMsg, 4, msg, 0, readLen - 4);
		SwxaSSL.free();
		return msg;

	}

	/**
	 * 将Response中的错误码和描述解析到KMCKey中
	 * 
	 * @param response
	 *            - 解析后的返回数据
	 * @return kmcKey- 解析后数据
	 * @throws KMCException
	 */
	private KMCKey parseKMCKey(Response response) throws KMCException {
		// Success is decided by errNo alone. An error answer carries its number and description
		// into the KMCException. Types 0 and 1 both copy Base64 of the DER public key and of the
		// DER private-key envelope, while type 2 sets neither key.
		KMCKey kmcKey = new KMCKey();
		if (response.getErrNo() == 0) {
			kmcKey.setUserCertNo(response.getUserCertNo());
			if (response.getRespondType() == 0) {
				kmcKey.setcPubKey(Base64.toBase64String(response.getPubKey()));
				kmcKey.setcPriKey(Base64.toBase64String(response.getPriKey()));
			} else if (response.getRespondType() == 1) {
				kmcKey.setcPubKey(Base64.toBase64String(response.getPubKey()));
				kmcKey.setcPriKey(Base64.toBase64String(response.getPriKey()));
			}
			return kmcKey;
		} else {
			throw new KMCException(
					"KMC response ErrorPkgRespons,errNo:"+response.getErrNo()+ "  "+response.getErrDesc());
		}
	}

}
