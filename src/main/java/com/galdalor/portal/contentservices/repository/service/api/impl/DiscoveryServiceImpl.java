/*
 * Runs CMIS query text against stored repository objects and returns one page of matches, either
 * for a given repository or with no repository id. Both public methods hand off to doQuery. It has
 * the query processor turn the text into a DAO query with bound values, then converts the paging
 * arguments through FilterUtil. It fetches the page from the object data DAO and finally
 * initializes each result's properties with the caller's filters. Both collaborators arrive
 * through setters and must be set before the first query.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.query.Query;
import com.galdalor.portal.contentservices.repository.protocol.cmis.query.QueryProcessor;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.api.DiscoveryService;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.springframework.util.Assert;

public class DiscoveryServiceImpl implements DiscoveryService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(DiscoveryServiceImpl.class);

    private ObjectDataDao objectDataDao;

    private QueryProcessor queryProcessor;

    @Override
    public List<RepositoryObject> queryAllRepositories(String cmisQuery, Boolean showAllVersions, Set<String> filters,
        Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {
        // Passing a null repository id is what makes doQuery pick the processor overload that
        // takes no repository.
        return doQuery(null, cmisQuery, showAllVersions, filters, includeAllowableActions, maxItems, skipCount);
    }

    @Override
    public List<RepositoryObject> query(String repositoryId, String cmisQuery, Boolean showAllVersions,
        Set<String> filters, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {
        // A null id fails here with Spring's IllegalArgumentException before any query is built,
        // which keeps the repository-free path reserved for queryAllRepositories.
        Assert.notNull(repositoryId, "Repository is required, use DiscoveryService#queryAllRepositories instead.");
        return doQuery(repositoryId, cmisQuery, showAllVersions, filters, includeAllowableActions, maxItems, skipCount);
    }

    private List<RepositoryObject> doQuery(String repositoryId, String cmisQuery, Boolean showAllVersions,
        Set<String> filters, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("query cmisquery={}", cmisQuery);
            LOGGER.debug("query showAllVersions={} includeAllowableActions={} maxItems={}, skipCount={}",
                showAllVersions, includeAllowableActions, maxItems, skipCount);
        }

        List<RepositoryObject> queryResults;

        try {
            Query query;
            if (repositoryId == null) {
                query = queryProcessor.createQuery(cmisQuery, showAllVersions);
            } else {
                query = queryProcessor.createQuery(repositoryId, cmisQuery, showAllVersions);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("query daoquery={}", query.getQuery());
            }

            // The BigInteger paging arguments become plain ints here; how null or oversized values
            // are turned into counts is decided inside FilterUtil.
            int max = FilterUtil.maxItems(maxItems);

            int skip = FilterUtil.skipCount(skipCount);

            // Paging is handed to the DAO together with the bound values, and showAllVersions
            // reaches both the processor and the DAO.
            queryResults = this.objectDataDao.query(query.getQuery(), query.getValues(), showAllVersions, max, skip);

            // Filters and includeAllowableActions reach only this step and never the query, so
            // they shape what each returned object exposes, not which objects match or how many
            // come back.
            for (RepositoryObject result : queryResults) {
                result.initializeProperties(filters, includeAllowableActions);
            }

        } catch (CmisInvalidArgumentException e) {
            // Only CmisInvalidArgumentException is translated; it is logged and rethrown with the
            // original message after the "Query error: " prefix. Any other runtime exception
            // propagates unchanged.
            LOGGER.error(LogEvents.ERROR.INVALID_QUERY_ERROR, e);
            throw new ContentServiceException("Query error: " + e.getMessage(), e);
        }
        return queryResults;
    }

    public void setObjectDataDao(ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }

    public void setQueryProcessor(QueryProcessor queryProcessor) {
        this.queryProcessor = queryProcessor;
    }
}
