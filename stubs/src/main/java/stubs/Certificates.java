/*
 * Part of the stand-ins (not project code): builds the self-signed certificates that the HSM and
 * KMC stand-ins write for their keys, with Bouncy Castle.
 */
package stubs;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;

public class Certificates {

    static SubjectPublicKeyInfo sm2PublicKeyInfo(ECPublicKeyParameters pub) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), pub.getQ().getEncoded(false));
    }

    /** SM3WithSM2 (default ID) over data, DER SEQUENCE { r, s } */
    static byte[] sm2Sign(AsymmetricCipherKeyPair pair, byte[] data) throws Exception {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(pair.getPrivate(), new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /** writes a self-signed certificate of an SM2 or RSA key pair */
    static void write(File file, String cn, AsymmetricCipherKeyPair pair) throws Exception {
        boolean rsa = pair.getPublic() instanceof RSAKeyParameters;
        SubjectPublicKeyInfo spki;
        AlgorithmIdentifier sigAlg;
        if (rsa) {
            RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
            spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                    DERNull.INSTANCE), new RSAPublicKey(pub.getModulus(), pub.getExponent()));
            sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        } else {
            spki = sm2PublicKeyInfo((ECPublicKeyParameters) pair.getPublic());
            sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        }
        X500Name name = new X500Name("CN=" + cn + ",O=Quatetix Test,C=CN");
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        gen.setSignature(sigAlg);
        gen.setIssuer(name);
        gen.setSubject(name);
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
        gen.setSubjectPublicKeyInfo(spki);
        TBSCertificate tbs = gen.generateTBSCertificate();
        byte[] tbsBytes = tbs.getEncoded(ASN1Encoding.DER);
        byte[] sig;
        if (rsa) {
            RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
            signer.init(true, pair.getPrivate());
            signer.update(tbsBytes, 0, tbsBytes.length);
            sig = signer.generateSignature();
        } else {
            sig = sm2Sign(pair, tbsBytes);
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(sig));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new DERSequence(v).getEncoded(ASN1Encoding.DER));
    }
}
