/*
 * Builds signed requests on behalf of a CA. Each public create method assembles one request body
 * (apply, restore or revoke), wraps it in a Request and passes it to generateCARequest.
 * generateCARequest identifies the CA by its certificate subject, serial number and a hash of its
 * public key. It packages the single request with the current time and the task number into a
 * KSRequest, then signs that KSRequest's encoding with the private key selected by caPriKeyIndex.
 * It returns a CARequest holding the body, the signature algorithm and the signature, while the CA
 * fields set in the constructor are shared by every call.
 */
package com.quatetix.ca2kmc.ca;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.quatetix.ca2kmc.asn1.request.AppUserInfo;
import com.quatetix.ca2kmc.asn1.request.ApplyKeyReq;
import com.quatetix.ca2kmc.asn1.request.CARequest;
import com.quatetix.ca2kmc.asn1.request.EntName;
import com.quatetix.ca2kmc.asn1.request.KSRequest;
import com.quatetix.ca2kmc.asn1.request.Request;
import com.quatetix.ca2kmc.asn1.request.RestoreKeyReq;
import com.quatetix.ca2kmc.asn1.request.RevokeKeyReq;
import com.quatetix.ca2kmc.exceptions.CryptoException;
import com.quatetix.ca2kmc.exceptions.KMCException;
import com.quatetix.ca2kmc.exceptions.RequestExcepyion;
import com.quatetix.ca2kmc.utils.AlgorithmConstants;
import com.quatetix.ca2kmc.utils.AlgorithmTools;
import com.quatetix.ca2kmc.utils.CryptoTools;
import com.quatetix.crypto.signers.SM2Signer;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PublicKey;
import com.quatetix.util.BigIntegerUitl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CARequestGenerator {

    /**
     * Subject DN text, serial number and public key are copied from the CA certificate at
     * construction and go into the EntName of every request.
     */
    private String               caSubjectInfo;
    private BigInteger       caSerialNum;
    private PublicKey        caPublicKey;
    /**
     * Only this index is passed to CryptoTools.sign to select the signing key; the private key
     * itself is never held here.
     */
    private int              caPriKeyIndex;
    /**
     * Resolved to an OID on each generateCARequest call, so an unknown name fails only when a
     * request is built, not at construction.
     */
    private String           caHashAlgorithm;

    public CARequestGenerator(X509Certificate caComCert, int caPriKeyIndex,
                              String caHashAlgorithm) {
        this.caSubjectInfo = caComCert.getSubjectDN().toString();
        this.caSerialNum = caComCert.getSerialNumber();
        this.caPublicKey = caComCert.getPublicKey();
        this.caPriKeyIndex = caPriKeyIndex;
        this.caHashAlgorithm = caHashAlgorithm;
    }

    /**
     * keyLen picks the requested key type: 256 gives the SM2 OID, while 1024 or 2048 give the RSA
     * OID. Any other value, e.g. 512, throws before the algorithm names are looked up.
     */
    public CARequest createApplyKeyRequest(int itaskNo, BigInteger userCertNo,
                                           PublicKey signPublicKey,
                                           Date notBefore, Date notAfter,
                                           String userName, String dsCode,
                                           String extendInfo, int keyLen,
                                           String sretSymAlg, String sretHashAlg)
                                                                                         throws KMCException {
        AppUserInfo appUserInfo;
        try {
            appUserInfo = new AppUserInfo(userCertNo, signPublicKey, notBefore,
                    notAfter, userName, dsCode, extendInfo);
        } catch (IOException e) {
            throw new RequestExcepyion("Generat AppUserInfo error ", e);
        }


        ASN1Integer appKeyLen = new ASN1Integer(keyLen);

        AlgorithmIdentifier appKeyType = null;
        if (keyLen == 256) {

            appKeyType = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    AlgorithmConstants.KEYALGORITHM_SM2_OID));
        } else if (keyLen == 1024 || keyLen == 2048) {
            appKeyType = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    AlgorithmConstants.KEYALGORITHM_RSA_OID));
        } else {
            throw new RequestExcepyion("Unsupport key length : " + keyLen);
        }

        // The return asymmetric algorithm is always the SM2 OID, even when keyLen selects RSA.
        AlgorithmIdentifier retAsymAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(AlgorithmConstants.KEYALGORITHM_SM2_OID));

        // A null OID from AlgorithmTools means the name is unsupported; it is checked first so
        // that no identifier is built from null.
        String sretSymAlgOID = AlgorithmTools.getEncryptOID(sretSymAlg);
        if (sretSymAlgOID == null)
            throw new RequestExcepyion("Unsupport retSymAlg:" + sretSymAlg);
        AlgorithmIdentifier retSymAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sretSymAlgOID));


        String sretHashAlgOID = AlgorithmTools.getDigestOID(sretHashAlg);
        if (sretHashAlgOID == null)
            throw new RequestExcepyion("Unsupport retHashAlg:" + sretHashAlg);
        AlgorithmIdentifier retHashAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sretHashAlgOID));

        ApplyKeyReq applyKeyReq = new ApplyKeyReq(appKeyType, appKeyLen, retAsymAlg, retSymAlg, retHashAlg,
                             appUserInfo);

        Request request = new Request(applyKeyReq);
        return generateCARequest(itaskNo, request);

    }

    /**
     * Validates the symmetric and hash names the same way as the apply request, but carries no key
     * type, key length or user info, only the certificate number and signing public key.
     */
    public CARequest createRestoreKeyRequest(int itaskNo, BigInteger userCertNo,
                                             PublicKey signPublicKey, String sretSymAlg,
                                             String sretHashAlg) throws KMCException {
        AlgorithmIdentifier retAsymAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(AlgorithmConstants.KEYALGORITHM_SM2_OID));

        String sretSymAlgOID = AlgorithmTools.getEncryptOID(sretSymAlg);
        if (sretSymAlgOID == null)
            throw new RequestExcepyion("Unsupport retSymAlg:" + sretSymAlg);
        AlgorithmIdentifier retSymAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sretSymAlgOID));


        String sretHashAlgOID = AlgorithmTools.getDigestOID(sretHashAlg);
        if (sretHashAlgOID == null)
            throw new RequestExcepyion("Unsupport retHashAlg:" + sretHashAlg);
        AlgorithmIdentifier retHashAlg = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sretHashAlgOID));

        RestoreKeyReq restoreKeyReq = new RestoreKeyReq(retAsymAlg, retSymAlg,
                retHashAlg, userCertNo, signPublicKey);

        Request request = new Request(restoreKeyReq);

        return generateCARequest(itaskNo, request);

    }

    /**
     * Performs no algorithm checks itself, so any failure comes from generateCARequest.
     */
    public CARequest createRevokeKeyRequest(int itaskNo, BigInteger userCertNo)
                                                                                       throws KMCException {
        RevokeKeyReq revokeKeyReq = new RevokeKeyReq(userCertNo);
        Request request = new Request(revokeKeyReq);
        return generateCARequest(itaskNo, request);
    }

    private CARequest generateCARequest(int itaskNo, Request request)
                                                                             throws KMCException {
    	// The CA hash algorithm is resolved here on every call; an unknown name aborts before any
    	// hashing or signing.
    	String caHashAlgorithmOID= AlgorithmTools.getDigestOID(caHashAlgorithm);
        if (caHashAlgorithmOID == null) {
            throw new RequestExcepyion("Unkonw hash algorithm : "
                    + caHashAlgorithm);
        }

        // Stays null unless the hash is SM3 and the CA key is a JCESM2PublicKey. In that case it
        // is an 80-byte buffer (32*2+16): bytes 0–31 hold X, bytes 32–63 hold Y, and bytes 64–79
        // hold the first 16 bytes of SM2Signer.DEFAULT_ID.
        byte[] sm2PubKeyWithId = null;
        if (caHashAlgorithmOID.equals(AlgorithmConstants.DIGEST_SM3) && caPublicKey instanceof JCESM2PublicKey)
        {
        	sm2PubKeyWithId  = new byte[32*2+16];
        	
        	JCESM2PublicKey sm2PublicKey = (JCESM2PublicKey)caPublicKey;
        	// asUnsigned32ByteArray gives each coordinate a fixed 32-byte form, so the copies at
        	// offsets 0 and 32 line up.
        	byte[] x= BigIntegerUitl.asUnsigned32ByteArray(sm2PublicKey.getW().getAffineX());
        	byte[] y = BigIntegerUitl.asUnsigned32ByteArray(sm2PublicKey.getW().getAffineY());
        	byte[] id = SM2Signer.DEFAULT_ID;
        	
        	System.arraycopy(x, 0, sm2PubKeyWithId, 0, 32);
        	System.arraycopy(y, 0, sm2PubKeyWithId, 32, 32);
        	System.arraycopy(id, 0, sm2PubKeyWithId, 64, 16);
        	
        }
        byte[] caPubKeyHash;
        try {
            // Both the encoded CA key and the optional buffer go to CryptoTools.digest, and any
            // exception becomes a RequestExcepyion.
            caPubKeyHash = CryptoTools.digest(caHashAlgorithm, caPublicKey.getEncoded(), sm2PubKeyWithId);
        } catch (Exception e) {
            throw new RequestExcepyion("Digest ca public key error",e);
        }

        EntName caName = new EntName(caHashAlgorithmOID,
        		caSubjectInfo, caPubKeyHash, caSerialNum);

        // The request list always holds exactly one request.
        ASN1EncodableVector requests = new ASN1EncodableVector();
        requests.add(request);
        ASN1Sequence requestList = new DERSequence(requests);

        // The time is taken as each request is built, so two otherwise identical calls encode and
        // sign different bytes.
        DERGeneralizedTime requestTime = new DERGeneralizedTime(new Date());
        ASN1Integer taskNo = new ASN1Integer(itaskNo);

        KSRequest ksRequest = new KSRequest(caName, requestList, requestTime, taskNo);
        // The signing algorithm follows the CA key algorithm, not caHashAlgorithm: "RSA" gives
        // SHA1WithRSA, and any other non-null name gives SM3WithSM2. For example, caHashAlgorithm
        // SHA256 with an RSA key still signs with SHA1WithRSA.
        String keyAlg = AlgorithmTools.getKeyAlgorithm(caPublicKey);
        if(keyAlg==null)
        {
        	throw new RequestExcepyion("Unsupport key algorithm : " + keyAlg);
        }
        String sSignAlg = null;
        ASN1ObjectIdentifier sigAlgObjectIdentifier = null;
        if (keyAlg.equals("RSA")) {
            sSignAlg = "SHA1WithRSA";
            sigAlgObjectIdentifier = new ASN1ObjectIdentifier(AlgorithmConstants.SIGALG_SHA1_WITH_RSA_OID);
        } else {
            sSignAlg = "SM3WithSM2";
            sigAlgObjectIdentifier = new ASN1ObjectIdentifier(AlgorithmConstants.SIGALG_SM3_WITH_SM2_OID);
        }
        
        byte[] signResult;
        try {
            // Signs the encoding of ksRequest, which toASN1Primitive builds as a DERSequence. A
            // CryptoException or an IOException is wrapped the same way.
            signResult = CryptoTools.sign(sSignAlg, caPriKeyIndex, ksRequest.getEncoded());
        } catch (CryptoException e) {
            throw new RequestExcepyion("signature error",e);
        } catch (IOException e) {
            throw new RequestExcepyion("signature error",e);
        }
        DEROctetString signstureValue = new DEROctetString(signResult);

        // The signature algorithm identifier carries only the OID, with no parameters.
        return new CARequest(ksRequest, new  AlgorithmIdentifier(sigAlgObjectIdentifier), signstureValue);
    }
}
