/*
 * Combines a link UUID and a version UUID into one value-based key, so two keys built from the
 * same pair are equal, hash alike and find the same cache entry. Instances come only from create,
 * and the final fields keep the hash stable while a key sits in a cache.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Cache key definition to get and store VersionBundles.
 * 
 */
class VersionBundleCacheKey {

    private final String linkUuid;
    private final String versionUuid;

    private VersionBundleCacheKey(final String pLinkUuid, final String pVersionUuid) {
        this.linkUuid = pLinkUuid;
        this.versionUuid = pVersionUuid;
    }

    static VersionBundleCacheKey create(final String pLinkUuid, final String pVersionUuid) {
        return new VersionBundleCacheKey(pLinkUuid, pVersionUuid);
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder(17, 37) folds both fields in order; a null field is accepted and adds a
        // fixed contribution.
        return (new HashCodeBuilder(17, 37).append(getLinkUuid()).append(getVersionUuid())).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {

        boolean isEqual;

        if (obj == null) {
            isEqual = false;
        } else if (obj == this) {
            isEqual = true;
        } else if (!(obj.getClass() == getClass())) {
            isEqual = false;
        } else {
            VersionBundleCacheKey rhs = (VersionBundleCacheKey) obj;
            isEqual = new EqualsBuilder().append(this.getLinkUuid(), rhs.getLinkUuid())
                    .append(this.getVersionUuid(), rhs.getVersionUuid()).isEquals();
        }
        return isEqual;
    }

    String getLinkUuid() {
        return linkUuid;
    }

    String getVersionUuid() {
        return versionUuid;
    }
}
