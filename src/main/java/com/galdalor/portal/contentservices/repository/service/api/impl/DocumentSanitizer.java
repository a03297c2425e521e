package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.configuration.DocumentSanitizerConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * DocumentSanitizer is used to filter sensitive document properties for un-privileged users.
 */
@Component
public class DocumentSanitizer {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentSanitizer.class);
    private static final String ROLE_ADMIN = "ROLE_ADMIN";
    private static final String ROLE_MANAGER = "ROLE_MANAGER";

    private final DocumentSanitizerConfiguration documentSanitizerConfiguration;

    @Autowired
    public DocumentSanitizer(final DocumentSanitizerConfiguration documentSanitizerConfiguration) {
        this.documentSanitizerConfiguration = documentSanitizerConfiguration;
    }

    /**
     * Sanitizes a collection of documents by filtering out sensitive document properties for unprivileged users.
     *
     * When a user has the ROLE_ADMIN or ROLE_MANAGER role, no filtering is done.
     * A parent document doesn't necessarily have all properties under a childProperty key.
     * As a result, all properties of a nested child document must also be inspected for sensitive properties.
     *
     * @param documents Any collection of documents.
     * @return A collection of documents with filtered properties. The filtering takes place if a user is not a
     *         manager or admin. Nested documents / child documents are also filtered.
     */
    public Collection<Document> sanitize(final Collection<Document> documents) {

        // don't filter sensitive properties for privileged users
        if (isAdminOrManager()) {
            LOG.info("User is admin or manager, not filtering properties");
            return documents;
        }
        // filter sensitive properties
        final Collection<Document> documentsWithFilteredProps = filterDocumentsInCollection(documents);
        LOG.info("Returning {} sanitized documents", documentsWithFilteredProps.size());
        return documentsWithFilteredProps;
    }

    /**
     * @param documents A collection of documents.
     * @return A set of documents with only relevant (whitelisted properties).
     */
    private Set<Document> filterDocumentsInCollection(final Collection<Document> documents) {
        // The result is collected into a Set, so documents that become equal after filtering
        // collapse into one, and the input order is not kept.
        return documents.stream()
                        .map(this::filterDocumentProperties)
                        .map(this::filterChildDocumentProperties)
                        .collect(Collectors.toSet());
    }

    /**
     * Filters a document and discards all properties which are not whitelisted.
     *
     * @param document A document.
     * @return Returns a Document that only contains white-listed properties.
     */
    private Document filterDocumentProperties(final Document document) {
        final Map<String, Object> props = document.properties();
        // A null or empty property map leaves the document as it is, but its children are still
        // filtered in the next step.
        if (CollectionUtils.isEmpty(props)) {
            return document;
        }

        // filter out properties which are not white-listed
        final Map<String, Object> filteredProps = props.entrySet()
            .stream()
            .filter(entry -> this.documentSanitizerConfiguration.getWhitelist().contains(entry.getKey()))
            .filter(e -> nonNull(e.getValue()))
            .collect(toMap(Entry::getKey, Entry::getValue));

        // Return a new document with the filtered props
        return document.withProperties(filteredProps);
    }

    /**
     * Filter properties off of nested documents or child properties.
     *
     * @param document Parent document.
     * @return A parent document with all nested child documents filtered.
     */
    private Document filterChildDocumentProperties(final Document document) {

        final Set<Document> children = document.children();

        if (CollectionUtils.isEmpty(children)) {
            return document;
        }
        // This recurses through filterDocumentsInCollection, so every level of nesting gets both
        // property and child filtering.
        final Set<Document> sanitizedChildren = filterDocumentsInCollection(children);
        return document.withChildren(sanitizedChildren);
    }

    /**
     * @return Return true if the user has the role ADMIN or MANAGER
     */
    boolean isAdminOrManager() {
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A request with no authentication is treated as unprivileged, so its documents are
        // filtered.
        if (auth == null) {
            return false;
        }
        final Set<String> roles = auth.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(toSet());
        // The role names must match exactly, including the ROLE_ prefix.
        return roles.contains(ROLE_ADMIN) || roles.contains(ROLE_MANAGER);
    }

}
