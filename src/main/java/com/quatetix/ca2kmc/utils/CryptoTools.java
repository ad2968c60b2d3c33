/*
 * Computes digests and signatures on the CA side and checks signatures made by others. digest
 * either hashes Z before the data for SM2 or picks a Bouncy Castle digest by OID. sign uses a key
 * held in the HSM from SDSFactory: through the SwxaJCE provider for SM3WithSM2, or, for RSA names,
 * by building the PKCS #1 v1.5 block here and letting the device apply the raw private key. The
 * RSA path calls digest, and sign and verify report failures as CryptoException.
 */
package com.quatetix.ca2kmc.utils;

import com.quatetix.ca2kmc.exceptions.CryptoException;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.signers.SM2Signer;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.jcajce.provider.asymmetric.sm2.JCESM2PrivateKey;
import com.quatetix.jce.provider.SwxaProvider;
import com.quatetix.util.Bytes;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Digests, and signatures with the CA's key held in the HSM.
 */
public class CryptoTools {
	/**
	 * A private provider instance handed straight to MessageDigest.getInstance, so digests work
	 * without registering Bouncy Castle globally.
	 */
	private static final BouncyCastleProvider DIGESTS = new BouncyCastleProvider();

	/**
	 * With sm2PubKeyWithId (X | Y | ID): SM3(Z | data); otherwise the digest that
	 * AlgorithmTools.getDigestOID names.
	 */
	public static byte[] digest(String alg, byte[] data, byte[] sm2PubKeyWithId) throws Exception {
		if (sm2PubKeyWithId != null) {
			// Bytes 0-31 are X, bytes 32-63 are Y and the rest is the user ID; exactly 64 bytes
			// gives an empty ID, and fewer than 64 makes copyOfRange throw.
			byte[] z = SM2Signer.getZ(Arrays.copyOfRange(sm2PubKeyWithId, 64, sm2PubKeyWithId.length),
					new BigInteger(1, Arrays.copyOfRange(sm2PubKeyWithId, 0, 32)),
					new BigInteger(1, Arrays.copyOfRange(sm2PubKeyWithId, 32, 64)));
			SM3Digest sm3 = new SM3Digest();
			sm3.update(z, 0, z.length);
			sm3.update(data, 0, data.length);
			byte[] out = new byte[sm3.getDigestSize()];
			sm3.doFinal(out, 0);
			return out;
		}
		String oid = AlgorithmTools.getDigestOID(alg);
		if (oid == null) {
			throw new CryptoException("Unsupport digest algorithm: " + alg);
		}
		return MessageDigest.getInstance(oid, DIGESTS).digest(data);
	}

	/**
	 * Signs data with the device key at keyIndex: SM3WithSM2 through SwxaJCE, the RSA names as
	 * PKCS #1 v1.5 through the device's RSA private key operation.
	 */
	public static byte[] sign(String alg, int keyIndex, byte[] data) throws CryptoException {
		try {
			ISDSCrypto device = SDSFactory.getInstance();
			if (alg.equalsIgnoreCase(AlgorithmConstants.SIGALG_SM3_WITH_SM2)) {
				// The private key stays in the device: the public point is exported and decoded
				// only so the JCE key objects can carry x and y next to keyIndex, with d left
				// null.
				SM2refPublicKey pub = new SM2refPublicKey();
				pub.decode(device.exportPublicKey(keyIndex, GlobalData.SGD_SM2_1));
				BigInteger x = new BigInteger(1, pub.getX());
				BigInteger y = new BigInteger(1, pub.getY());
				Signature signature = Signature.getInstance(alg, SwxaProvider.PROVIDER_NAME);
				signature.initSign(new JCESM2PrivateKey(new SM2PrivateKeyParameters(keyIndex,
						GlobalData.KEY_USAGE_SIGN, 256, x, y, null), new SM2KeyParameters(keyIndex,
						GlobalData.KEY_USAGE_SIGN, false, 256, x, y)));
				signature.update(data);
				return signature.sign();
			}
			String digestOid = AlgorithmTools.getDigestOID(alg);
			// Only names ending in RSA with a known digest OID continue; all others fail here with
			// the unsupported-algorithm message.
			if (digestOid == null || !alg.toUpperCase().endsWith("RSA")) {
				throw new CryptoException("Unsupport signature algorithm: " + alg);
			}
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid),
					DERNull.INSTANCE), digest(alg, data, null)).getEncoded(ASN1Encoding.DER);
			int bits = Bytes.bytes2int(device.exportPublicKey(keyIndex, GlobalData.SGD_RSA));
			// PKCS #1 v1.5 block type 1: 00 01 FF .. FF 00 DigestInfo
			byte[] block = new byte[(bits + 7) / 8];
			// Example with 2048 bits and a 51-byte SHA-256 DigestInfo: the block is 256 bytes,
			// 0xFF fills indexes 2-203, index 204 stays 0 as the separator, DigestInfo fills
			// 205-255, and index 0 stays 0 from allocation.
			Arrays.fill(block, 2, block.length - digestInfo.length - 1, (byte) 0xff);
			block[1] = 1;
			System.arraycopy(digestInfo, 0, block, block.length - digestInfo.length, digestInfo.length);
			return device.rsaPrivateKeyOperation(keyIndex, block);
		} catch (CryptoException e) {
			// Rethrown as is, so the unsupported-algorithm message isn't wrapped in the generic
			// HSM error.
			throw e;
		} catch (Exception e) {
			throw new CryptoException("Sign with HSM key " + keyIndex + " error", e);
		}
	}

	/**
	 * Verifies sig, the signature bytes or the DER OCTET STRING that holds them.
	 */
	public static boolean verify(String alg, PublicKey key, byte[] data, byte[] sig) throws CryptoException {
		byte[] value = sig;
		try {
			// Only a DER OCTET STRING is unwrapped. Input that fails to parse, or that parses as
			// another type such as an ECDSA or SM2 SEQUENCE, is used unchanged.
			ASN1Primitive p = ASN1Primitive.fromByteArray(sig);
			if (p instanceof ASN1OctetString) {
				value = ((ASN1OctetString) p).getOctets();
			}
		} catch (Exception e) {
			// not DER: the signature bytes themselves
		}
		try {
			// Unlike sign, this takes the first registered provider that supports alg.
			Signature signature = Signature.getInstance(alg);
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(value);
		} catch (Exception e) {
			throw new CryptoException("Verify " + alg + " signature error", e);
		}
	}
}
