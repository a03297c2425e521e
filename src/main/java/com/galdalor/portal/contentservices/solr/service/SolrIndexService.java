package com.galdalor.portal.contentservices.solr.service;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * Index operations for CMIS content. Implementations throw Solr IO and server exceptions to the
 * caller, except reindex, which takes no such throws clause.
 */
public interface SolrIndexService {

    /**
     * Checks whether the repository is excluded from indexing
     */
    boolean isUnsupportedRepository(String repositoryId);

    /**
     * Adds cmis content object to solr index
     *
     * @param repositoryId repository id
     * @param objectId     object id
     */
    void addContentToIndex(String repositoryId, String objectId) throws IOException, SolrServerException;

    /**
     * Updates cmis content object in solr
     *
     * @param repositoryId repository id
     * @param objectId     object id
     */
    void updateContentInIndex(String repositoryId, String objectId) throws IOException, SolrServerException;

    /**
     * Updates content object's path in solr
     *
     * @param repositoryId     repository id
     * @param objectId         object id
     * @param targetFolderPath target folder path
     */
    void moveContentInIndex(String repositoryId, String objectId, String targetFolderPath) throws IOException, SolrServerException;

    /**
     * Removes content object from index
     * Also removes all references for the object id
     *
     * @param repositoryId repository id
     * @param objectId     object id
     */
    void deleteContentFromIndex(String repositoryId, String objectId) throws IOException, SolrServerException;

    /**
     * Reindex given repositories
     *
     * @param repositoryIds repository ids
     */
    void reindex(String... repositoryIds);

}
