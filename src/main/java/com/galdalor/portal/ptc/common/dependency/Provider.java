package com.galdalor.portal.ptc.common.dependency;

/**
 * An interface for the Provider design pattern.
 *
 * @param <T> the object to provide
 */
public interface Provider<T> {
    /**
     * Gets an instance of the provided class
     * @return provided object
     */
    T get();
}
