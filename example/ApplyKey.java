/*
 * Example: a CA asks the KMC for a user key pair.
 *
 *   java -cp 'target/classes:target/lib/*' example/ApplyKey.java HSM_DIR KMC_PORT KMC_DIR SSL_PROPERTIES
 *
 * Run it in a folder with a swsds.ini for the HSM. HSM_DIR holds sm2-1.cer, the certificate of the
 * CA's signing key 1 in the HSM; KMC_DIR holds kmc.cer. The request is also written to the file
 * that com.quatetix.ca2kmc.test.Test reads.
 */
import com.quatetix.ca2kmc.asn1.request.CARequest;
import com.quatetix.ca2kmc.ca.CA2KMC;
import com.quatetix.ca2kmc.ca.CARequestGenerator;
import com.quatetix.ca2kmc.utils.WriteFile;
import com.quatetix.jce.provider.SwxaProvider;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;

public class ApplyKey {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new SwxaProvider());
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "SwxaJCE");
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(new FileInputStream(args[0] + "/sm2-1.cer"));
        X509Certificate kmcCert = (X509Certificate) cf.generateCertificate(new FileInputStream(args[2] + "/kmc.cer"));

        int taskNo = 1;
        Date now = new Date();
        CARequestGenerator generator = new CARequestGenerator(caCert, 1, "SM3");
        // the user's signing public key: the KMC encrypts the new private key to it
        PublicKey userKey = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair().getPublic();
        CARequest request = generator.createApplyKeyRequest(taskNo, BigInteger.valueOf(1001), userKey, now,
                new Date(now.getTime() + 365L * 86400000L), "CN=user 1001,O=Example,C=CN", "0001", null, 256, "SM4", "SM3");
        new WriteFile("C:\\Users\\testuser\\Desktop\\caRequest.asn1", request).doWrite();

        CA2KMC kmc = new CA2KMC("127.0.0.1", Integer.parseInt(args[1]), kmcCert, args[3]);
        System.out.println(kmc.applyKey(new ASN1Integer(taskNo), request.getEncoded()));
    }
}
