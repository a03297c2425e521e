package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Parses CMIS query statements into executable Query objects.
 */
public interface QueryProcessor {

    /**
     * Constructs a query against the given repository
     */
    Query createQuery(String repositoryId, String statement, Boolean showAllVersions)
            throws CmisInvalidArgumentException;

    /**
     * Constructs a query against all the repositories
     */
    Query createQuery(String statement, Boolean showAllVersions) throws CmisInvalidArgumentException;

}
