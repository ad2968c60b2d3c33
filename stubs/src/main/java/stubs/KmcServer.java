/*
 * Stand-in for the key management centre, KMC (not the real one). It serves one CARequest per
 * connection on 127.0.0.1 (plain TCP, as the SwxaSSL stand-in speaks) and answers a KMRespond
 * signed SM3WithSM2 with its own SM2 key, whose self-signed certificate it writes to DIR/kmc.cer.
 * Its crypto is Bouncy Castle's.
 *
 *   java -cp 'target/classes:target/lib/*' stubs.KmcServer PORT DIR
 *
 * Apply makes the user's key pair (256: SM2, 1024/2048: RSA) and remembers it by userCertNo;
 * restore returns the remembered pair; revoke forgets it; an unknown userCertNo gets an
 * ErrorPkgRespond. The private key comes in a SignedAndEnvelopedData: encrypted under a fresh SM4
 * key, which is encrypted to the public key of the request.
 */
package stubs;

import com.quatetix.asn1.cms.SignedAndEnvelopedData;
import com.quatetix.ca2kmc.asn1.request.ApplyKeyReq;
import com.quatetix.ca2kmc.asn1.request.CARequest;
import com.quatetix.ca2kmc.asn1.request.EntName;
import com.quatetix.ca2kmc.asn1.request.KSRequest;
import com.quatetix.ca2kmc.asn1.request.Request;
import com.quatetix.ca2kmc.asn1.respond.ErrorPkgRespond;
import com.quatetix.ca2kmc.asn1.respond.KMRespond;
import com.quatetix.ca2kmc.asn1.respond.KSRespond;
import com.quatetix.ca2kmc.asn1.respond.Respond;
import com.quatetix.ca2kmc.asn1.respond.RetKeyRespond;
import com.quatetix.ca2kmc.asn1.respond.RevokeKeyRespond;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.BigIntegers;

public class KmcServer implements Closeable {
    static final int ERR_UNKNOWN_USER = 1001;
    static final int ERR_BAD_REQUEST = 1002;

    private final ServerSocket server;
    private final AsymmetricCipherKeyPair kmcKey = HsmServer.generate(HsmServer.SGD_SM2_1, 256);
    private final Map<BigInteger, AsymmetricCipherKeyPair> userKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public KmcServer(int port, File dir) throws Exception {
        Certificates.write(new File(dir, "kmc.cer"), "KMC", kmcKey);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "KmcServer-" + port);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        KmcServer kmc = new KmcServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("KMC stand-in listening on 127.0.0.1:" + kmc.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                CARequest request = CARequest.getInstance(new ASN1InputStream(s.getInputStream()).readObject());
                s.getOutputStream().write(answer(request.getTbsRequest()));
                s.getOutputStream().flush();
            } catch (Exception e) {
                // a broken request ends its connection
            }
        }
    }

    private byte[] answer(KSRequest request) throws Exception {
        Respond respond;
        try {
            respond = respond(Request.getInstance(request.getRequestList().getObjectAt(0)));
        } catch (IllegalArgumentException e) {
            respond = new Respond(new ErrorPkgRespond(new ASN1Integer(ERR_BAD_REQUEST), e.getMessage()));
        }
        SubjectPublicKeyInfo kmcPub = Certificates.sm2PublicKeyInfo((ECPublicKeyParameters) kmcKey.getPublic());
        byte[] pubBytes = kmcPub.getEncoded(ASN1Encoding.DER);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(pubBytes, 0, pubBytes.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        EntName kmName = new EntName(GMObjectIdentifiers.sm3.getId(), "CN=KMC,O=Quatetix Test,C=CN", hash, BigInteger.ONE);
        KSRespond ks = new KSRespond(kmName, new DERSequence(respond), new DERGeneralizedTime(new Date()),
                request.getTaskNo());
        byte[] sig = Certificates.sm2Sign(kmcKey, ks.getEncoded(ASN1Encoding.DER));
        return new KMRespond(ks, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DEROctetString(sig))
                .getEncoded(ASN1Encoding.DER);
    }

    private Respond respond(Request request) throws Exception {
        switch (request.getTagNo()) {
        case 0: {
            ApplyKeyReq apply = request.getApplyKeyReq();
            int bits = apply.getAppKeyLen().intValueExact();
            if (bits != 256 && bits != 1024 && bits != 2048) {
                throw new IllegalArgumentException("unsupported key length " + bits);
            }
            AsymmetricCipherKeyPair pair = HsmServer.generate(bits == 256 ? HsmServer.SGD_SM2_1 : HsmServer.SGD_RSA, bits);
            BigInteger userCertNo = apply.getAppUserInfo().getUserCertNo().getValue();
            userKeys.put(userCertNo, pair);
            return new Respond(0, retKey(userCertNo, pair, apply.getAppUserInfo().getUserPubKey()));
        }
        case 1: {
            BigInteger userCertNo = request.getRestoreKeyReq().getUserCertNo().getValue();
            AsymmetricCipherKeyPair pair = userKeys.get(userCertNo);
            if (pair == null) {
                return unknown(userCertNo);
            }
            return new Respond(1, retKey(userCertNo, pair, request.getRestoreKeyReq().getUserPubKey()));
        }
        default: {
            BigInteger userCertNo = ASN1Integer.getInstance(
                    ASN1Sequence.getInstance(request.getRevokeKeyReq()).getObjectAt(0)).getValue();
            if (userKeys.remove(userCertNo) == null) {
                return unknown(userCertNo);
            }
            return new Respond(new RevokeKeyRespond(new ASN1Integer(userCertNo)));
        }
        }
    }

    private static Respond unknown(BigInteger userCertNo) {
        return new Respond(new ErrorPkgRespond(new ASN1Integer(ERR_UNKNOWN_USER), "unknown userCertNo " + userCertNo));
    }

    private RetKeyRespond retKey(BigInteger userCertNo, AsymmetricCipherKeyPair pair, SubjectPublicKeyInfo recipient)
            throws Exception {
        SubjectPublicKeyInfo pub;
        byte[] priv;
        if (pair.getPublic() instanceof RSAKeyParameters) {
            RSAKeyParameters rsa = (RSAKeyParameters) pair.getPublic();
            RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) pair.getPrivate();
            pub = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new RSAPublicKey(rsa.getModulus(), rsa.getExponent()));
            priv = new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(),
                    k.getDP(), k.getDQ(), k.getQInv()).getEncoded(ASN1Encoding.DER);
        } else {
            pub = Certificates.sm2PublicKeyInfo((ECPublicKeyParameters) pair.getPublic());
            priv = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        }
        byte[] sm4Key = new byte[16];
        random.nextBytes(sm4Key);
        BufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(new SM4Engine());
        sm4.init(true, new KeyParameter(sm4Key));
        byte[] encrypted = new byte[sm4.getOutputSize(priv.length)];
        int n = sm4.processBytes(priv, 0, priv.length, encrypted, 0);
        sm4.doFinal(encrypted, n);

        // the SM4 key, encrypted to the request's public key
        org.bouncycastle.crypto.params.AsymmetricKeyParameter to = PublicKeyFactory.createKey(recipient);
        byte[] encryptedKey;
        ASN1Encodable keyAlg;
        if (to instanceof RSAKeyParameters) {
            AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
            rsa.init(true, new ParametersWithRandom(to, random));
            encryptedKey = rsa.processBlock(sm4Key, 0, sm4Key.length);
            keyAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        } else {
            SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C2C3);
            sm2.init(true, new ParametersWithRandom(to, random));
            encryptedKey = sm2.processBlock(sm4Key, 0, sm4Key.length);
            keyAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
        }
        DERSequence recipientInfo = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), keyAlg,
                new DEROctetString(encryptedKey) });
        DERSequence content = new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.data,
                new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb), new DERTaggedObject(false, 0, new DEROctetString(encrypted)) });
        DERSequence signerInfo = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm3), new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
                new DEROctetString(Certificates.sm2Sign(kmcKey, priv)) });
        SignedAndEnvelopedData envelope = new SignedAndEnvelopedData(new ASN1Integer(1), new DERSet(recipientInfo),
                new DERSet(new AlgorithmIdentifier(GMObjectIdentifiers.sm3)), content, null, null, new DERSet(signerInfo));
        return new RetKeyRespond(new ASN1Integer(userCertNo), pub, envelope);
    }
}
