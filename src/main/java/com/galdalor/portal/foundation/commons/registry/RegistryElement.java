package com.galdalor.portal.foundation.commons.registry;

import java.util.Set;

/**
 * Registry element interface which will be implemented by all foundation registry components as the user profile
 * transformers for e.g.
 *
 *
 * @param <T> The key or multiple keys of the element used to register it in the registry.
 */
public interface RegistryElement<T> {

    /**
     * Return a set of keys that you want to use to register the element.
     *
     * @return The keys
     */
    Set<T> getKeys();
}
