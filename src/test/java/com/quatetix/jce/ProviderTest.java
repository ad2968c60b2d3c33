/*
 * Checks the SwxaJCE provider, reached by name through the JCA factories, after Fixture.start has
 * run once for the whole class. Most symmetric tests build the expected bytes with a Bouncy Castle
 * Cipher under the same key and IV, then require the SwxaJCE cipher to give the same bytes in one
 * call and in pieces, and to decrypt them back. Other tests count device requests through the
 * served counters on Fixture.hsm1 and hsm2, and switch services between device and software with
 * SwxaProvider's static setters. They also start the provider through Start.run and search
 * certificate pairs through an SwxaJCE X509Store. The routing switches are put back in finally
 * blocks because every test shares the one provider.
 */
package com.quatetix.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.Start;
import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.device.sds.cmd.SDSCmd;
import com.quatetix.jcajce.provider.symmetric.HsmSecretKeySpec;
import com.quatetix.jce.provider.SwxaProvider;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.x509.X509CertificatePair;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509Store;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProviderTest {
    /**
     * Passed straight to Cipher.getInstance and CertificateFactory.getInstance, so this provider
     * does not need to be registered with Security to serve as the reference.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Each string has exactly the length given to copyOf, so the keys and the IV are the plain
     * ASCII bytes with no zero padding.
     */
    static final byte[] KEY16 = Arrays.copyOf("sixteen-byte-key".getBytes(), 16);
    static final byte[] KEY24 = Arrays.copyOf("twenty-four-byte-des-key".getBytes(), 24);
    /**
     * Sixteen bytes; sameAsBouncyCastle cuts it to the block size (8 for DESede, 16 for AES and
     * SM4), and the GCM test takes its first 12 bytes as the nonce.
     */
    static final byte[] IV = Arrays.copyOf("initial vector 1".getBytes(), 16);

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    /** encrypts through SwxaJCE in three update calls and a doFinal, decrypts again, and compares with BC */
    static void sameAsBouncyCastle(String name, String bcName, byte[] key, boolean iv, byte[] data) throws Exception {
        // The key algorithm is the text before the first slash of the BC transformation, e.g.
        // "DESede/CBC/PKCS5Padding" gives "DESede", and both ciphers get a key of that name.
        String alg = bcName.split("/")[0];
        Cipher bc = Cipher.getInstance(bcName, BC);
        // The spec is built even when iv is false and is then simply not used.
        IvParameterSpec spec = new IvParameterSpec(Arrays.copyOf(IV, bc.getBlockSize()));
        Cipher hsm = Cipher.getInstance(name, "SwxaJCE");
        for (Cipher c : List.of(bc, hsm)) {
            if (iv) {
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), spec);
            } else {
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
            }
        }
        byte[] expected = bc.doFinal(data);
        // The single doFinal and the split run both start from the same init, because a JCE Cipher
        // returns to its initialised state after doFinal, so ECB, CBC and CTR repeat the same
        // output.
        assertArrayEquals(expected, hsm.doFinal(data), name);
        assertArrayEquals(expected, inParts(hsm, data), name);
        if (iv) {
            hsm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg), spec);
        } else {
            hsm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg));
        }
        // The expected ciphertext, fed in the same cuts, must come back as the original data.
        assertArrayEquals(data, inParts(hsm, expected), name);
    }

    /**
     * Feeds the input as updates of 5, 16 and 19 bytes, then a doFinal from offset 40. The input
     * therefore needs at least 40 bytes: the 45-byte data leaves a 5-byte final piece, and its
     * 48-byte padded ciphertext leaves 8.
     */
    static byte[] inParts(Cipher c, byte[] in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cuts = { 0, 5, 21, 40 };
        for (int i = 0; i < 3; i++) {
            byte[] part = c.update(in, cuts[i], cuts[i + 1] - cuts[i]);
            // A block cipher's update returns null when the bytes so far do not complete a block,
            // as with the first 5 bytes.
            if (part != null) {
                out.write(part);
            }
        }
        out.write(c.doFinal(in, 40, in.length - 40));
        return out.toByteArray();
    }

    @Test
    void cipherNamesAndTransformations() throws Exception {
        // The 45 bytes are not a multiple of 8 or 16, so each padded mode must add padding. The
        // 48-byte copy ends in three zero bytes and fills whole blocks for the NoPadding case.
        byte[] odd = Arrays.copyOf("forty-five bytes of data that end in no block".getBytes(), 45);
        byte[] even = Arrays.copyOf(odd, 48);
        // Each row holds an SwxaJCE name or OID, the BC transformation it must equal, the key
        // length, and "iv" when an IV is passed.
        String[][] cases = { { "AES", "AES/ECB/PKCS5Padding", "16", "" }, { "AES128", "AES/ECB/PKCS5Padding", "16", "" },
                { "AESCBC", "AES/CBC/PKCS5Padding", "16", "iv" }, { "2.16.840.1.101.3.4.1.1", "AES/ECB/PKCS5Padding", "16", "" },
                { "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding", "16", "iv" }, { "SM4", "SM4/ECB/PKCS5Padding", "16", "" },
                { "1.2.156.10197.1.104", "SM4/ECB/PKCS5Padding", "16", "" }, { "SM4CBC", "SM4/CBC/PKCS5Padding", "16", "iv" },
                { "SM4CTR", "SM4/CTR/NoPadding", "16", "iv" }, { "DESEDE3", "DESede/ECB/PKCS5Padding", "24", "" },
                { "DES3", "DESede/ECB/PKCS5Padding", "24", "" }, { "3DES", "DESede/ECB/PKCS5Padding", "24", "" },
                { "3DESCBC", "DESede/CBC/PKCS5Padding", "24", "iv" },
                { "1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding", "24", "iv" },
                { "SM4/CBC/PKCS5Padding", "SM4/CBC/PKCS5Padding", "16", "iv" },
                { "SM4/CBC/PKCS7Padding", "SM4/CBC/PKCS7Padding", "16", "iv" },
                { "SM4/CTR/NoPadding", "SM4/CTR/NoPadding", "16", "iv" } };
        for (String[] c : cases) {
            sameAsBouncyCastle(c[0], c[1], c[2].equals("16") ? KEY16 : KEY24, !c[3].isEmpty(), odd);
        }
        // Run on its own because NoPadding accepts only whole blocks, hence the 48-byte input.
        sameAsBouncyCastle("AES/ECB/NoPadding", "AES/ECB/NoPadding", KEY16, false, even);
    }

    @Test
    void aesGcmWithAad() throws Exception {
        GCMParameterSpec spec = new GCMParameterSpec(128, Arrays.copyOf(IV, 12));
        byte[] data = "GCM protects this text".getBytes();
        byte[] aad = "and this header".getBytes();
        Cipher bc = Cipher.getInstance("AES/GCM/NoPadding", BC);
        bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"), spec);
        bc.updateAAD(aad);
        // The expected bytes are the ciphertext followed by the 16-byte tag set by the 128-bit tag
        // length.
        byte[] expected = bc.doFinal(data);
        for (String name : List.of("AES/GCM/NoPadding", "AESGCM")) {
            Cipher hsm = Cipher.getInstance(name, "SwxaJCE");
            hsm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"), spec);
            hsm.updateAAD(aad);
            assertArrayEquals(expected, hsm.doFinal(data));
            // a 12-byte nonce as an IvParameterSpec; the nonce stays for the next doFinal
            hsm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY16, "AES"), new IvParameterSpec(spec.getIV()));
            // Two doFinal calls after one decrypt init: the AAD must be given again before each
            // call, and getIV must still return the same 12-byte nonce afterwards.
            for (int i = 0; i < 2; i++) {
                hsm.updateAAD(aad);
                assertArrayEquals(data, hsm.doFinal(expected));
                assertArrayEquals(spec.getIV(), hsm.getIV());
            }
        }
        // a nonce longer than a block
        GCMParameterSpec longNonce = new GCMParameterSpec(128, Arrays.copyOf(KEY24, 20));
        bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"), longNonce);
        Cipher hsm = Cipher.getInstance("AES/GCM/NoPadding", "SwxaJCE");
        hsm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"), longNonce);
        assertArrayEquals(bc.doFinal(data), hsm.doFinal(data));
    }

    @Test
    void encryptionWithoutAnIvTakesAFreshOne() throws Exception {
        for (String name : List.of("SM4CBC", "SM4CTR")) {
            Cipher hsm = Cipher.getInstance(name, "SwxaJCE");
            // Encryption is initialised with no IV, so the provider must make one itself, which
            // getIV then exposes. A second init must give a different IV and different ciphertext
            // for the same 24 bytes, and the first IV must still decrypt the first ciphertext.
            hsm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"));
            byte[] iv = hsm.getIV();
            byte[] c = hsm.doFinal(KEY24);
            hsm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"));
            assertFalse(Arrays.equals(iv, hsm.getIV()), name);
            assertFalse(Arrays.equals(c, hsm.doFinal(KEY24)), name);
            hsm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY16, "SM4"), new IvParameterSpec(iv));
            assertArrayEquals(KEY24, hsm.doFinal(c), name);
        }
    }

    @Test
    void deviceKeysAndErrors() throws Exception {
        // The encryption under the key held at index 6 and the decryption with KEY16 given as
        // bytes only round-trip if index 6 holds KEY16.
        SDSCmd.inputKEK(6, KEY16);
        byte[] data = "device key".getBytes();
        Cipher hsm = Cipher.getInstance("SM4CBC", "SwxaJCE");
        hsm.init(Cipher.ENCRYPT_MODE, new HsmSecretKeySpec(6, "SM4"), new IvParameterSpec(IV));
        byte[] c = hsm.doFinal(data);
        hsm.init(Cipher.DECRYPT_MODE, new HsmSecretKeySpec(KEY16, "SM4"), new IvParameterSpec(IV));
        assertArrayEquals(data, hsm.doFinal(c));

        Cipher raw = Cipher.getInstance("SM4/ECB/NoPadding", "SwxaJCE");
        raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"));
        // Fifteen zero bytes and then 0x20: decrypted under PKCS5 this block ends in a pad length
        // of 32, more than a 16-byte block allows, so padded.doFinal must raise
        // BadPaddingException. It is first encrypted raw so that decrypting gives exactly this
        // block.
        byte[] block = new byte[16];
        block[15] = 0x20;
        // "device key" is 10 bytes, which is not a whole SM4 block, so NoPadding must refuse it.
        assertThrows(IllegalBlockSizeException.class, () -> raw.doFinal(data));
        // Initialised again after the failed doFinal, before raw encrypts the crafted block.
        raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"));
        Cipher padded = Cipher.getInstance("SM4", "SwxaJCE");
        padded.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY16, "SM4"));
        byte[] badPadding = raw.doFinal(block);
        assertThrows(BadPaddingException.class, () -> padded.doFinal(badPadding));
        // An 8-byte IV given to plain "SM4" must be refused at init.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> padded.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"), new IvParameterSpec(new byte[8])));

        for (String name : List.of("SM1", "SSF33CBC")) {
            Cipher refused = Cipher.getInstance(name, "SwxaJCE");
            refused.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, name), new IvParameterSpec(IV));
            RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class, () -> refused.doFinal(data));
            assertTrue(e.getCause().getMessage().contains("0x1000009"), name);
        }
    }

    @Test
    void keysAndParametersFromTheDevice() throws Exception {
        String[][] cases = { { "SM4", "16" }, { "AES", "16" }, { "DESEDE", "24" }, { "DESede", "24" }, { "3DES", "24" }, { "DES", "8" },
                { "SM1", "16" }, { "SSF33", "16" } };
        for (String[] c : cases) {
            // The served counters also count logins, so adding exactly one request across both
            // servers shows that each key took one device call on an already logged-in connection.
            int served = Fixture.hsm1.served.get() + Fixture.hsm2.served.get();
            byte[] key = KeyGenerator.getInstance(c[0], "SwxaJCE").generateKey().getEncoded();
            assertEquals(Integer.parseInt(c[1]), key.length, c[0]);
            assertEquals(served + 1, Fixture.hsm1.served.get() + Fixture.hsm2.served.get(), c[0]);
        }
        // JCE key sizes of DES keys leave the parity bits out
        String[][] sizes = { { "AES", "256", "32" }, { "DESede", "112", "16" }, { "DESede", "168", "24" }, { "DES", "56", "8" } };
        for (String[] c : sizes) {
            KeyGenerator gen = KeyGenerator.getInstance(c[0], "SwxaJCE");
            gen.init(Integer.parseInt(c[1]));
            SecretKey key = gen.generateKey();
            assertEquals(Integer.parseInt(c[2]), key.getEncoded().length, c[0] + c[1]);
            if (c[0].equals("DESede")) {
                Cipher des3 = Cipher.getInstance("3DES", "SwxaJCE");
                des3.init(Cipher.ENCRYPT_MODE, key);
                // Both DESede key lengths must work with the "3DES" cipher. 24 bytes under PKCS5
                // on 8-byte blocks give three full blocks plus one block of padding, so 32 bytes.
                assertEquals(32, des3.doFinal(KEY24).length);
            }
        }

        for (String alg : List.of("SM4", "SM1", "SSF33")) {
            AlgorithmParameters params = AlgorithmParameterGenerator.getInstance(alg, "SwxaJCE").generateParameters();
            byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            assertEquals(16, iv.length);
        }
        AlgorithmParameters params = AlgorithmParameterGenerator.getInstance("SM4", "SwxaJCE").generateParameters();
        Cipher hsm = Cipher.getInstance("SM4CBC", "SwxaJCE");
        // The generated parameters go into init directly while BC gets the IV taken out of them,
        // so equal output shows the provider used the generated IV.
        hsm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"), params);
        Cipher bc = Cipher.getInstance("SM4/CBC/PKCS5Padding", BC);
        bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "SM4"), params.getParameterSpec(IvParameterSpec.class));
        assertArrayEquals(bc.doFinal(KEY24), hsm.doFinal(KEY24));
    }

    @Test
    void routing() throws Exception {
        Provider swxa = Security.getProvider("SwxaJCE");
        assertNotNull(swxa.getService("Cipher", "SM4"));
        // Switching Cipher.SM4 to "soft" removes the service from this provider, so getService
        // gives null. The finally block puts it back for the other tests.
        SwxaProvider.setsymmDevice("Cipher", "SM4", "soft");
        try {
            assertNull(swxa.getService("Cipher", "SM4"));
        } finally {
            SwxaProvider.setsymmDevice("Cipher", "SM4", "HSM");
        }
        assertNotNull(swxa.getService("Cipher", "SM4"));

        assertTrue(SwxaProvider.isHsm(null, "KeyPairGenerator", "SM2"));
        assertTrue(SwxaProvider.isHsm(true, "Signature", "SM2"));
        // The boolean selects the key side: with "SM2.PublicKey" set to soft, isHsm(true, ...)
        // stays true and isHsm(false, ...) turns false. With "SM2.PrivateKey" set to soft it is
        // the other way round.
        for (String side : List.of("PrivateKey", "PublicKey")) {
            SwxaProvider.setAsymDevice("Cipher", "SM2." + side, "soft");
            try {
                assertEquals(side.equals("PublicKey"), SwxaProvider.isHsm(true, "Cipher", "SM2"), side);
                assertEquals(side.equals("PrivateKey"), SwxaProvider.isHsm(false, "Cipher", "SM2"), side);
            } finally {
                SwxaProvider.setAsymDevice("Cipher", "SM2." + side, "hsm");
            }
        }
        // A provider built with a null argument must still offer the SM4 KeyGenerator.
        assertNotNull(new SwxaProvider(null).getService("KeyGenerator", "SM4"));
    }

    @Test
    void providerStart() throws Exception {
        String found = Start.run(Fixture.dir, Start.class.getName(), "-provider");
        assertTrue(found.startsWith("opened"), found);
        // An ini written to point the HSM at a port from Fixture.freePort must make the started
        // provider fail, and the output begins with the RuntimeCryptoException class name.
        String down = Start.run(Fixture.dir, Start.class.getName(), "-provider", Fixture.writeIni("gone.ini", "hsm", "x", Fixture.freePort()));
        assertTrue(down.startsWith(RuntimeCryptoException.class.getName()), down);
    }

    @Test
    void certificatePairStore() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
        X509Certificate sm2 = (X509Certificate) cf.generateCertificate(Files.newInputStream(Fixture.dir.resolve("sm2-1.cer")));
        X509Certificate rsa = (X509Certificate) cf.generateCertificate(Files.newInputStream(Fixture.dir.resolve("rsa-2.cer")));
        // The two pairs hold the same certificates with forward and reverse swapped, so a match on
        // the forward certificate separates them.
        List<X509CertificatePair> pairs = List.of(new X509CertificatePair(sm2, rsa), new X509CertificatePair(rsa, sm2));
        X509Store store = X509Store.getInstance("CertificatePair/Collection", new X509CollectionStoreParameters(pairs),
                "SwxaJCE");
        Collection<?> found = store.getMatches(new Selector() {
            public boolean match(Object o) {
                return ((X509CertificatePair) o).getForward().equals(rsa);
            }

            public Object clone() {
                // Returning this is enough because the selector holds no state of its own.
                return this;
            }
        });
        assertEquals(List.of(pairs.get(1)), List.copyOf(found));
        // A null selector matches every stored pair.
        assertEquals(2, store.getMatches(null).size());
    }
}
