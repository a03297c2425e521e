package com.galdalor.portal.commons.search.client.impl;

import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrQueryPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * Talks to Solr over HTTP; when built with a blank URL it stays unconfigured and every operation
 * becomes a no-op returning false, null or an empty list.
 */
public class HttpSolrSearchClient implements SearchClient {

	private static final String DEFAULT_QUERY = "*:*";
	private SolrServer solrServer;
	private boolean configured = false;
	/**
	 * Counter rather than flag so overlapping indexing tasks keep isIndexing true until the last
	 * one finishes.
	 */
	private final AtomicInteger indexing = new AtomicInteger(0);

	/**
	 * Creates new Solr Client
	 */
	public HttpSolrSearchClient(String solrURL) {
		// A blank URL leaves solrServer null; the configured checks below are what keep later
		// calls from dereferencing it.
		if (StringUtils.isNotBlank(solrURL)) {
			this.solrServer = new HttpSolrServer(solrURL);
			configured = true;
		}
	}

	/**
	 * @return true if system is configured properly
	 */
	@Override
	public boolean isConfigured() {
		return configured;
	}

	/**
	 * @return true if SOLR Server is running
	 */
	@Override
	public boolean isRunning() {
		if (configured) {
			try {
				SolrPingResponse pingResponse = solrServer.ping();
				// Solr reports success as status 0; any other status counts as not running, as do
				// connection and server errors.
				if (pingResponse.getStatus() != 0)
					return false;
				return true;
			} catch (SolrServerException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Marks new indexing task started
	 */
	@Override
	public void markIndexingStarted() {
		indexing.incrementAndGet();
	}

	/**
	 * Marks that indexing task is finished
	 */
	@Override
	public void markIndexingFinished() {
		// Not floored at zero, so an extra finish call pushes the count negative and hides the
		// next started task from isIndexing.
		indexing.decrementAndGet();
	}

	/**
	 * @return true if any indexing task is running
	 */
	@Override
	public boolean isIndexing() {
		return indexing.get() > 0;
	}

	/**
	 * Forces index commit
	 */
	@Override
	public void commit() throws SolrServerException, IOException {
		if (configured) {
			// Waits for the flush and for a new searcher, so changes are visible to queries once
			// this returns.
			solrServer.commit(true, true);
		}
	}

	/**
	 * Adds new entity to the index
	 * 
	 * @param solrEntity
	 *            entity to add
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws IOException
	 * @throws SolrServerException
	 */
	@Override
	public boolean update(SolrEntity solrEntity) throws IOException, SolrServerException {
		if (configured && solrEntity != null) {
			UpdateResponse resp = solrServer.addBean(solrEntity);
			if (resp.getStatus() == 0) {
				return true;
			} else {
				// A non-zero status discards all uncommitted changes on the server, not only this
				// add.
				solrServer.rollback();
			}
		}
		return false;
	}

	/**
	 * Adds multiple new entities to the index
	 * 
	 * @param solrEntities
	 *            entity to add
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws IOException
	 * @throws SolrServerException
	 */
	@Override
	public boolean update(List<SolrEntity> solrEntities) throws IOException, SolrServerException {
		if (configured && solrEntities != null) {
			UpdateResponse resp = solrServer.addBeans(solrEntities);
			if (resp.getStatus() == 0) {
				return true;
			} else {
				solrServer.rollback();
			}
		}
		return false;
	}

	/**
	 * Update one property on particular entity
	 * 
	 * @param id
	 *            id identifier of particular solr entity
	 * @param property
	 *            property to update
	 * @param value
	 *            new value of updated property
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws IOException
	 * @throws SolrServerException
	 */
	@Override
	public boolean updateProperty(String id, SolrEntityPropertyName property, String value)
			throws SolrServerException, IOException {
		// value is not checked; it is sent as given in the set instruction.
		if (configured && StringUtils.isNotBlank(id) && property != null) {
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField(SolrEntityPropertyName.ID.getName(), id);
			Map<String, String> partialUpdate = new HashMap<String, String>();
			// Atomic update: the map with "set" replaces only this field, leaving the document's
			// other fields unchanged.
			partialUpdate.put("set", value);
			doc.addField(property.getName(), partialUpdate);
			UpdateResponse resp = solrServer.add(doc);
			if (resp.getStatus() == 0) {
				return true;

			} else {
				solrServer.rollback();
			}
		}
		return false;
	}

	/**
	 * Update on particular property for multiple entities
	 * 
	 * @param ids
	 *            ids identifier of particular solr entity
	 * @param property
	 *            property to update
	 * @param value
	 *            value new value of updated property
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws IOException
	 * @throws SolrServerException
	 */
	@Override
	public boolean updateProperty(List<String> ids, SolrEntityPropertyName property, String value)
			throws SolrServerException, IOException {
		// ids must not be null; an empty list returns false without contacting the server.
		if (configured && !ids.isEmpty() && property != null) {
			// One request per id; a failure part-way rolls back, but documents already accepted in
			// this loop were sent before the rollback.
			for (String id : ids) {
				SolrInputDocument doc = new SolrInputDocument();
				doc.addField(SolrEntityPropertyName.ID.getName(), id);
				Map<String, String> partialUpdate = new HashMap<String, String>();
				partialUpdate.put("set", value);
				doc.addField(property.getName(), partialUpdate);
				UpdateResponse resp = solrServer.add(doc);
				if (resp.getStatus() != 0) {
					solrServer.rollback();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes particular entity from index
	 * 
	 * @param id
	 *            id identifier of particular solr entity
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws SolrServerException
	 * @throws IOException
	 */
	@Override
	public boolean deleteById(String id) throws SolrServerException, IOException {
		if (configured && StringUtils.isNotBlank(id)) {
			UpdateResponse resp = solrServer.deleteById(id);
			if (resp.getStatus() == 0) {
				return true;
			} else {
				solrServer.rollback();
			}
		}
		return false;
	}

	/**
	 * Removes entities from index by id
	 * 
	 * @param ids
	 *            ids ides of entities which needs to be removed
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws SolrServerException
	 * @throws IOException
	 */
	@Override
	public boolean deleteById(List<String> ids) throws SolrServerException, IOException {
		// ids must not be null; an empty list returns false.
		if (configured && !ids.isEmpty()) {
			UpdateResponse resp = solrServer.deleteById(ids);
			if (resp.getStatus() == 0) {
				return true;
			} else {
				solrServer.rollback();
			}
		}
		return false;
	}

	/**
	 * Removes all entities specified by query.
	 * 
	 * @param querys
	 *            query
	 * @return true if request was send to the server and update response status
	 *         code is 0
	 * @throws SolrServerException
	 * @throws IOException
	 */
	@Override
	public boolean invalidateIndex(SolrQueryPart... querys) throws SolrServerException, IOException {
		if (configured) {
			String query;
			if (querys != null && querys.length > 0) {
				StringBuilder b = new StringBuilder();
				for (SolrQueryPart queryPart : querys) {
					// Parts are joined with no separator, so each part must carry its own spacing
					// or operators.
					b.append(queryPart.toString());
				}
				query = b.toString();
			} else {
				// Matches every document, so the delete clears the whole index.
				query = DEFAULT_QUERY;
			}
			UpdateResponse resp = solrServer.deleteByQuery(query);
			if (resp.getStatus() == 0) {
				return true;
			} else {
				solrServer.rollback();
			}
		}
		return false;
	}

	@Override
	public boolean invalidateIndex(String context) throws SolrServerException, IOException {
		if (context == null) {
			return invalidateIndex();
		}
		return invalidateIndex(new SolrQueryPart(SolrEntityPropertyName.CONTEXT_NAME, context));
	}

	/**
	 * Finds one entity by id
	 * 
	 * @param id
	 *            id identifier of the searched entity
	 * @return founded entity or null
	 * @throws SolrServerException
	 */
	@Override
	public SolrEntity findById(String id, SolrEntityPropertyName... properties) throws SolrServerException {
		SolrFilter[] filters = new SolrFilter[] { new SolrFilter(SolrEntityPropertyName.ID, id) };
		List<SolrEntity> list = filter(filters, properties);
		// Zero matches or more than one both give null.
		if (list.size() == 1) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public List<SolrEntity> find(SolrQueryPart query, SolrFilter filter) throws SolrServerException {
		return find(new SolrQueryPart[] { query }, new SolrFilter[] { filter });
	}

	/**
	 * Filter entities using SOLR filters and queries
	 * 
	 * @param querys
	 *            premitive queries will be concatenated together without
	 *            delimiter
	 * @param filters
	 *            filters should be simple incluse or exclude rules for entities
	 *            that meats query criteria
	 * @param properties
	 *            specify which fields you want to return from search results
	 * @return list of entities that meets criteria
	 * @throws SolrServerException
	 */
	@Override
	public List<SolrEntity> find(SolrQueryPart[] querys, SolrFilter[] filters, SolrEntityPropertyName... properties)
			throws SolrServerException {
		// Effectively unbounded row count so all matches come back in a single response.
		return find(querys, filters, Integer.valueOf(10000000), properties);
	}

	@Override
	public List<SolrEntity> find(SolrQueryPart[] querys, SolrFilter[] filters, Integer pagesize,
			SolrEntityPropertyName... properties) throws SolrServerException {
		List<SolrEntity> list = new ArrayList<SolrEntity>();
		if (configured) {
			SolrQuery solrQuery = new SolrQuery();
			if (querys != null && querys.length > 0) {
				StringBuilder buffer = new StringBuilder();
				for (SolrQueryPart property : querys) {
					buffer.append(property.toString());
				}
				solrQuery.setQuery(buffer.toString());
			} else {
				solrQuery.setQuery(DEFAULT_QUERY);
			}
			if (filters != null && filters.length > 0) {
				String[] solrFilters = new String[filters.length];
				for (int i = 0; i < filters.length; i++) {
					solrFilters[i] = filters[i].toString();
				}
				solrQuery.setFilterQueries(solrFilters);
			}
			if (properties != null && properties.length > 0) {
				String[] fields = new String[properties.length];
				for (int i = 0; i < properties.length; i++) {
					fields[i] = properties[i].getName();
				}
				solrQuery.setFields(fields);
			}
			// A null pagesize is passed straight to setRows.
			solrQuery.setRows(pagesize);
			QueryResponse queryResponse = solrServer.query(solrQuery);
			// A non-zero status yields an empty list, the same as no matches.
			if (queryResponse.getStatus() == 0) {
				list.addAll(queryResponse.getBeans(SolrEntity.class));
			}
		}
		return list;
	}

	@Override
	public List<String> findUnique(SolrQueryPart[] querys, SolrFilter[] filters, SolrEntityPropertyName field,
			String prefix) throws SolrServerException {
		List<String> list = new ArrayList<String>();
		if (configured) {
			SolrQuery solrQuery = new SolrQuery();
			if (querys != null && querys.length > 0) {
				StringBuilder buffer = new StringBuilder();
				for (SolrQueryPart property : querys) {
					buffer.append(property.toString());
				}
				solrQuery.setQuery(buffer.toString());
			} else {
				solrQuery.setQuery(DEFAULT_QUERY);
			}
			if (filters != null && filters.length > 0) {
				String[] solrFilters = new String[filters.length];
				for (int i = 0; i < filters.length; i++) {
					solrFilters[i] = filters[i].toString();
				}
				solrQuery.setFilterQueries(solrFilters);
			}
			// Faceting on the field gives its distinct values; min count 1 drops values no
			// matching entity has.
			solrQuery.setFacet(true);
			solrQuery.setFacetMinCount(1);
			solrQuery.setFacetLimit(-1);
			solrQuery.addFacetField(field.getName());
			// A blank prefix means no prefix restriction.
			if (StringUtils.isNotBlank(prefix))
				solrQuery.setFacetPrefix(prefix);
			solrQuery.setRows(10000000);
			QueryResponse queryResponse = solrServer.query(solrQuery);
			if (queryResponse.getStatus() == 0) {
				FacetField facetFields = queryResponse.getFacetField(field.getName());
				// Facet values come in the order Solr returns them, one name per distinct value.
				List<FacetField.Count> values = facetFields.getValues();
				for (FacetField.Count value : values) {
					list.add(value.getName());
				}
			}
		}
		return list;
	}

	@Override
	public List<SolrEntity> filter(SolrFilter[] filters, SolrEntityPropertyName... properties)
			throws SolrServerException {
		// No query parts, so the default match-all query is narrowed only by the filters.
		return find(null, filters, Integer.valueOf(10000000), properties);
	}

	@Override
	public List<String> filterUnique(SolrFilter[] filters, SolrEntityPropertyName field, String prefix)
			throws SolrServerException {
		return findUnique(null, filters, field, prefix);
	}

}
