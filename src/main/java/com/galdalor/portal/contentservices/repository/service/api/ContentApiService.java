/*
 * Declares the single entry point that takes a QueryRequest and returns the matching Document
 * values as a Collection.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;

import java.util.Collection;

/**
 * Main interface to Repository Manager.
 */
public interface ContentApiService {

    Collection<Document> query(QueryRequest queryRequest);
}
