/*
 * Tests CA-to-KMC key requests end to end, against the loopback servers and the device that
 * Fixture opens. Requests built by CARequestGenerator are checked for a signature that Bouncy
 * Castle verifies with the CA certificate, for DER round trips and for rejected parameters. CA2KMC
 * then applies, restores and revokes keys, and bad setups must fail with KMCException. The example
 * program and the Test command run in separate JVMs through Start.run.
 */
package com.quatetix.ca2kmc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.Start;
import com.quatetix.ca2kmc.asn1.request.CARequest;
import com.quatetix.ca2kmc.asn1.request.KSRequest;
import com.quatetix.ca2kmc.asn1.request.Request;
import com.quatetix.ca2kmc.bean.KMCKey;
import com.quatetix.ca2kmc.ca.CA2KMC;
import com.quatetix.ca2kmc.ca.CARequestGenerator;
import com.quatetix.ca2kmc.exceptions.KMCException;
import com.quatetix.ca2kmc.exceptions.RequestExcepyion;
import com.quatetix.ca2kmc.utils.AlgorithmTools;
import com.quatetix.ca2kmc.utils.WriteFile;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CaKmcTest {
    /**
     * A separate Bouncy Castle instance that checks results independently of SwxaJCE.
     */
    static final Provider BC = new BouncyCastleProvider();
    static final Date FROM = new Date();
    /**
     * Validity window of one day: 86,400,000 ms after FROM.
     */
    static final Date TO = new Date(FROM.getTime() + 86400000L);
    /** the user's signing public key that the requests carry */
    static PublicKey user;

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
        // Needs SwxaJCE registered, which Fixture.start does just above.
        user = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair().getPublic();
    }

    static X509Certificate cert(String name, String provider) throws Exception {
        // With null, Bouncy Castle alone parses the certificate and gives a plain key for
        // cross-checking; otherwise the named provider parses it.
        CertificateFactory cf = provider == null ? CertificateFactory.getInstance("X.509", BC)
                : CertificateFactory.getInstance("X.509", provider);
        return (X509Certificate) cf.generateCertificate(Files.newInputStream(Fixture.dir.resolve(name)));
    }

    static CARequest apply(CARequestGenerator ca, int taskNo, long userCertNo, int keyLen) throws Exception {
        return ca.createApplyKeyRequest(taskNo, BigInteger.valueOf(userCertNo), user, FROM, TO, "CN=user", "ds", "ext",
                keyLen, "SM4", "SM3");
    }

    static String lastLine(String out) {
        // strip drops the trailing newline, so the last element is the last line printed.
        String[] lines = out.strip().split("\n");
        return lines[lines.length - 1];
    }

    static boolean signedBy(CARequest request, String sigAlg, X509Certificate cert) throws Exception {
        Signature s = Signature.getInstance(sigAlg, BC);
        s.initVerify(cert.getPublicKey());
        // The signature covers only the DER encoding of the TBS request.
        s.update(request.getTbsRequest().getEncoded(ASN1Encoding.DER));
        return s.verify(request.getSignatureValue().getOctets());
    }

    @Test
    void requestsAreSignedByTheCaKeyInTheDevice() throws Exception {
        X509Certificate sm2 = cert("sm2-1.cer", "SwxaJCE");
        X509Certificate rsa = cert("rsa-2.cer", "SwxaJCE");
        assertEquals("SM2", AlgorithmTools.getKeyAlgorithm(sm2.getPublicKey()));
        assertEquals("RSA", AlgorithmTools.getKeyAlgorithm(rsa.getPublicKey()));
        // Each row holds a generator with its device key index and digest, the JCA signature name
        // it should produce, and the Bouncy Castle parse of the same certificate to verify with.
        Object[][] cas = { { new CARequestGenerator(sm2, 1, "SM3"), "SM3withSM2", cert("sm2-1.cer", null) },
                { new CARequestGenerator(rsa, 2, "SHA1"), "SHA1withRSA", cert("rsa-2.cer", null) } };
        for (Object[] ca : cas) {
            CARequestGenerator gen = (CARequestGenerator) ca[0];
            // Key lengths 256, 1024 and 2048 are accepted, plus one restore and one revoke, with
            // task numbers 1 to 5.
            List<CARequest> requests = List.of(apply(gen, 1, 7, 256), apply(gen, 2, 7, 1024), apply(gen, 3, 7, 2048),
                    gen.createRestoreKeyRequest(4, BigInteger.TEN, user, "AES", "SHA256"),
                    gen.createRevokeKeyRequest(5, BigInteger.TEN));
            for (CARequest r : requests) {
                assertTrue(signedBy(r, (String) ca[1], (X509Certificate) ca[2]), (String) ca[1]);
                // Decoding the DER again must keep the signature valid, which shows the encoding
                // is stable.
                CARequest parsed = CARequest.getInstance(r.getEncoded(ASN1Encoding.DER));
                assertTrue(signedBy(parsed, (String) ca[1], (X509Certificate) ca[2]));
                Request req = Request.getInstance(parsed.getTbsRequest().getRequestList().getObjectAt(0));
                // Tag 2 is the revoke request, which carries no user key; tag 0 is apply, and any
                // other tag is read as restore here.
                if (req.getTagNo() != 2) {
                    SubjectPublicKeyInfo key = req.getTagNo() == 0 ? req.getApplyKeyReq().getAppUserInfo().getUserPubKey()
                            : req.getRestoreKeyReq().getUserPubKey();
                    // The embedded key must match the user's X.509 encoding byte for byte.
                    assertArrayEquals(user.getEncoded(), key.getEncoded());
                }
            }
        }
        CARequestGenerator gen = new CARequestGenerator(sm2, 1, "SM3");
        // 512 is not an accepted key length, unlike 256, 1024 and 2048 above.
        assertThrows(RequestExcepyion.class, () -> apply(gen, 1, 7, 512));
        assertThrows(RequestExcepyion.class, () -> gen.createApplyKeyRequest(1, BigInteger.ONE, user, FROM, TO,
                "CN=user", null, null, 256, "DES", "SM3"));
        // The digest spelled SHA-256 is refused, whereas SHA256 worked above.
        assertThrows(RequestExcepyion.class, () -> gen.createRestoreKeyRequest(1, BigInteger.ONE, user, "SM4", "SHA-256"));
        // An unsupported CA digest is reported only when a request is built, not by the
        // constructor.
        assertThrows(RequestExcepyion.class, () -> new CARequestGenerator(sm2, 1, "RIPEMD").createRevokeKeyRequest(1,
                BigInteger.ONE));
    }

    @Test
    void applyRestoreRevokeWithTheKmc() throws Exception {
        CARequestGenerator gen = new CARequestGenerator(cert("sm2-1.cer", "SwxaJCE"), 1, "SM3");
        CA2KMC kmc = new CA2KMC("127.0.0.1", Fixture.kmc.getPort(), cert("kmc.cer", "SwxaJCE"), Fixture.ssl);
        for (int keyLen : List.of(256, 2048)) {
            long userCertNo = 500 + keyLen;
            KMCKey applied = kmc.applyKey(new ASN1Integer(11), apply(gen, 11, userCertNo, keyLen).getEncoded());
            assertEquals(new ASN1Integer(11), applied.getTaskNo());
            assertEquals(BigInteger.valueOf(userCertNo), applied.getUserCertNo());
            assertNotNull(applied.getcPriKey());
            KMCKey restored = kmc.restoreKey(new ASN1Integer(12),
                    gen.createRestoreKeyRequest(12, BigInteger.valueOf(userCertNo), user, "SM4", "SM3").getEncoded());
            // Restore must return the public key that apply issued.
            assertEquals(applied.getcPubKey(), restored.getcPubKey());
            KMCKey revoked = kmc.revokeKey(new ASN1Integer(13),
                    gen.createRevokeKeyRequest(13, BigInteger.valueOf(userCertNo)).getEncoded());
            assertEquals(BigInteger.valueOf(userCertNo), revoked.getUserCertNo());
            // A revoke response carries the certificate number but no public key.
            assertNull(revoked.getcPubKey());
            KMCException e = assertThrows(KMCException.class, () -> kmc.revokeKey(new ASN1Integer(14),
                    gen.createRevokeKeyRequest(14, BigInteger.valueOf(userCertNo)).getEncoded()));
            // A second revoke of the same number must surface the KMC's refusal, with its error
            // number and text.
            assertTrue(e.getMessage().contains("errNo:1001") && e.getMessage().contains("unknown userCertNo " + userCertNo),
                    e.getMessage());
        }
    }

    @Test
    void kmcFailuresEndInKmcException() throws Exception {
        X509Certificate kmcCert = cert("kmc.cer", "SwxaJCE");
        byte[] request = apply(new CARequestGenerator(cert("sm2-1.cer", "SwxaJCE"), 1, "SM3"), 21, 21, 256).getEncoded();
        int port = Fixture.kmc.getPort();
        // Three setups that must fail: the SM2 CA certificate where the KMC's is expected, an SSL
        // properties file that does not exist, and a port from freePort, whose probe socket is
        // already closed.
        CA2KMC[] bad = { new CA2KMC("127.0.0.1", port, cert("sm2-1.cer", "SwxaJCE"), Fixture.ssl),
                new CA2KMC("127.0.0.1", port, kmcCert, Fixture.dir.resolve("absent.properties").toString()),
                new CA2KMC("127.0.0.1", Fixture.freePort(), kmcCert, Fixture.ssl) };
        for (CA2KMC kmc : bad) {
            assertThrows(KMCException.class, () -> kmc.applyKey(new ASN1Integer(21), request));
        }
        CA2KMC kmc = new CA2KMC("127.0.0.1", port, kmcCert, Fixture.ssl);
        // The request carries task number 21 while 22 is passed, so the task number mismatch must
        // be reported.
        KMCException e = assertThrows(KMCException.class, () -> kmc.applyKey(new ASN1Integer(22), request));
        assertTrue(e.getMessage().contains("TaskNo"), e.getMessage());
    }

    @Test
    void exampleWriteFileAndTestCommand() throws Exception {
        Path dir = Fixture.dir;
        // Runs the example source file with the java launcher in dir, passing the folder, the KMC
        // port, the folder again and the SSL properties path.
        String out = Start.run(dir, Path.of("example", "ApplyKey.java").toAbsolutePath().toString(), dir.toString(),
                String.valueOf(Fixture.kmc.getPort()), dir.toString(), Fixture.ssl);
        assertTrue(out.contains("KMCKey:") && out.contains("userCertNo:1001"), out);

        // The test expects the example run to have left its encoded request under this name inside
        // dir.
        Path requestFile = dir.resolve("C:\\Users\\testuser\\Desktop\\caRequest.asn1");
        CARequest request = CARequest.getInstance(Files.readAllBytes(requestFile));
        Path written = dir.resolve("written.asn1");
        new WriteFile(written.toString(), request).doWrite();
        assertArrayEquals(request.getEncoded(ASN1Encoding.DER), Files.readAllBytes(written));

        Files.copy(dir.resolve("sm2-1.cer"), dir.resolve("C:\\Users\\testuser\\Desktop\\CA2KMC\\sslca.cer"),
                StandardCopyOption.REPLACE_EXISTING);
        Path security = dir.resolve("swxajce.security");
        // A security properties file that adds SwxaProvider as provider 13 for the child JVM.
        Files.writeString(security, "security.provider.13=com.quatetix.jce.provider.SwxaProvider\n");
        String[] test = { "-Djava.security.properties=" + security, "com.quatetix.ca2kmc.test.Test" };
        // With the request as written, the Test command's last line must be true.
        assertEquals("true", lastLine(Start.run(dir, test)));
        // task number 1 becomes 2: one byte of the signed part
        KSRequest tbs = request.getTbsRequest();
        // Keeps the CA name, request list, time and old signature but sets a new task number, so
        // the signature no longer matches the signed part.
        new WriteFile(requestFile.toString(), new CARequest(new KSRequest(tbs.getCaName(), tbs.getRequestList(),
                tbs.getRequestTime(), new ASN1Integer(2)), request.getSignatureAlgorithm(), request.getSignatureValue()))
                .doWrite();
        // The altered request must now be reported false.
        assertEquals("false", lastLine(Start.run(dir, test)));
    }
}
