package com.quatetix.jcajce.provider.symmetric;

import com.quatetix.jcajce.provider.util.AlgorithmProvider;

/**
 * A Mappings class of symmetric algorithms.
 */
public abstract class SymmetricAlgorithmProvider extends AlgorithmProvider {
}
