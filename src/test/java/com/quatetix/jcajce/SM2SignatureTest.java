package com.quatetix.jcajce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.sds.cmd.SDSCmd;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PrivateKey;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PublicKey;
import com.quatetix.jce.exception.NotSupportException;
import com.quatetix.jce.provider.SwxaProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SM2SignatureTest {
    static final Provider BC = new BouncyCastleProvider();
    static final List<String> NAMES = List.of("SM2", "SM2Encryption", "SM3WithSM2Encryption", "1.2.156.10197.1.501",
            "SM3WithoutKeyWithSM2Encryption", "SM3WithoutKeyWithSM2", "SM3WithSM2", "SM3WithKeyWithSM2",
            "MD2WithSM2Encryption", "MD4WithSM2Encryption", "MD5WithSM2Encryption", "SHA1WithSM2Encryption",
            "SHA224WithSM2Encryption", "SHA256WithSM2Encryption", "SHA384WithSM2Encryption", "SHA512WithSM2Encryption",
            "RIPEMD160WithSM2Encryption", "RIPEMD128WithSM2Encryption", "RIPEMD256WithSM2Encryption", "MD2WithSM2",
            "MD4WithSM2", "MD5WithSM2", "SHA1/SM2", "SHA1WithSM2", "SHA224WithSM2", "SHA256WithSM2", "SHA384WithSM2",
            "SHA512WithSM2");
    static final byte[] MESSAGE = "a message of thirty-two bytes!!!".getBytes();

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    static int served() {
        return Fixture.hsm1.served.get() + Fixture.hsm2.served.get();
    }

    static byte[] sign(String name, Provider p, PrivateKey key, byte[] data) throws Exception {
        Signature s = p == null ? Signature.getInstance(name, "SwxaJCE") : Signature.getInstance(name, p);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static boolean verify(String name, Provider p, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature s = p == null ? Signature.getInstance(name, "SwxaJCE") : Signature.getInstance(name, p);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    void keyPairsFromTheDeviceOrSoftware() throws Exception {
        int before = served();
        KeyPair pair = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        assertEquals(before + 1, served());
        JCESM2PrivateKey pri = (JCESM2PrivateKey) pair.getPrivate();
        org.bouncycastle.math.ec.ECPoint q = org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1").getG()
                .multiply(pri.getS()).normalize();
        assertEquals(q.getAffineXCoord().toBigInteger(), ((JCESM2PublicKey) pair.getPublic()).getW().getAffineX());
        SwxaProvider.setAsymDevice("KeyPairGenerator", "SM2", "soft");
        try {
            KeyPairGenerator soft = KeyPairGenerator.getInstance("SM2", "SwxaJCE");
            soft.initialize(256);
            before = served();
            pair = soft.generateKeyPair();
            assertEquals(before, served());
            assertTrue(verify("SM3WithSM2", BC, pair.getPublic(), MESSAGE, sign("SM3WithSM2", null, pair.getPrivate(), MESSAGE)));
            assertThrows(NotSupportException.class, () -> soft.initialize(new ECGenParameterSpec("sm2p256v1")));
        } finally {
            SwxaProvider.setAsymDevice("KeyPairGenerator", "SM2", "hsm");
        }
    }

    @Test
    void keyFactoryAndConverters() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        KeyFactory kf = KeyFactory.getInstance("SM2", "SwxaJCE");
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertEquals(pair.getPublic(), pub);
        PrivateKey pri = kf.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
        assertEquals(((JCESM2PrivateKey) pair.getPrivate()).getS(), ((JCESM2PrivateKey) pri).getS());
        assertEquals(pair.getPublic().getEncoded().length,
                kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded().length);
        assertInstanceOf(JCESM2PublicKey.class,
                SwxaProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(pub.getEncoded())));
        assertInstanceOf(JCESM2PrivateKey.class,
                SwxaProvider.getPrivateKey(PrivateKeyInfo.getInstance(pri.getEncoded())));

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
        ec.initialize(new ECGenParameterSpec("sm2p256v1"));
        PublicKey bcKey = ec.generateKeyPair().getPublic();
        assertInstanceOf(JCESM2PublicKey.class, kf.generatePublic(new X509EncodedKeySpec(bcKey.getEncoded())));
    }

    @Test
    void everyNameSignsAndVerifiesOnTheDeviceAndInSoftware() throws Exception {
        KeyPair sm2 = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
        ec.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair bc = ec.generateKeyPair();
        for (String device : List.of("hsm", "soft")) {
            SwxaProvider.setAsymDevice("Signature", "SM2.PublicKey", device);
            SwxaProvider.setAsymDevice("Signature", "SM2.PrivateKey", device);
            try {
                for (String name : NAMES) {
                    for (KeyPair pair : List.of(sm2, bc)) {
                        int before = served();
                        byte[] sig = sign(name, null, pair.getPrivate(), MESSAGE);
                        assertEquals(device.equals("hsm"), served() > before, name);
                        assertTrue(verify(name, null, pair.getPublic(), MESSAGE, sig), name + " " + device);
                        byte[] other = MESSAGE.clone();
                        other[3] ^= 1;
                        assertFalse(verify(name, null, pair.getPublic(), other, sig), name + " " + device);
                        sig[sig.length - 1] ^= 1;
                        assertFalse(verify(name, null, pair.getPublic(), MESSAGE, sig), name + " " + device);
                    }
                }
            } finally {
                SwxaProvider.setAsymDevice("Signature", "SM2.PublicKey", "hsm");
                SwxaProvider.setAsymDevice("Signature", "SM2.PrivateKey", "hsm");
            }
        }
    }

    @Test
    void interworksWithBouncyCastleAndDeviceKeys() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        assertTrue(verify("SM3WithSM2", BC, pair.getPublic(), MESSAGE, sign("SM3WithSM2", null, pair.getPrivate(), MESSAGE)));
        assertTrue(verify("SM3WithSM2", null, pair.getPublic(), MESSAGE, sign("SM3WithSM2", BC, pair.getPrivate(), MESSAGE)));

        SM2refPublicKey ref = new SM2refPublicKey();
        ref.decode(SDSCmd.exportPublicKey(1, GlobalData.SGD_SM2_1));
        BigInteger x = new BigInteger(1, ref.getX());
        BigInteger y = new BigInteger(1, ref.getY());
        JCESM2PrivateKey deviceKey = new JCESM2PrivateKey(new SM2PrivateKeyParameters(1, 1, 256, x, y, null),
                new SM2KeyParameters(1, 1, false, 256, x, y));
        JCESM2PublicKey devicePub = new JCESM2PublicKey(new SM2KeyParameters(1, 1, false, 256, x, y));
        byte[] sig = sign("SM3WithSM2", null, deviceKey, MESSAGE);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(Files.newInputStream(Fixture.dir.resolve("sm2-1.cer")));
        assertTrue(verify("SM3WithSM2", BC, cert.getPublicKey(), MESSAGE, sig));
        assertTrue(verify("SM3WithSM2", null, devicePub, MESSAGE, sig));
        assertFalse(verify("SM3WithSM2", null, devicePub, "another".getBytes(), sig));
        assertThrows(IllegalArgumentException.class, () -> verify("SM3WithSM2", null, devicePub, MESSAGE, new byte[73]));
    }

    @Test
    void certificateFactory() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "SwxaJCE");
        byte[] der = Files.readAllBytes(Fixture.dir.resolve("sm2-1.cer"));
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        for (byte[] encoding : List.of(der, pem.getBytes())) {
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoding));
            assertInstanceOf(JCESM2PublicKey.class, cert.getPublicKey());
            assertTrue(cert.getSubjectX500Principal().getName().contains("HSM SM2 key 1"));
        }
        X509Certificate rsa = (X509Certificate) CertificateFactory.getInstance("X509", "SwxaJCE")
                .generateCertificate(Files.newInputStream(Fixture.dir.resolve("rsa-2.cer")));
        assertInstanceOf(RSAPublicKey.class, rsa.getPublicKey());
        rsa.verify(rsa.getPublicKey());
    }
}
