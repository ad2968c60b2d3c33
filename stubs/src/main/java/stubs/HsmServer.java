/*
 * Stand-in for the network HSM (not the real device). It speaks the HSM protocol that SDSCmd
 * writes, on 127.0.0.1, and computes every answer with Bouncy Castle. SM1 and SSF33 have no
 * public definition: it answers SDR_ALGNOTSUPPORT for them.
 *
 *   java -cp 'target/classes:target/lib/*' stubs.HsmServer PORT PASSWORD DIR
 *
 * Device keys live in memory by index. The servers of one JVM share them, as the HSMs of one
 * cluster hold the same keys. At start there is an SM2 signing and encryption pair at index 1
 * and an RSA-2048 pair at index 2. The first stand-in on a DIR writes them to DIR/hsm-keys.bin and
 * the certificates of their signing keys to DIR/sm2-1.cer and DIR/rsa-2.cer; a later one on that
 * DIR, in any JVM, loads the same keys from there.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

public class HsmServer implements Closeable {
    static final int SGD_RSA = 0x00010000, SGD_SM2_1 = 0x00020200, SGD_SM2_3 = 0x00020800;
    static final int SDR_UNKNOWERR = 0x01000001, SDR_PARDENY = 0x01000007, SDR_KEYNOTEXIST = 0x01000008,
            SDR_ALGNOTSUPPORT = 0x01000009, SDR_VERIFYERR = 0x0100000E, SDR_SYMOPERR = 0x0100000F;
    static final int KEY_STATUS_ENTRIES = 16;

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2);
    static final SecureRandom RANDOM = new SecureRandom();

    /** device keys by index: SM2 signing pairs, SM2 encryption pairs, RSA pairs, KEKs */
    static final Map<Integer, AsymmetricCipherKeyPair> SIGN_PAIRS = new ConcurrentHashMap<>();
    static final Map<Integer, AsymmetricCipherKeyPair> ENC_PAIRS = new ConcurrentHashMap<>();
    static final Map<Integer, AsymmetricCipherKeyPair> RSA_PAIRS = new ConcurrentHashMap<>();
    static final Map<Integer, byte[]> KEKS = new ConcurrentHashMap<>();

    static {
        SIGN_PAIRS.put(1, generate(SGD_SM2_1, 256));
        ENC_PAIRS.put(1, generate(SGD_SM2_3, 256));
        RSA_PAIRS.put(2, generate(SGD_RSA, 2048));
    }

    private final ServerSocket server;
    private final String password;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** requests answered, login included */
    public final AtomicInteger served = new AtomicInteger();

    public HsmServer(int port, String password, File dir) throws Exception {
        this.password = password;
        if (startKeys(dir)) {
            Certificates.write(new File(dir, "sm2-1.cer"), "HSM SM2 key 1", SIGN_PAIRS.get(1));
            Certificates.write(new File(dir, "rsa-2.cer"), "HSM RSA key 2", RSA_PAIRS.get(2));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "HsmServer-" + port);
        t.setDaemon(true);
        t.start();
    }

    /**
     * The HSMs of one pool hold the same keys: loads the start keys from DIR/hsm-keys.bin when a
     * stand-in wrote them there, else writes this JVM's there and answers true.
     */
    private static synchronized boolean startKeys(File dir) throws Exception {
        File file = new File(dir, "hsm-keys.bin");
        int[] types = { SGD_SM2_1, SGD_SM2_3, SGD_RSA };
        int[] indexes = { 1, 1, 2 };
        if (file.exists()) {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            for (int i = 0; i < types.length; i++) {
                pairs(types[i]).put(indexes[i], decodePair(types[i], block(b), block(b)));
            }
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < types.length; i++) {
            AsymmetricCipherKeyPair pair = pairs(types[i]).get(indexes[i]);
            out.writeBytes(concat(lengthPrefixed(encodePublic(pair)), lengthPrefixed(encodePrivate(pair))));
        }
        dir.mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        return true;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** stops listening and drops every connection */
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        HsmServer hsm = new HsmServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("HSM stand-in listening on 127.0.0.1:" + hsm.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "HsmServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static final class DeviceError extends Exception {
        final int code;

        DeviceError(int code) {
            this.code = code;
        }
    }

    private void serve(Socket s) {
        boolean loggedIn = false;
        try (DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            while (true) {
                int total = in.readInt();
                int taskSN = in.readInt();
                int command = in.readInt();
                byte[] params = new byte[total - 12];
                in.readFully(params);
                int error = 0;
                byte[] data = new byte[0];
                try {
                    ByteBuffer p = ByteBuffer.wrap(params);
                    if (command == 0x00010001) {
                        if (!Arrays.equals(block(p), password.getBytes())) {
                            throw new DeviceError(SDR_PARDENY);
                        }
                        loggedIn = true;
                    } else if (!loggedIn) {
                        throw new DeviceError(SDR_PARDENY);
                    } else {
                        data = handle(command, p);
                    }
                } catch (DeviceError e) {
                    error = e.code;
                } catch (Exception e) {
                    error = SDR_UNKNOWERR;
                }
                served.incrementAndGet();
                ByteBuffer reply = ByteBuffer.allocate(12 + data.length);
                reply.putInt(12 + data.length).putInt(taskSN).putInt(error).put(data);
                out.write(reply.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(s);
        }
    }

    private byte[] handle(int command, ByteBuffer p) throws Exception {
        switch (command) {
        case 0x00020001: // device info
            return lengthPrefixed(deviceInfo());
        case 0x00020002: // random
            return lengthPrefixed(random(p.getInt()));
        case 0x00020005: // key status
            return keyStatus(p.getInt());
        case 0x00040001: { // export public key
            int index = p.getInt();
            AsymmetricCipherKeyPair pair = pairs(p.getInt()).get(index);
            return lengthPrefixed(encodePublic(pair == null ? missing() : pair));
        }
        case 0x00040002: { // generate a key pair and return it
            int type = p.getInt();
            AsymmetricCipherKeyPair pair = generate(type, p.getInt());
            return concat(lengthPrefixed(encodePublic(pair)), lengthPrefixed(encodePrivate(pair)));
        }
        case 0x0004000E: { // generate a key pair stored at an index
            int type = p.getInt();
            int bits = p.getInt();
            pairs(type).put(p.getInt(), generate(type, bits));
            return new byte[0];
        }
        case 0x0004000F: { // import a key pair
            int type = p.getInt();
            p.getInt();
            int index = p.getInt();
            byte[] pub = block(p);
            pairs(type).put(index, decodePair(type, pub, block(p)));
            return new byte[0];
        }
        case 0x00040011: { // generate a KEK
            int index = p.getInt();
            KEKS.put(index, random(p.getInt()));
            return new byte[0];
        }
        case 0x00040012: { // import a KEK
            int index = p.getInt();
            KEKS.put(index, block(p));
            return new byte[0];
        }
        case 0x00080001: // RSA public key operation
        case 0x00080002: { // RSA private key operation
            int index = p.getInt();
            p.getInt();
            p.getInt();
            byte[] key = block(p);
            RSAKeyParameters rsa;
            if (key.length > 0) {
                rsa = (RSAKeyParameters) (command == 0x00080001 ? decodeRsaPublic(key)
                        : decodePair(SGD_RSA, null, key).getPrivate());
            } else {
                AsymmetricCipherKeyPair pair = RSA_PAIRS.get(index);
                if (pair == null) {
                    missing();
                }
                rsa = (RSAKeyParameters) (command == 0x00080001 ? pair.getPublic() : pair.getPrivate());
            }
            BigInteger result = new BigInteger(1, block(p)).modPow(rsa.getExponent(), rsa.getModulus());
            return lengthPrefixed(BigIntegers.asUnsignedByteArray((rsa.getModulus().bitLength() + 7) / 8, result));
        }
        case 0x00080003: // SM2 sign
        case 0x00080004: // SM2 verify
        case 0x00080005: // SM2 encrypt
        case 0x00080006: // SM2 decrypt
            return sm2(command, p);
        case 0x00100001: // symmetric encrypt
        case 0x00100002: // symmetric decrypt
            return lengthPrefixed(symmetric(command == 0x00100001, p));
        default:
            throw new DeviceError(SDR_ALGNOTSUPPORT);
        }
    }

    private byte[] sm2(int command, ByteBuffer p) throws Exception {
        int index = p.getInt();
        int usage = p.getInt();
        p.getInt();
        byte[] key = block(p);
        boolean usePrivate = command == 0x00080003 || command == 0x00080006;
        org.bouncycastle.crypto.CipherParameters param;
        if (key.length > 0) {
            param = usePrivate ? new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(key, 36, 68)),
                    SM2_DOMAIN) : sm2PublicKey(key);
        } else {
            AsymmetricCipherKeyPair pair = pairs(usage == 1 ? SGD_SM2_1 : SGD_SM2_3).get(index);
            if (pair == null) {
                missing();
            }
            param = usePrivate ? pair.getPrivate() : pair.getPublic();
        }
        byte[] data = block(p);
        if (command == 0x00080003 || command == 0x00080004) {
            // Bouncy Castle's SM2Signer feeds a Z value, built from the signer ID and public key,
            // into its digest ahead of the message. PresetDigest ignores both updates and returns
            // data from doFinal, so data is signed or checked as the finished hash itself, unlike
            // a real SM3 digest.
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new PresetDigest(data));
            if (command == 0x00080003) {
                signer.init(true, new ParametersWithRandom(param, RANDOM));
                byte[] rs = signer.generateSignature();
                return lengthPrefixed(concat(field64(Arrays.copyOfRange(rs, 0, 32)),
                        field64(Arrays.copyOfRange(rs, 32, 64))));
            }
            byte[] sig = block(p);
            signer.init(false, param);
            if (!signer.verifySignature(concat(Arrays.copyOfRange(sig, 32, 64), Arrays.copyOfRange(sig, 96, 128)))) {
                throw new DeviceError(SDR_VERIFYERR);
            }
            return new byte[0];
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        if (command == 0x00080005) {
            engine.init(true, new ParametersWithRandom(param, RANDOM));
            byte[] c = engine.processBlock(data, 0, data.length);
            // 04 | X | Y | C2 | C3  ->  x(64) | y(64) | M(32) | L(4) | C(L)
            int len = c.length - 97;
            return lengthPrefixed(concat(field64(Arrays.copyOfRange(c, 1, 33)), field64(Arrays.copyOfRange(c, 33, 65)),
                    Arrays.copyOfRange(c, 65 + len, c.length), ByteBuffer.allocate(4).putInt(len).array(),
                    Arrays.copyOfRange(c, 65, 65 + len)));
        }
        int len = ByteBuffer.wrap(data, 160, 4).getInt();
        byte[] c = concat(new byte[] { 4 }, Arrays.copyOfRange(data, 32, 64), Arrays.copyOfRange(data, 96, 128),
                Arrays.copyOfRange(data, 164, 164 + len), Arrays.copyOfRange(data, 128, 160));
        engine.init(false, param);
        try {
            return lengthPrefixed(engine.processBlock(c, 0, c.length));
        } catch (InvalidCipherTextException e) {
            throw new DeviceError(SDR_UNKNOWERR);
        }
    }

    private byte[] symmetric(boolean encrypt, ByteBuffer p) throws Exception {
        int algId = p.getInt();
        int keyType = p.getInt();
        int index = p.getInt();
        byte[] key = block(p);
        if (keyType == 1) {
            key = KEKS.get(index);
            if (key == null) {
                missing();
            }
        }
        byte[] iv = block(p);
        byte[] data = block(p);
        byte[] aad = p.hasRemaining() ? block(p) : new byte[0];
        BlockCipher engine;
        switch (algId >> 8) {
        case 0x04:
            engine = AESEngine.newInstance();
            break;
        case 0x08:
            engine = new DESedeEngine();
            break;
        case 0x20:
            engine = new SM4Engine();
            break;
        default:
            throw new DeviceError(SDR_ALGNOTSUPPORT);
        }
        KeyParameter keyParam = new KeyParameter(key);
        try {
            switch (algId & 0xff) {
            case 0x01:
                return runBlocks(new BufferedBlockCipher(engine), encrypt, keyParam, data);
            case 0x02:
                return runBlocks(new BufferedBlockCipher(CBCBlockCipher.newInstance(engine)), encrypt,
                        new ParametersWithIV(keyParam, iv), data);
            case 0x20: {
                StreamCipher ctr = (StreamCipher) SICBlockCipher.newInstance(engine);
                ctr.init(encrypt, new ParametersWithIV(keyParam, iv));
                byte[] out = new byte[data.length];
                ctr.processBytes(data, 0, data.length, out, 0);
                return out;
            }
            case 0x40: {
                AEADBlockCipher gcm = GCMBlockCipher.newInstance(engine);
                gcm.init(encrypt, new AEADParameters(keyParam, 128, iv, aad));
                byte[] out = new byte[gcm.getOutputSize(data.length)];
                int n = gcm.processBytes(data, 0, data.length, out, 0);
                n += gcm.doFinal(out, n);
                return Arrays.copyOf(out, n);
            }
            default:
                throw new DeviceError(SDR_ALGNOTSUPPORT);
            }
        } catch (DeviceError e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceError(SDR_SYMOPERR);
        }
    }

    private static byte[] runBlocks(BufferedBlockCipher cipher, boolean encrypt,
            org.bouncycastle.crypto.CipherParameters param, byte[] data) throws Exception {
        cipher.init(encrypt, param);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    /** a digest that ignores its input and gives the preset value: the device signs a given hash */
    private static final class PresetDigest implements Digest {
        private final byte[] value;

        PresetDigest(byte[] value) {
            this.value = value;
        }

        public String getAlgorithmName() {
            return "Preset";
        }

        public int getDigestSize() {
            return value.length;
        }

        public void update(byte in) {
        }

        public void update(byte[] in, int inOff, int len) {
        }

        public int doFinal(byte[] out, int outOff) {
            System.arraycopy(value, 0, out, outOff, value.length);
            return value.length;
        }

        public void reset() {
        }
    }

    private static Map<Integer, AsymmetricCipherKeyPair> pairs(int type) throws DeviceError {
        switch (type) {
        case SGD_RSA:
            return RSA_PAIRS;
        case SGD_SM2_1:
            return SIGN_PAIRS;
        case SGD_SM2_3:
            return ENC_PAIRS;
        default:
            throw new DeviceError(SDR_ALGNOTSUPPORT);
        }
    }

    static AsymmetricCipherKeyPair generate(int type, int bits) {
        if (type == SGD_RSA) {
            RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
            gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits, 80));
            return gen.generateKeyPair();
        }
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(SM2_DOMAIN, RANDOM));
        return gen.generateKeyPair();
    }

    private byte[] keyStatus(int keyType) throws DeviceError {
        Map<Integer, ?> keys = keyType == 1 ? RSA_PAIRS : keyType == 2 ? SIGN_PAIRS : keyType == 3 ? KEKS : null;
        if (keys == null) {
            throw new DeviceError(SDR_ALGNOTSUPPORT);
        }
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * KEY_STATUS_ENTRIES).putInt(KEY_STATUS_ENTRIES);
        for (int i = 1; i <= KEY_STATUS_ENTRIES; i++) {
            b.putInt(keys.containsKey(i) ? 1 : 0);
        }
        return b.array();
    }

    private byte[] deviceInfo() {
        ByteBuffer b = ByteBuffer.allocate(40 + 16 + 16 + 4 * 7);
        b.put(Arrays.copyOf("Quatetix test stand-in".getBytes(), 40));
        b.put(Arrays.copyOf("HsmServer".getBytes(), 16));
        b.put(Arrays.copyOf(String.valueOf(getPort()).getBytes(), 16));
        b.putInt(1).putInt(1);
        b.putInt(SGD_RSA | SGD_SM2_1 | SGD_SM2_3).putInt(0);
        b.putInt(0x2000 | 0x0800 | 0x0400).putInt(0).putInt(1 << 20);
        return b.array();
    }

    private static AsymmetricCipherKeyPair missing() throws DeviceError {
        throw new DeviceError(SDR_KEYNOTEXIST);
    }

    static byte[] encodePublic(AsymmetricCipherKeyPair pair) {
        if (pair.getPublic() instanceof RSAKeyParameters) {
            RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
            return concat(bits(pub.getModulus()), fixed(pub.getModulus(), 256), fixed(pub.getExponent(), 256));
        }
        ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
        return concat(ByteBuffer.allocate(4).putInt(256).array(),
                fixed(pub.getQ().getAffineXCoord().toBigInteger(), 64),
                fixed(pub.getQ().getAffineYCoord().toBigInteger(), 64));
    }

    static byte[] encodePrivate(AsymmetricCipherKeyPair pair) {
        if (pair.getPrivate() instanceof RSAPrivateCrtKeyParameters) {
            RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) pair.getPrivate();
            return concat(bits(k.getModulus()), fixed(k.getModulus(), 256), fixed(k.getPublicExponent(), 256),
                    fixed(k.getExponent(), 256), fixed(k.getP(), 128), fixed(k.getQ(), 128), fixed(k.getDP(), 128),
                    fixed(k.getDQ(), 128), fixed(k.getQInv(), 128));
        }
        return concat(ByteBuffer.allocate(4).putInt(256).array(),
                fixed(((ECPrivateKeyParameters) pair.getPrivate()).getD(), 64));
    }

    private static AsymmetricCipherKeyPair decodePair(int type, byte[] pub, byte[] pri) throws DeviceError {
        if (type == SGD_RSA) {
            BigInteger[] v = new BigInteger[8];
            int[] sizes = { 256, 256, 256, 128, 128, 128, 128, 128 };
            for (int i = 0, off = 4; i < 8; off += sizes[i], i++) {
                v[i] = new BigInteger(1, Arrays.copyOfRange(pri, off, off + sizes[i]));
            }
            return new AsymmetricCipherKeyPair(new RSAKeyParameters(false, v[0], v[1]),
                    new RSAPrivateCrtKeyParameters(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
        }
        pairs(type);
        return new AsymmetricCipherKeyPair(sm2PublicKey(pub),
                new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(pri, 36, 68)), SM2_DOMAIN));
    }

    private static ECPublicKeyParameters sm2PublicKey(byte[] pub) {
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(pub, 36, 68)),
                new BigInteger(1, Arrays.copyOfRange(pub, 100, 132))), SM2_DOMAIN);
    }

    private static RSAKeyParameters decodeRsaPublic(byte[] pub) {
        return new RSAKeyParameters(false, new BigInteger(1, Arrays.copyOfRange(pub, 4, 260)),
                new BigInteger(1, Arrays.copyOfRange(pub, 260, 516)));
    }

    private static byte[] bits(BigInteger modulus) {
        return ByteBuffer.allocate(4).putInt(modulus.bitLength()).array();
    }

    private static byte[] fixed(BigInteger value, int size) {
        return BigIntegers.asUnsignedByteArray(size, value);
    }

    private static byte[] field64(byte[] value32) {
        return concat(new byte[32], value32);
    }

    private static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    private static byte[] block(ByteBuffer p) {
        byte[] out = new byte[p.getInt()];
        p.get(out);
        return out;
    }

    private static byte[] lengthPrefixed(byte[] data) {
        return concat(ByteBuffer.allocate(4).putInt(data.length).array(), data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
