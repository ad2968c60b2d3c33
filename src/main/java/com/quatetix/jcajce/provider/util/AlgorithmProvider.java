package com.quatetix.jcajce.provider.util;

import com.quatetix.jcajce.provider.config.ConfigurableProvider;

/**
 * A Mappings class: registers its algorithms with a provider.
 */
public abstract class AlgorithmProvider {
	public abstract void configure(ConfigurableProvider provider);
}
