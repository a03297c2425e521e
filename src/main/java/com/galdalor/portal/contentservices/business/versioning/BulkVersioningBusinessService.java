package com.galdalor.portal.contentservices.business.versioning;

import com.galdalor.portal.commons.api.content.ContentRefs;

import java.util.Map;

/**
 * Bulk versioning over content refs that may span several repositories.
 */
public interface BulkVersioningBusinessService {

    /**
     * Creates a version for each versionable content ref by checking it out
     * and checking it in again
     * 
     * @param contentRefs
     * @return map of each original ref to the ref of its new version
     */
    Map<String, String> createVersions(ContentRefs contentRefs);

    /**
     * @param contentRefs
     * @param version
     * @param pageRevert if the revert originates from page rollback 
     */
    void revertVersions(ContentRefs contentRefs, String version,
            boolean pageRevert);

    /**
     * Revert without a specific version
     * 
     * @param contentRefs
     * @param pageRevert if the revert originates from page rollback 
     */
    void revertVersions(ContentRefs contentRefs, boolean pageRevert);

}
