/*
 * Declares query operations that take a statement string and return RepositoryObject lists, either
 * within one repository or across every repository.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

/**
 * DiscoveryService interface.
 */
public interface DiscoveryService {

    /**
     * The target repositoryId comes first, and paging is given as BigInteger maxItems and
     * skipCount.
     */
    List<RepositoryObject> query(String repositoryId, String statement,
                                        Boolean searchAllVersions, Set<String> requestedProperties,
                                        Boolean includeRelationships, BigInteger maxItems, BigInteger skipCount);

    /**
     * Takes the same parameters as query but without repositoryId, so the statement is not limited
     * to one repository.
     */
    List<RepositoryObject> queryAllRepositories(String statement,
                                                        Boolean searchAllVersions, Set<String> requestedProperties,
                                                        Boolean includeRelationships, BigInteger maxItems, BigInteger skipCount);
}
