package com.galdalor.portal.foundation.commons.registry;

/**
 * Registry interface will be extended by all foundation registry components as the user profile transformers for e.g.
 *
 *
 * @param <K> The key of the registry element
 * @param <V> The type of elements which will be added to this registry
 */
public interface Registry<K, V extends RegistryElement<K>> {

    /**
     * Register an element defined by a key and a value in the registry.
     *
     * @param element the element which will be stored in the registry
     */
    void registerElement(V element);

    /**
     * Cleanup the registries
     */
    void deregisterElements();

    /**
     * Get the registered element associated to a key value
     * <br/>
     *
     * @param key the key for which the value will be retrieved from the registry.
     * @return the registered element.
     */
    V getRegisteredElement(K key);
}
