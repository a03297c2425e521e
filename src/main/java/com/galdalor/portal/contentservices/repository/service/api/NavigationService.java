/*
 * Declares child listing for a folder given by repositoryId and folderId, with a property filter
 * set, an orderBy string and BigInteger paging.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

/**
 * NavigationService interface.
 */
public interface NavigationService {

    List<RepositoryObject> getChildren(String repositoryId, String folderId, Set<String> filter, String orderBy, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount);
}
