/*
 * Declares index upkeep for a Solr server. Pages, links and widget content references are added,
 * updated or removed, with both new and previous states passed in. It also covers preparing entity
 * lists for link changes, copying item properties into a SolrEntity, batch reindexing of chosen
 * entity types and reporting server status.
 */
package com.galdalor.portal.manager.solr.service;

import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrServerStatus;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Widget;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;

public interface SolrIndexService {
	
	/**
	 * Takes the new and old page plus a context root. IO, Solr server and missing-item failures
	 * are declared as checked exceptions for the caller.
	 */
	boolean addPage(Page newPage, Page oldPage, String contextRoot) throws IOException, SolrServerException,
			ItemNotFoundException;
	
	boolean addLink(Link newLink, Link oldLink, String contextRoot) throws IOException, SolrServerException;
	
	boolean addLinkRefFromWidget(Widget widget, Widget parentWidget) throws IOException, SolrServerException;
	
	boolean updateContentRef(Widget newWidget, Widget oldWidget, Widget parentWidget) throws IOException,
	        SolrServerException, ItemNotFoundException;
	
	boolean removeContentRef(Item item) throws IOException, SolrServerException, ItemNotFoundException;
	
	/**
	 * Returns SolrEntity lists for a widget and a link uuid without declaring IOException, unlike
	 * the add and update methods.
	 */
	List<SolrEntity> prepareForLinkAdd(Widget widget, String linkUuid) throws SolrServerException;
	
	List<SolrEntity> prepareForLinkDelete(Widget widget, String linkUuid) throws SolrServerException;
	
	void addProperties(SolrEntity entity, Item item, Map<String, PropertyDefinition> properties);
	
	/**
	 * batchSize is fixed per call. The varargs entityTypes lets a caller name one type, several or
	 * none.
	 */
	void reindex(int batchSize, String... entityTypes);
	
	SolrServerStatus getSolrServerStatus();
	
}
