/*
 * Declares the Solr-backed queries the portal runs. Searches by link UUID, set of link UUIDs or
 * title return lists of strings. Content uses, references, publish state and last modifier are
 * searched within a portal. Title and field suggestions return a Suggestions result, and server
 * status is reported.
 */
package com.galdalor.portal.manager.solr.service;

import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrServerStatus;
import com.galdalor.portal.commons.search.model.Suggestions;
import com.galdalor.portal.commons.search.util.SuggestionsTransformer;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.manager.solr.model.ContentReferenceCount;

import java.util.List;
import java.util.Set;

public interface SolrSearchService {

    List<String> findReferencesForLinkByUUID(String linkUUID);

    List<String> findReferencesForLinks(Set<String> linkUUIDs);

    List<String> findReferencesForLinkByTitle(String linkUUID, String portalName);
    
    /**
     * The only query here that declares ItemNotFoundException, returning ContentReferenceCount
     * entries per portal.
     */
    List<ContentReferenceCount> countContentReferences(String portalName) throws ItemNotFoundException;

    List<String> findContentUsesByUUID(String containerUUID, String type);

    /**
     * Overload of the search above without the type argument.
     */
    List<String> findContentUsesByUUID(String containerUUID);

    List<String> findContentReferences(String portalName, String transitionState);

    List<String> findContentUsesByName(String name, String portalName);

    List<String> findByPublishState(PublishState publishState, String portalName);

    List<String> findByModifiedBy(String userName, String portalName);

    List<String> findContaining(String exp, String documentName);

    Suggestions findSuggestionsForTitleContaining(String innerExpression, String portalName, Integer resultsCount);
    
    /**
     * Takes a SuggestionsTransformer for SolrEntity results, where the title variant above takes a
     * result count instead.
     */
    Suggestions findSuggestionsForField(SolrEntityPropertyName fieldName, String innerExpression, String portalName,
	        SuggestionsTransformer<SolrEntity> transformer);
    
    SolrServerStatus getSolrServerStatus();

}
