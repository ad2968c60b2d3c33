/*
 * Keeps SM2Signer's init, encode and decode but hands the arithmetic to the device. sign copies
 * the digest, has the device sign it with either the raw d (key index 0) or a device key named by
 * index and type, and DER-encodes r and s. verify decodes the DER signature, refuses values that
 * can't fit, and has the device check it against the public point or the indexed key.
 */
package com.quatetix.crypto.signers;

import com.quatetix.crypto.RuntimeCryptoException;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;

/**
 * SM2 signatures made and checked by the device: key index 0 sends the key values, another index
 * names a key held in the device.
 */
public class SM2HsmSigner extends SM2Signer {

	@Override
	public byte[] sign(byte[] e, int off, int len) {
		byte[] hash = new byte[len];
		System.arraycopy(e, off, hash, 0, len);
		try {
			ISDSCrypto device = SDSFactory.getInstance();
			SM2refSignature sig;
			if (key.getKeyIndex() == 0) {
				BigInteger d = ((SM2PrivateKeyParameters) key).getD();
				// Index 0 needs an SM2PrivateKeyParameters holding d, or the cast fails; d goes to
				// the device as a 32-byte unsigned array.
				sig = device.sm2Sign(new SM2refPrivateKey(BigIntegerUitl.asUnsigned32ByteArray(d)), hash);
			} else {
				sig = device.sm2Sign(key.getKeyIndex(), key.getKeyType(), hash);
			}
			return encode(new BigInteger(1, sig.getR()), new BigInteger(1, sig.getS()));
		} catch (Exception ex) {
			throw new RuntimeCryptoException("SM2 sign on HSM error", ex);
		}
	}

	@Override
	public boolean verify(byte[] e, int off, int len, byte[] sigBytes, int sigOff, int sigLen) {
		BigInteger[] rs = decode(sigBytes, sigOff, sigLen);
		// Negative values, or values wider than 256 bits, can't fit the 32-byte fields, so they
		// fail here; unlike in SM2Signer, zero and values at or above n are left for the device.
		if (rs == null || rs[0].bitLength() > 256 || rs[1].bitLength() > 256 || rs[0].signum() < 0
				|| rs[1].signum() < 0) {
			return false;
		}
		byte[] hash = new byte[len];
		System.arraycopy(e, off, hash, 0, len);
		SM2refSignature sig = new SM2refSignature(BigIntegerUitl.asUnsigned32ByteArray(rs[0]),
				BigIntegerUitl.asUnsigned32ByteArray(rs[1]));
		try {
			ISDSCrypto device = SDSFactory.getInstance();
			if (key.getKeyIndex() == 0) {
				SM2refPublicKey pub = new SM2refPublicKey(BigIntegerUitl.asUnsigned32ByteArray(key.getX()),
						BigIntegerUitl.asUnsigned32ByteArray(key.getY()));
				return device.sm2Verify(pub, hash, sig);
			}
			return device.sm2Verify(key.getKeyIndex(), key.getKeyType(), hash, sig);
		} catch (Exception ex) {
			throw new RuntimeCryptoException("SM2 verify on HSM error", ex);
		}
	}
}
