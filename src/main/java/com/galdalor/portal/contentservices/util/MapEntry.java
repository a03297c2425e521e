package com.galdalor.portal.contentservices.util;

import java.util.AbstractMap;

/**
 * A key and value pair, for methods that return two results at once.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MapEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Equality and hashing come from SimpleEntry, so this equals any Map.Entry with the same key
     * and value.
     */
    public MapEntry(final K key, final V value) {
        super(key, value);
    }
}
