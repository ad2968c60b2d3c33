/*
 * Adapts an SM2 key-pair engine to the JCA KeyPairGenerator API. The no-argument constructor picks
 * the engine and initializes it with a 256-bit parameter set built on defaultG and a new
 * SecureRandom, so generateKeyPair works without an initialize call. initialize(int, SecureRandom)
 * rebuilds that set with the caller's values, and generateKeyPair wraps the engine's pair as JCE
 * key objects.
 */
package com.quatetix.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.quatetix.crypto.generators.SM2HsmKeyPairGenerator;
import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2KeyParameters;
import com.quatetix.crypto.params.SM2Point;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.jce.exception.NotSupportException;
import com.quatetix.jce.provider.SwxaProvider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KeyPairGeneratorSpi extends KeyPairGenerator
{
    public KeyPairGeneratorSpi(String algorithmName)
    {
        super(algorithmName);
    }

    static final BigInteger defaultPublicExponent = BigInteger.valueOf(0x10001);
    static final int defaultTests = 12;

    static final BigInteger defaultGx = new BigInteger(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            16);

    static final BigInteger defaultGy = new BigInteger(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
            16);

    /**
     * The internal SM2KeyPairGenerator object that this object
     * is a wrapper for.
     */
    SM2KeyGenerationParameters param;
    SM2KeyPairGenerator engine;

    /**
     * Built once from defaultGx and defaultGy and shared by every parameter set this class
     * creates, including those from initialize.
     */
    static final SM2Point defaultG = new SM2Point(defaultGx, defaultGy);

    public KeyPairGeneratorSpi()
    {
        super("SM2");
        engine = new SM2KeyPairGenerator();
        // When SwxaProvider reports an HSM for SM2 key-pair generation, the software engine made
        // just above is replaced by the HSM engine; either way the same init follows.
        if(SwxaProvider.isHsm(null,"KeyPairGenerator","SM2")){
        	engine=new SM2HsmKeyPairGenerator();
        }
        param = new SM2KeyGenerationParameters(defaultG, new SecureRandom(), 256, defaultTests);
        engine.init(param);
    }
    @Override
    public void initialize(int strength, SecureRandom random){
        // Replaces the stored parameters and re-initializes the engine; the point and test count
        // stay fixed, and only strength and randomness come from the caller.
        param = new SM2KeyGenerationParameters(defaultG, random,strength, defaultTests);
        engine.init(param);
    }
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new NotSupportException("not support");
    }
    @Override
	public KeyPair generateKeyPair() {
    	AsymmetricCipherKeyPair pair = engine.generateKeyPair();
        SM2KeyParameters pub = (SM2KeyParameters)pair.getPublic();
        SM2PrivateKeyParameters priv = (SM2PrivateKeyParameters)pair.getPrivate();
        JCESM2PublicKey publicKey = new JCESM2PublicKey(pub);
        // The private key is also given the public parameters, so it carries the matching public
        // point.
        JCESM2PrivateKey privateKey = new JCESM2PrivateKey(priv,pub);
        return new KeyPair(publicKey, privateKey);
	}
    
}
