package com.quatetix.jcajce.provider.util;

import com.quatetix.jcajce.provider.config.ConfigurableProvider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

public abstract class AsymmetricAlgorithmProvider extends AlgorithmProvider {

	/**
	 * Makes the OID name the algorithm's key factory and key pair generator, and registers the key
	 * converter for keys with that OID.
	 */
	protected void registerOid(ConfigurableProvider provider, ASN1ObjectIdentifier oid, String name,
			AsymmetricKeyInfoConverter keyFactory) {
		provider.addAlgorithm("Alg.Alias.KeyFactory." + oid, name);
		provider.addAlgorithm("Alg.Alias.KeyFactory.OID." + oid, name);
		provider.addAlgorithm("Alg.Alias.KeyPairGenerator." + oid, name);
		provider.addAlgorithm("Alg.Alias.KeyPairGenerator.OID." + oid, name);
		provider.addKeyInfoConverter(oid, keyFactory);
	}
}
