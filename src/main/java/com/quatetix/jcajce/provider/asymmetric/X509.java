/*
 * Registers the X.509 certificate factory with a provider, mapping the service name to the
 * implementing class by name and adding X509 as an alias.
 */
package com.quatetix.jcajce.provider.asymmetric;

import com.quatetix.jcajce.provider.config.ConfigurableProvider;
import com.quatetix.jcajce.provider.util.AlgorithmProvider;

/**
 * Registers the X.509 certificate factory, which gives SM2 certificates a JCESM2PublicKey.
 */
public class X509 {

	public static class Mappings extends AlgorithmProvider {
		public Mappings() {
		}

		public void configure(ConfigurableProvider provider) {
			provider.addAlgorithm("CertificateFactory.X.509", "com.quatetix.jcajce.provider.asymmetric.x509.CertificateFactory");
			// The alias points at the X.509 entry, so either name finds the same factory.
			provider.addAlgorithm("Alg.Alias.CertificateFactory.X509", "X.509");
		}
	}
}
