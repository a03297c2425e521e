/*
 * Declares folder-child listing: getChildren takes a repository and folder id plus filter,
 * ordering, action, relationship and rendition options, and returns repository objects bounded by
 * maxItems and skipCount.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.util.List;

public interface NavigationService {
    List<RepositoryObject> getChildren(
            String repositoryId, String folderId, String filter, String orderBy,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships,
            String renditionFilter, BigInteger maxItems, BigInteger skipCount
    );

}
