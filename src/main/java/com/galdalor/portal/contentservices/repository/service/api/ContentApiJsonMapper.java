/*
 * Converts JSON payload strings into the query, remove, revert and search request objects and into
 * document collections, and turns a document collection back into JSON. Save and move payloads
 * both parse to plain document collections rather than to request types of their own.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.RemoveRequest;
import com.galdalor.portal.contentservices.content.domain.RevertRequest;
import com.galdalor.portal.contentservices.content.domain.SearchRequest;

import java.util.Collection;

public interface ContentApiJsonMapper {

    QueryRequest queryRequest(final String jsonPayload);

    Collection<Document> fromJson(String json);

    /**
     * Inverse of fromJson: serialises the documents into one JSON string.
     */
    String toJson(Collection<Document> documents);

    Collection<Document> saveRequest(String jsonPayload);

    Collection<Document> moveRequest(String jsonPayload);

    RemoveRequest removeRequest(String jsonPayload);

    RevertRequest revertRequest(String jsonPayload);

    SearchRequest searchRequest(String jsonPayload);
}
