package com.quatetix.jcajce.provider.config;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

/**
 * What the Mappings classes register algorithms with.
 */
public interface ConfigurableProvider {

	void setParameter(String parameterName, Object parameter);

	void addAlgorithm(String key, String value);

	void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className);

	/** registers the entry under key + ".HSM", the name the device routing looks up */
	void addAlgorithmHsm(String key, String value);

	void addAlgorithmHsm(String type, ASN1ObjectIdentifier oid, String className);

	boolean hasAlgorithm(String type, String name);

	void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter);
}
