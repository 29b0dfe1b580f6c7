package com.quavaren.wallaby.feature;

/**
 * Marks a feature fragment with its own back stack: its host makes it the primary navigation
 * fragment.
 */
public interface FeatureWithNav {
}
