/*
 * Keeps provider parameters in a map keyed by name; setting a name again replaces its earlier
 * value.
 */
package com.quatetix.jce.provider;

import com.quatetix.jcajce.provider.config.ProviderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters set on SwxaProvider, by name.
 */
class BouncyCastleProviderConfiguration implements ProviderConfiguration {
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	void setParameter(String parameterName, Object parameter) {
		parameters.put(parameterName, parameter);
	}
}
