package com.quatetix.jcajce.provider.config;

/**
 * The configuration of a provider.
 */
public interface ProviderConfiguration {
}
