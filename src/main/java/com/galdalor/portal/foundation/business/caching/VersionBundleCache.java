package com.galdalor.portal.foundation.business.caching;

import com.galdalor.portal.foundation.domain.versioning.VersionBundle;

/**
 * Entries are keyed by the pair of link UUID and version id, so the same version id under two
 * links gives two separate entries.
 */
public interface VersionBundleCache {
    /**
     * Gets the version bundle for the linkUuid and version id supplied, returns null if
     * not found.
     * 
     * @param linkUuid
     * @param versionId
     * @return {@link VersionBundle} if found, else null.
     */
    VersionBundle get(String linkUuid, String versionId);

    /**
     * Puts the version bundle in the cache.
     * 
     * @param linkUuid
     * @param versionId
     * @param versionBundle
     */
    void put(String linkUuid, String versionId, VersionBundle versionBundle);
}
