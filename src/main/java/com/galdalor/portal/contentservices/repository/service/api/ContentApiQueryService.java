/*
 * Declares lookup of documents matching a QueryRequest, in a normal and an Unrestricted form that
 * take the same request.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;

import java.util.Collection;

public interface ContentApiQueryService {

    Collection<Document> query(final QueryRequest queryRequest);

    Collection<Document> queryUnrestricted(final QueryRequest queryRequest);

}
