/*
 * Implements SM2 JCE signatures over a digest of the data. Init converts the key to engine
 * parameters, sets up SM2SignatureEncoding for signing or verifying, and fixes the optional Z
 * prefix from the public point. Updates feed the digest. engineSign and engineVerify finish the
 * digest, restart it with Z, and hand the hash to the encoding. So after one init, the instance
 * can sign or verify message after message. Each nested subclass only chooses the digest and
 * whether Z is used.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import com.quatetix.crypto.encodings.SM2SignatureEncoding;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.RIPEMD256Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * SM2 signatures over a digest of the message: SM3WithSM2 hashes Z | message with SM3, noneSM2
 * takes the data as the digest, the others use their digest alone.
 */
public class DigestSignatureSpi extends SignatureSpi {
	/**
	 * Reused across messages; hash() and restart() reset it after each use.
	 */
	private final Digest digest;
	/**
	 * True only for SM3WithSM2Encryption.
	 */
	private final boolean withZ;
	/**
	 * Does the SM2 sign and verify work and the signature encoding.
	 */
	private final SM2SignatureEncoding cipher = new SM2SignatureEncoding();
	/**
	 * The Z value of the current key, or null when Z is not used; it is kept so each restart can
	 * feed it again.
	 */
	private byte[] z;

	protected DigestSignatureSpi(Digest digest, boolean withZ) {
		this.digest = digest;
		this.withZ = withZ;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		CipherParameters param;
		if (publicKey instanceof JCESM2PublicKey) {
			param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) publicKey);
		} else if (publicKey instanceof ECPublicKey) {
			param = SM2Util.generateECPublicKeyParameter((ECPublicKey) publicKey);
		} else {
			throw new InvalidKeyException("can't recognise key type in SM2 signature: " + publicKey);
		}
		// The converted parameter must be an SM2KeyParameters for its coordinates to be read;
		// otherwise the cast throws ClassCastException.
		SM2KeyParameters key = (SM2KeyParameters) param;
		cipher.init(false, param);
		// Verification takes Z from the public key being checked against.
		start(key.getX(), key.getY());
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		CipherParameters param;
		if (privateKey instanceof JCESM2PrivateKey) {
			param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) privateKey);
		} else if (privateKey instanceof ECPrivateKey) {
			param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey) privateKey);
		} else {
			throw new InvalidKeyException("can't recognise key type in SM2 signature: " + privateKey);
		}
		SM2PrivateKeyParameters key = (SM2PrivateKeyParameters) param;
		// The random source is wrapped only when one is given.
		cipher.init(true, random == null ? param : new ParametersWithRandom(param, random));
		// When the private parameters carry no public point, it is derived from d so that Z can
		// still be computed.
		if (key.getX() == null) {
			BigInteger[] xy = JCESM2PublicKey.point(key.getD());
			start(xy[0], xy[1]);
		} else {
			start(key.getX(), key.getY());
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		engineInitSign(privateKey, null);
	}

	/** resets the digest, and for SM3WithSM2 starts it with Z of the public key */
	private void start(BigInteger x, BigInteger y) {
		// Z uses SM2Signer.DEFAULT_ID, so only signatures made with that identity verify here.
		z = withZ ? SM2Signer.getZ(SM2Signer.DEFAULT_ID, x, y) : null;
		restart();
	}

	private void restart() {
		digest.reset();
		// Feeding Z after every reset makes each message hash cover Z followed by the message.
		if (z != null) {
			digest.update(z, 0, z.length);
		}
	}

	@Override
	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	/**
	 * Sizes the buffer from the digest: 32 bytes for SM3, 64 for SHA-512, and for NullDigest the
	 * number of bytes written.
	 */
	private byte[] hash() {
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		// Restarting right after doFinal readies the digest, with Z, for the next message without
		// a new init.
		restart();
		return hash;
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			byte[] hash = hash();
			return cipher.sign(hash, 0, hash.length);
		} catch (Exception e) {
			// Any failure in signing, checked or unchecked, surfaces as a SignatureException
			// carrying the cause.
			throw new SignatureException(e.toString(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// Unlike signing, exceptions from verify propagate unwrapped.
		byte[] hash = hash();
		return cipher.verify(sigBytes, 0, sigBytes.length, hash, 0, hash.length);
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException("engineGetParameter unsupported");
	}

	/**
	 * NullDigest returns exactly the bytes written, so the caller's data is used as the hash
	 * itself.
	 */
	public static class noneSM2 extends DigestSignatureSpi {
		public noneSM2() {
			super(new NullDigest(), false);
		}
	}

	/**
	 * The only variant that prefixes the message with Z.
	 */
	public static class SM3WithSM2Encryption extends DigestSignatureSpi {
		public SM3WithSM2Encryption() {
			super(new SM3Digest(), true);
		}
	}

	/**
	 * SM3 over the message alone, with no Z prefix.
	 */
	public static class SM3WithoutKeyWithSM2Encryption extends DigestSignatureSpi {
		public SM3WithoutKeyWithSM2Encryption() {
			super(new SM3Digest(), false);
		}
	}

	public static class MD2WithSM2Encryption extends DigestSignatureSpi {
		public MD2WithSM2Encryption() {
			super(new MD2Digest(), false);
		}
	}

	public static class MD4WithSM2Encryption extends DigestSignatureSpi {
		public MD4WithSM2Encryption() {
			super(new MD4Digest(), false);
		}
	}

	public static class MD5WithSM2Encryption extends DigestSignatureSpi {
		public MD5WithSM2Encryption() {
			super(new MD5Digest(), false);
		}
	}

	public static class SHA1WithSM2Encryption extends DigestSignatureSpi {
		public SHA1WithSM2Encryption() {
			super(new SHA1Digest(), false);
		}
	}

	public static class SHA224WithSM2Encryption extends DigestSignatureSpi {
		public SHA224WithSM2Encryption() {
			super(new SHA224Digest(), false);
		}
	}

	public static class SHA256WithSM2Encryption extends DigestSignatureSpi {
		public SHA256WithSM2Encryption() {
			super(new SHA256Digest(), false);
		}
	}

	public static class SHA384WithSM2Encryption extends DigestSignatureSpi {
		public SHA384WithSM2Encryption() {
			super(new SHA384Digest(), false);
		}
	}

	public static class SHA512WithSM2Encryption extends DigestSignatureSpi {
		public SHA512WithSM2Encryption() {
			super(new SHA512Digest(), false);
		}
	}

	public static class RIPEMD160WithSM2Encryption extends DigestSignatureSpi {
		public RIPEMD160WithSM2Encryption() {
			super(new RIPEMD160Digest(), false);
		}
	}

	public static class RIPEMD128WithSM2Encryption extends DigestSignatureSpi {
		public RIPEMD128WithSM2Encryption() {
			super(new RIPEMD128Digest(), false);
		}
	}

	public static class RIPEMD256WithSM2Encryption extends DigestSignatureSpi {
		public RIPEMD256WithSM2Encryption() {
			super(new RIPEMD256Digest(), false);
		}
	}
}
