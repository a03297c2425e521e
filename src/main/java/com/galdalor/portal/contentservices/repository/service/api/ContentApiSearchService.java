/*
 * Declares document search driven by a SearchRequest, in a normal and an Unrestricted form, each
 * returning a collection of documents.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.SearchRequest;

import java.util.Collection;

public interface ContentApiSearchService {

    Collection<Document> search(final SearchRequest searchRequest);

    Collection<Document> searchUnrestricted(final SearchRequest searchRequest);
}
