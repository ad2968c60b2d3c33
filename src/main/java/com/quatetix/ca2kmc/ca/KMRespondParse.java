/*
 * Checks and decodes the KMC's reply to a CA request. parseRespond decodes the bytes as a
 * KMRespond and requires the inner KSRespond's task number to equal the request's. It then
 * verifies the signature over the KSRespond's encoding with the KMC certificate's public key,
 * using the algorithm named by the reply's OID. Only after that does it read the first entry of
 * the respond list and pass it, by tag, to a private helper that flattens it into a Response. Tags
 * 0 and 1 carry keys, 2 a revocation and 3 an error.
 */
package com.quatetix.ca2kmc.ca;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import com.quatetix.asn1.cms.SignedAndEnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.ca2kmc.asn1.respond.ErrorPkgRespond;
import com.quatetix.ca2kmc.asn1.respond.KMRespond;
import com.quatetix.ca2kmc.asn1.respond.KSRespond;
import com.quatetix.ca2kmc.asn1.respond.Respond;
import com.quatetix.ca2kmc.asn1.respond.Response;
import com.quatetix.ca2kmc.asn1.respond.RetKeyRespond;
import com.quatetix.ca2kmc.asn1.respond.RevokeKeyRespond;
import com.quatetix.ca2kmc.exceptions.CryptoException;
import com.quatetix.ca2kmc.exceptions.KMCException;
import com.quatetix.ca2kmc.exceptions.ResponseException;
import com.quatetix.ca2kmc.utils.AlgorithmTools;
import com.quatetix.ca2kmc.utils.CryptoTools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMRespondParse {
	
	static Logger logger = LoggerFactory.getLogger(KMRespondParse.class);

	/**
	 * 解析返回包KSRespond
	 * 
	 * @param respondData- 需要验证签名数据
	 * @param kmcCert- kmc签名证书
	 * @param taskNo- KMRequest包中任务号
	 * @return Response- 解析后的返回包ASN1Encodable
	 * @throws Exception
	 */
	public static Response parseRespond(byte[] respondData, X509Certificate kmcCert, ASN1Integer taskNo) throws Exception {
		logger.info("parseRespond()...");

		KMRespond kmcRespond = KMRespond.getInstance(respondData);
		KSRespond ksRespond = kmcRespond.getTbsRespond();
		AlgorithmIdentifier signstureAlg = kmcRespond.getSignstureAlgorithm();
		DEROctetString signstureValue = kmcRespond.getSignstureValue();

		// The task number is compared before the signature is checked, so a reply for another task
		// fails with this message even if its signature is valid.
		if (!taskNo.equals(ksRespond.getTaskNo())) {
			throw new ResponseException("TaskNo of Response not equal with Request. ");
		}

		// The signed bytes are the KSRespond's own encoding from getEncoded, not the whole
		// KMRespond.
		byte[] tbResponddata = ksRespond.getEncoded();
		// An OID that AlgorithmTools cannot name is rejected before verify is called.
		String sSignAlg = AlgorithmTools.getAlgorithmNameFromOID(signstureAlg.getAlgorithm());
		if (sSignAlg == null) {
			throw new ResponseException("Unsupport key algorithm oid: " + signstureAlg.getAlgorithm());
		}
		// 验证签名
		boolean flag = false;
		try {
			// A CryptoException and a false result end in the same ResponseException message, so
			// the error log line is the only place the crypto error text appears.
			flag = CryptoTools.verify(sSignAlg, kmcCert.getPublicKey(), tbResponddata, signstureValue.getOctets());
		} catch (CryptoException e) {
			logger.error(e.getMessage());
			throw new ResponseException("Verify response signature error.");
		}

		if (!flag) {
			throw new ResponseException("Verify response signature error.");
		}
		Response response = null;
		ASN1Sequence respondList = ksRespond.getRespondList();
		//只处理第一条respond信息
		Iterator<ASN1Encodable> iterator = respondList.iterator();
		if (iterator.hasNext()) {
			Respond respond = Respond.getInstance(iterator.next());
			switch (respond.getTagNo()) {
			case 0:
				logger.debug("TagNo:{}",0);
				response = parseRetKeyRespond(0, respond.getApplyKeyRespond(), kmcCert);
				break;
			case 1:
				logger.debug("TagNo:{}",1);
				response = parseRetKeyRespond(1, respond.getRestoreKeyRespond(), kmcCert);
				break;
			case 2:
				logger.debug("TagNo:{}",2);
				response = parseRevokeKeyRespond(respond.getRevokeKeyRespond());
				break;
			case 3:
				logger.debug("TagNo:{}",3);
				response = parseErrorPkgRespond(respond.getErrorPkgRespond());
				break;
			default:
				// The KMCException raised here is caught in CA2KMC and rethrown with its "Parse
				// ... response error" prefix.
				throw new KMCException("Unknow tagNo : " + respond.getTagNo());
			}
		}
		logger.debug("Response:{}",response.toString());
		return response;

	}

	/**
	 * 解析TagNo为0、1状态返回数据中KMRespond
	 * 
	 * @param tagNo
	 *            - 返回类型
	 * @param retKeyRespond
	 *            - 返回的密钥数据
	 * @param kmCert
	 *            - 签名证书
	 * @return Response(TagNo, UserCertNo, PubKey, PriKey, 0, null)-
	 *         根据返回解析数据中TagNo构造返回类
	 * @throws IOException
	 */
	private static Response parseRetKeyRespond(int tagNo, RetKeyRespond retKeyRespond, X509Certificate kmCert) throws IOException {

		// Both key structures are returned as DER bytes with errNo 0 and errDesc null, so
		// parseKMCKey treats the result as a success.
		BigInteger userCertNo = retKeyRespond.getUserCertNo().getValue();
		SubjectPublicKeyInfo retPubKey = retKeyRespond.getRetPubKey();
		SignedAndEnvelopedData retPriKey = retKeyRespond.getRetPriKey();
		return new Response(tagNo, userCertNo, retPubKey.getEncoded("DER"), retPriKey.getEncoded("DER"), 0, null);
	}

	/**
	 * 解析TagNo为2状态返回数据中KMRespond
	 * 
	 * @param revokeKeyRespond
	 *            - 返回的注销数据
	 * @return Response(TagNo, UserCertNo, PubKey, PriKey,
	 *         ErrNO,ErrDesc)- 根据返回解析数据中TagNo构造返回类
	 */
	private static Response parseRevokeKeyRespond(RevokeKeyRespond revokeKeyRespond) {
		// A revoke answer carries only the certificate number: both keys are null and errNo is 0.
		BigInteger userCertNo = revokeKeyRespond.getUserCertNo().getValue();
		return new Response(2, userCertNo, null, null, 0, null);
	}

	/**
	 * 解析TagNo为3状态返回数据中KMRespond
	 * 
	 * @param errorPkgRespond
	 *            - 返回的错误数据
	 * @return Response(TagNo, UserCertNo, PubKey, PriKey,
	 *         ErrNO,ErrDesc)- 根据返回解析数据中TagNo构造返回类
	 */
	private static Response parseErrorPkgRespond(ErrorPkgRespond errorPkgRespond) {
		// intValue keeps only the low 32 bits, so an ASN.1 value of 2^32+5 becomes 5. A missing
		// errDesc becomes the empty string rather than null in the error message.
		int errNO = errorPkgRespond.getErrNo().getValue().intValue();
		String errDesc = "";
		if (errorPkgRespond.getErrDesc() != null) {
			errDesc = errorPkgRespond.getErrDesc().toString();
		}
		return new Response(3, null, null, null, errNO, errDesc);
	}

}
