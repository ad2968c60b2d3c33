/*
 * Registers SM2 services with a configurable provider: the key factory, key pair generator,
 * signatures, key agreement and cipher. Each JCA service name is mapped to an implementation class
 * name under one package prefix. The signature, key agreement and cipher entries are name-to-class
 * strings only. The key factory is the one class instantiated here, as a converter shared by the
 * object identifier registrations. Alias entries map extra names to names registered in the same
 * call, so a short name or an identifier string resolves to the same implementation.
 */
package com.quatetix.jcajce.provider.asymmetric;

import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.jcajce.provider.asymmetric.sm2.KeyFactorySpi;
import com.quatetix.jcajce.provider.config.ConfigurableProvider;
import com.quatetix.jcajce.provider.util.AsymmetricAlgorithmProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

public class SM2
{
    /**
     * Every class name string below is resolved against this package. A class renamed or moved
     * there must be updated here too, since nothing checks these strings at compile time.
     */
    private static final String PREFIX = "com.quatetix.jcajce.provider.asymmetric.sm2.";

    public static class Mappings
        extends AsymmetricAlgorithmProvider
    {
        public Mappings()
        {
        }

        /**
         * Only adds entries to the given provider; the order of the alias lines does not matter to
         * the code shown, as each names an entry added in this method.
         */
        public void configure(ConfigurableProvider provider)
        {
            provider.addAlgorithm("KeyFactory.SM2", PREFIX + "KeyFactorySpi");
            provider.addAlgorithm("KeyPairGenerator.SM2", PREFIX + "KeyPairGeneratorSpi");

            // One instance is shared by all four identifier registrations, so each of them
            // converts encoded keys the same way.
            AsymmetricKeyInfoConverter keyFact = new KeyFactorySpi();

            registerOid(provider, GBObjectIdentifiers.sm2, "SM2", keyFact);
            registerOid(provider, GBObjectIdentifiers.sm2_1, "SM2", keyFact);
            registerOid(provider, GBObjectIdentifiers.sm2_2, "SM2", keyFact);
            registerOid(provider, GBObjectIdentifiers.sm2_3, "SM2", keyFact);

           
            // Plain SM2 signing with no digest step, mapped to the noneSM2 inner class; the alias
            // below makes SM2Encryption a second name for it.
            provider.addAlgorithm("Signature.SM2", PREFIX + "DigestSignatureSpi$noneSM2");
           
            provider.addAlgorithm("Alg.Alias.Signature.SM2Encryption", "SM2");
           

            provider.addAlgorithm("Signature.SM3WithSM2Encryption", PREFIX + "DigestSignatureSpi$SM3WithSM2Encryption");
            // Lets this signature be looked up by its dotted object identifier string instead of
            // its name.
            provider.addAlgorithm("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WithSM2Encryption");
            

            provider.addAlgorithm("Signature.SM3WithoutKeyWithSM2Encryption", PREFIX + "DigestSignatureSpi$SM3WithoutKeyWithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SM3WithoutKeyWithSM2", "SM3WithoutKeyWithSM2Encryption");

            provider.addAlgorithm("Alg.Alias.Signature.SM3WithSM2", "SM3WithSM2Encryption");
            // SM3WithSM2 and SM3WithKeyWithSM2 both resolve to the SM3WithSM2Encryption class,
            // while SM3WithoutKeyWithSM2 has its own class above.
            provider.addAlgorithm("Alg.Alias.Signature.SM3WithKeyWithSM2", "SM3WithSM2Encryption");
    
            provider.addAlgorithm("Signature.MD2WithSM2Encryption", PREFIX + "DigestSignatureSpi$MD2WithSM2Encryption");
            provider.addAlgorithm("Signature.MD4WithSM2Encryption", PREFIX + "DigestSignatureSpi$MD4WithSM2Encryption");
            provider.addAlgorithm("Signature.MD5WithSM2Encryption", PREFIX + "DigestSignatureSpi$MD5WithSM2Encryption");
            provider.addAlgorithm("Signature.SHA1WithSM2Encryption", PREFIX + "DigestSignatureSpi$SHA1WithSM2Encryption");
            provider.addAlgorithm("Signature.SHA224WithSM2Encryption", PREFIX + "DigestSignatureSpi$SHA224WithSM2Encryption");
            provider.addAlgorithm("Signature.SHA256WithSM2Encryption", PREFIX + "DigestSignatureSpi$SHA256WithSM2Encryption");
            provider.addAlgorithm("Signature.SHA384WithSM2Encryption", PREFIX + "DigestSignatureSpi$SHA384WithSM2Encryption");
            provider.addAlgorithm("Signature.SHA512WithSM2Encryption", PREFIX + "DigestSignatureSpi$SHA512WithSM2Encryption");
            provider.addAlgorithm("Signature.RIPEMD160WithSM2Encryption", PREFIX + "DigestSignatureSpi$RIPEMD160WithSM2Encryption");
            provider.addAlgorithm("Signature.RIPEMD128WithSM2Encryption", PREFIX + "DigestSignatureSpi$RIPEMD128WithSM2Encryption");
            provider.addAlgorithm("Signature.RIPEMD256WithSM2Encryption", PREFIX + "DigestSignatureSpi$RIPEMD256WithSM2Encryption");

            // Short names without the Encryption suffix. SHA1 also has a slash form, and the
            // RIPEMD variants are reachable only by their full names.
            provider.addAlgorithm("Alg.Alias.Signature.MD2WithSM2", "MD2WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.MD4WithSM2", "MD4WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.MD5WithSM2", "MD5WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA1/SM2", "SHA1WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA1WithSM2", "SHA1WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA224WithSM2", "SHA224WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA256WithSM2", "SHA256WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA384WithSM2", "SHA384WithSM2Encryption");
            provider.addAlgorithm("Alg.Alias.Signature.SHA512WithSM2", "SHA512WithSM2Encryption");

            provider.addAlgorithm("KeyAgreement.SM2", PREFIX + "JCESM2KeyAgreement");
                        
            provider.addAlgorithm("Cipher.SM2", PREFIX + "CipherSpi$SM2");
            // The same cipher class is also registered under the string forms of two object
            // identifiers, so a Cipher can be requested by the SM2 name or by either identifier.
            provider.addAlgorithm("Cipher." + PKCSObjectIdentifiers.ecPublicKey, PREFIX + "CipherSpi$SM2");
            provider.addAlgorithm("Cipher." + GBObjectIdentifiers.sm2, PREFIX + "CipherSpi$SM2");

        }
       
    }

}
