package com.quatetix.jcajce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.Fixture;
import com.quatetix.asn1.pkcs.SM2CipherStructure;
import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.crypto.engines.SM2HsmEngine;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.sds.cmd.SDSCmd;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PrivateKey;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PublicKey;
import com.quatetix.jce.provider.SwxaProvider;
import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SM2CipherTest {
    static final byte[] DATA = "SM2 encrypts this short text".getBytes();

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    static byte[] run(String name, int mode, Key key, byte[] in, String device) throws Exception {
        SwxaProvider.setAsymDevice("Cipher", mode == Cipher.ENCRYPT_MODE ? "SM2.PublicKey" : "SM2.PrivateKey", device);
        try {
            Cipher c = Cipher.getInstance(name, "SwxaJCE");
            c.init(mode, key);
            c.update(in, 0, 3);
            return c.doFinal(in, 3, in.length - 3);
        } finally {
            SwxaProvider.setAsymDevice("Cipher", mode == Cipher.ENCRYPT_MODE ? "SM2.PublicKey" : "SM2.PrivateKey", "hsm");
        }
    }

    @Test
    void encryptOnEitherPathDecryptOnEither() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        for (String name : List.of("SM2", "1.2.840.10045.2.1", "1.2.156.10197.1.301")) {
            for (String from : List.of("hsm", "soft")) {
                int before = Fixture.hsm1.served.get() + Fixture.hsm2.served.get();
                byte[] c = run(name, Cipher.ENCRYPT_MODE, pair.getPublic(), DATA, from);
                assertEquals(from.equals("hsm"), Fixture.hsm1.served.get() + Fixture.hsm2.served.get() > before);
                for (String to : List.of("hsm", "soft")) {
                    assertArrayEquals(DATA, run(name, Cipher.DECRYPT_MODE, pair.getPrivate(), c, to), from + to);
                }
                // Bouncy Castle reads the same ciphertext as 04 | X | Y | C | M
                SM2CipherStructure s = SM2CipherStructure.getInstance(c);
                byte[] raw = Arrays.concatenate(new byte[] { 4 }, BigIntegerUitl.asUnsigned32ByteArray(s.getX()),
                        BigIntegerUitl.asUnsigned32ByteArray(s.getY()), Arrays.concatenate(s.getC(), s.getM()));
                SM2Engine bc = new SM2Engine(SM2Engine.Mode.C1C2C3);
                bc.init(false, new ECPrivateKeyParameters(((JCESM2PrivateKey) pair.getPrivate()).getS(),
                        new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
                assertArrayEquals(DATA, bc.processBlock(raw, 0, raw.length));

                c[c.length - 1] ^= 1;
                for (String to : List.of("hsm", "soft")) {
                    byte[] corrupted = c;
                    assertThrows(RuntimeCryptoException.class,
                            () -> run(name, Cipher.DECRYPT_MODE, pair.getPrivate(), corrupted, to));
                }
            }
        }
    }

    @Test
    void deviceKeysOnlyThroughTheDevice() throws Exception {
        SM2refPublicKey ref = new SM2refPublicKey();
        ref.decode(SDSCmd.exportPublicKey(1, GlobalData.SGD_SM2_3));
        BigInteger x = new BigInteger(1, ref.getX());
        BigInteger y = new BigInteger(1, ref.getY());
        JCESM2PublicKey pub = new JCESM2PublicKey(new SM2KeyParameters(1, 2, false, 256, x, y));
        JCESM2PrivateKey pri = new JCESM2PrivateKey(new SM2PrivateKeyParameters(1, 2, 256, x, y, null),
                new SM2KeyParameters(1, 2, false, 256, x, y));
        byte[] c = run("SM2", Cipher.ENCRYPT_MODE, pub, DATA, "hsm");
        assertArrayEquals(DATA, run("SM2", Cipher.DECRYPT_MODE, pri, c, "hsm"));
        // the ciphertext of a device key is one of the point it names: soft encryption to it decrypts in the device
        JCESM2PublicKey values = new JCESM2PublicKey(new SM2KeyParameters(0, 0, false, 256, x, y));
        assertArrayEquals(DATA, run("SM2", Cipher.DECRYPT_MODE, pri, run("SM2", Cipher.ENCRYPT_MODE, values, DATA, "soft"), "hsm"));
        assertThrows(InvalidParameterException.class, () -> run("SM2", Cipher.ENCRYPT_MODE, pub, DATA, "soft"));

        // the device engine reads only the slice it is given
        SM2HsmEngine engine = new SM2HsmEngine();
        engine.init(true, new SM2KeyParameters(0, 0, false, 256, x, y));
        byte[] sliced = engine.processBlock(Arrays.concatenate(new byte[] { 9, 9 }, DATA, new byte[] { 7 }), 2, DATA.length);
        engine.init(false, new SM2PrivateKeyParameters(1, 2, 256, x, y, null));
        assertArrayEquals(DATA, engine.processBlock(Arrays.concatenate(new byte[] { 5 }, sliced, new byte[] { 6 }), 1, sliced.length));
    }

    @Test
    void deviceEncryptionFailureLogsNoPlaintext() throws Exception {
        SM2HsmEngine engine = new SM2HsmEngine();
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Level level = GlobalData.logger.getLevel();
        GlobalData.logger.addHandler(handler);
        GlobalData.logger.setLevel(Level.INFO);
        try {
            engine.init(true, new SM2KeyParameters(0, 0, false, 256, BigInteger.ONE, BigInteger.ONE));
            assertThrows(RuntimeCryptoException.class, () -> engine.processBlock(DATA, 0, DATA.length));
        } finally {
            GlobalData.logger.removeHandler(handler);
            GlobalData.logger.setLevel(level);
        }
        String all = String.join("\n", logged);
        assertTrue(all.contains("sm2PublicKeyEncryption error"), all);
        assertFalse(all.replace(" ", "").toUpperCase().contains(Hex.toHexString(DATA, 0, 8).toUpperCase()), all);
    }

    @Test
    void keyAgreement() throws Exception {
        KeyPair a = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        KeyPair b = KeyPairGenerator.getInstance("SM2", "SwxaJCE").generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("SM2", "SwxaJCE");
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        byte[] s1 = ka.generateSecret();
        KeyAgreement kb = KeyAgreement.getInstance("SM2", "SwxaJCE");
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        assertArrayEquals(s1, kb.generateSecret());
        assertEquals(32, s1.length);
        KeyAgreement kc = KeyAgreement.getInstance("SM2", "SwxaJCE");
        kc.init(a.getPrivate());
        kc.doPhase(a.getPublic(), true);
        assertFalse(Arrays.areEqual(s1, kc.generateSecret()));
    }
}
