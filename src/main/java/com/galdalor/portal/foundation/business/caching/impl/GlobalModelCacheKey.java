package com.galdalor.portal.foundation.business.caching.impl;

import java.io.Serializable;

/**
 * The key that specifies cache entries in the global-level cache of the portal.
 */
public class GlobalModelCacheKey implements Serializable {

    private String uuid;
    private int depth;
    private String entityType;

    /**
     * No-argument constructor for serialization frameworks; it leaves uuid and entityType null,
     * which equals and hashCode would dereference.
     */
    @SuppressWarnings("unused")
    private GlobalModelCacheKey() {
        super();
    }

    /**
     * Instantiates a new GlobalModelCacheKey.
     *
     * @param pUuid the uuid
     * @param pDepth the depth
     * @param pEntityType entityType
     */
    public GlobalModelCacheKey(
            final String pUuid,
            final int pDepth,
            final String pEntityType) {
        super();
        this.uuid = pUuid;
        this.depth = pDepth;
        this.entityType = pEntityType;
    }

    /**
     * @return the uuid of the item for which the cache entry is being identified
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @return the depth of the cache entry for this item
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @return the type of entity
     */
    public String getEntityType() {
        return entityType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GlobalModelCacheKey)) {
            return false;
        }

        final GlobalModelCacheKey cacheKey = (GlobalModelCacheKey) o;

        if (depth != cacheKey.depth) {
            return false;
        }
        if (!entityType.equals(cacheKey.entityType)) {
            return false;
        }
        if (!uuid.equals(cacheKey.uuid)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the standard 31-multiplier combination over the same fields as equals, keeping the
        // two consistent.
        int result = uuid.hashCode();
        result = 31 * result + depth;
        result = 31 * result + entityType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "GlobalModelCacheKey{"
                + "uuid='" + uuid + '\''
                + ", depth=" + depth
                + ", entityType='" + entityType + '\''
                + '}';
    }
}
