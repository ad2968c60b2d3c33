/*
 * Converts JCE key objects into SM2 key parameter objects for the crypto layer, always with a bit
 * size of BITS. The JCESM2 variants carry over the key's own index and type, while the generic EC
 * variants pass the fixed values 0 and 2 for them.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.crypto.CipherParameters;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

public class SM2Util
{
    public static final int BITS = 256;
    
    public static CipherParameters generatePublicKeyParameter(
            JCESM2PublicKey key)
    {
        return new SM2KeyParameters(key.getKeyIndex(),key.getKeyType(),false,BITS,key.getW().getAffineX(),key.getW().getAffineY());
    }

    public static CipherParameters generatePrivateKeyParameter(
            JCESM2PrivateKey key)
    {
        return new SM2PrivateKeyParameters(key.getKeyIndex(),key.getKeyType(),BITS,key.getW().getAffineX(),key.getW().getAffineY(), key.getS());
    }
    
    public static CipherParameters generateECPublicKeyParameter(
            ECPublicKey key)
    {
        return new SM2KeyParameters(0,2,false,BITS,key.getW().getAffineX(),key.getW().getAffineY());
    }

    public static CipherParameters generateECPrivateKeyParameter(
            ECPrivateKey key)
    {
        // Only the private scalar is available from an ECPrivateKey here, so both point
        // coordinates are passed as null.
        return new SM2PrivateKeyParameters(0,2,BITS,null,null, key.getS());
    }
}
