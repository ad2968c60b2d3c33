/*
 * Reads a stored CA request and a certificate from fixed paths, then checks the request's
 * signature. main parses the request bytes as an ASN.1 sequence, takes the encoded to-be-signed
 * part and the DER signature value, and passes them with the certificate's public key to
 * CryptoTools.verify under SM3WithSM2, printing the result.
 */
package com.quatetix.ca2kmc.test;

import org.bouncycastle.asn1.ASN1Sequence;
import com.quatetix.ca2kmc.asn1.request.CARequest;
import com.quatetix.ca2kmc.utils.CryptoTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Test {
    static public byte[] readFile(String path) {
        // Stays null when the file cannot be opened, so callers get null rather than an exception.
        byte[] buf = null;
        try (BufferedInputStream bis =
                    new BufferedInputStream(new FileInputStream(path))) {
            buf = new byte[bis.available()];
            bis.read(buf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    public static X509Certificate readCert(String path) throws Exception {
        File file = new File(path);
        try (InputStream inStream = new FileInputStream(file)) {
            // Requires the SwxaJCE provider to be registered; otherwise getInstance throws.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SwxaJCE");
            return (X509Certificate) cf.generateCertificate(inStream);
        }
    }

    /**
     * Verifies the signature of a stored CA request against the CA certificate's public key.
     */
    public static void main(String[] args) throws Exception {
        byte[] requestData = Test.readFile("C:\\Users\\testuser\\Desktop\\caRequest.asn1");
        CARequest caRequest = new CARequest(ASN1Sequence.getInstance(requestData));
        // The signature is passed in its DER form, alongside the encoded TBS request it covers.
        byte[] signData = caRequest.getSignatureValue().getEncoded("DER");

        X509Certificate x509Certificate = Test.readCert("C:\\Users\\testuser\\Desktop\\CA2KMC\\sslca.cer");
        PublicKey publicKey=x509Certificate.getPublicKey();
        boolean flag =CryptoTools.verify("SM3WithSM2",publicKey, caRequest.getTbsRequest().getEncoded(), signData);
        System.out.println(flag);
    }

}
