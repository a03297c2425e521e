/*
 * Declares the operations of a search index client. They cover checks on configuration and server
 * reachability, a counter of running indexing tasks, and writes: adding entities, single-field
 * updates, deletes by id or query, and commit. Reads return either entities or the distinct values
 * of one field. Writes report success as a boolean and throw the Solr or IO exception when the
 * request itself fails.
 */
package com.galdalor.portal.commons.search.client;

import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrQueryPart;

import java.io.IOException;
import java.util.List;

import org.apache.solr.client.solrj.SolrServerException;

public interface SearchClient {

	boolean isConfigured();

	boolean isRunning();

	/**
	 * True while more start marks than finish marks are outstanding.
	 */
	boolean isIndexing();

	/**
	 * Each call must be matched by one markIndexingFinished, or isIndexing keeps reporting true.
	 */
	void markIndexingStarted();

	void markIndexingFinished();

	boolean update(SolrEntity solrEntity) throws IOException, SolrServerException;

	boolean update(List<SolrEntity> solrEntitys) throws IOException, SolrServerException;

	/**
	 * Changes only the named field of the entity with this id, leaving its other fields as they
	 * are.
	 */
	boolean updateProperty(String id, SolrEntityPropertyName property, String value) throws SolrServerException,
			IOException;

	/**
	 * HttpSolrSearchClient sends each id as its own request and stops at the first non-zero
	 * status, so ids sent before that failure have already been submitted.
	 */
	boolean updateProperty(List<String> ids, SolrEntityPropertyName property, String value) throws SolrServerException,
			IOException;

	boolean deleteById(String id) throws SolrServerException, IOException;

	boolean deleteById(List<String> ids) throws SolrServerException, IOException;

	/**
	 * Parts are joined with no delimiter; passing none deletes every entity through the match-all
	 * query.
	 */
	boolean invalidateIndex(SolrQueryPart... querys) throws SolrServerException, IOException;

	/**
	 * Removes every entity of the given context (portal); a null context removes every entity.
	 */
	boolean invalidateIndex(String context) throws SolrServerException, IOException;

	void commit() throws SolrServerException, IOException;

	/**
	 * Yields null unless exactly one entity matches the id, so both zero and duplicate matches
	 * give null.
	 */
	SolrEntity findById(String id, SolrEntityPropertyName... properties) throws SolrServerException;

	List<SolrEntity> find(SolrQueryPart[] querys, SolrFilter[] filters, SolrEntityPropertyName... properties)
			throws SolrServerException;

	List<SolrEntity> find(SolrQueryPart query, SolrFilter filter) throws SolrServerException;

	/**
	 * Returns the distinct values of the property that occur at least once in the matches,
	 * optionally limited to those starting with the prefix.
	 */
	List<String> findUnique(SolrQueryPart[] querys, SolrFilter[] filters, SolrEntityPropertyName property, String prefix)
			throws SolrServerException;

	List<SolrEntity> filter(SolrFilter[] filters, SolrEntityPropertyName... properties) throws SolrServerException;

	List<String> filterUnique(SolrFilter[] filters, SolrEntityPropertyName property, String prefix)
			throws SolrServerException;

	/**
	 * The page size caps the rows returned; the other find overloads pass 10000000.
	 */
	List<SolrEntity> find(SolrQueryPart[] querys, SolrFilter[] filters, Integer pagesize,
			SolrEntityPropertyName... properties) throws SolrServerException;

}
