/*
 * Declares getObjectOfLatestVersion, which maps a version series id to one RepositoryObject,
 * taking a major flag alongside the filter, ordering, action, relationship and rendition options.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.model.RepositoryObject;

public interface VersioningService {

    RepositoryObject getObjectOfLatestVersion(
            String repositoryId, String versionSeriesId, String filter, Boolean major, String orderBy,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter
    );
}
