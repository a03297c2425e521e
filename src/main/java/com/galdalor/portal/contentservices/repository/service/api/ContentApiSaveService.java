/*
 * Declares save and move of a collection of documents, each with an Unrestricted variant. Every
 * method returns a set of strings rather than the stored documents.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.Document;

import java.util.Collection;
import java.util.Set;

public interface ContentApiSaveService {

    Set<String> save(final Collection<Document> payload);

    Set<String> saveUnrestricted(final Collection<Document> payload);

    Set<String> move(final Collection<Document> payload);

    Set<String> moveUnrestricted(final Collection<Document> payload);
}
