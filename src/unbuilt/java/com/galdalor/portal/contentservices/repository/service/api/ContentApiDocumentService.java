/*
 * Turns RepositoryObject entities into Document trees for the content API. buildDocument starts a
 * DocumentBuilder, adds content links, and then adds properties, text content, children and
 * versions as the QueryRequest asks; children and versions come from recursion over lists the
 * caller loaded up front. Callers can first call loadContentAsString to bulk-load text into the
 * map that buildDocument checks before it reads one stream per object, and can use loadRenditions
 * to fetch renditions for a set of ids. The only state is the injected DAO, rendition service and
 * application name, none of which change after construction.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.DocumentBuilder;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.RelationshipCollection;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemException;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriTemplate;

public class ContentApiDocumentService {

    private static final Logger LOG = LoggerFactory.getLogger(ContentApiDocumentService.class);

    /**
     * Link to an item's content by its path; the placeholders are filled in order as application
     * name, repository id and path without its leading slash.
     */
    private static final UriTemplate PATH_TEMPLATE =
        new UriTemplate("/{contextPath}/api/contentstream/{repositoryId}/{identifier}");
    /**
     * Same shape as PATH_TEMPLATE, but the last placeholder takes the object id.
     */
    private static final UriTemplate ID_TEMPLATE =
        new UriTemplate("/{contextPath}/api/contentstream-id/{repositoryId}/{identifier}");

    /**
     * Newest version first. The version label is compared part by part as numbers, so "1.10" sorts
     * above "1.9", and a missing or non-numeric label throws NumberFormatException. Equal labels compare as
     * equal, so the TreeSet keeps only one of them.
     */
    private static final Comparator<Document> VERSIONS_DESC_ORDER_COMPARATOR =
        Collections.reverseOrder(
            (final Document left, final Document right) -> compareVersionLabels(
                String.valueOf(left.properties().get("cmis:versionLabel")),
                String.valueOf(right.properties().get("cmis:versionLabel"))));

    /**
     * Compares dot-separated labels numerically part by part, padding the shorter label with
     * zeros, so "2" and "2.0" compare equal and "1.10" versus "1.9" is decided at the second part
     * (10 > 9, result positive).
     */
    private static int compareVersionLabels(final String left, final String right) {
        final String[] leftParts = left.trim().split("\\.");
        final String[] rightParts = right.trim().split("\\.");
        // Runs to the longer label's length; the first differing part decides the result.
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            final long leftPart = i < leftParts.length ? Long.parseLong(leftParts[i]) : 0L;
            final long rightPart = i < rightParts.length ? Long.parseLong(rightParts[i]) : 0L;
            final int result = Long.compare(leftPart, rightPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Reads raw content streams, both per object in loadContent and in bulk in
     * loadContentAsString.
     */
    private final ContentStreamDao contentStreamDao;
    private final RenditionService renditionService;
    /**
     * Becomes the first path segment of both content links.
     */
    private final String appName;

    public ContentApiDocumentService(
        final String appName,
        final ContentStreamDao contentStreamDao,
        final RenditionService renditionService) {
        this.contentStreamDao = contentStreamDao;
        this.appName = appName;
        this.renditionService = renditionService;
    }

    /**
     * Full entry point: all collaborating data is passed in already loaded, and this only finishes
     * the builder that loadDocument returns.
     */
    public Document buildDocument(
        final QueryRequest queryRequest,
        final RepositoryObject repositoryObject,
        final List<RepositoryObject> allChildren,
        final RelationshipCollection relationshipCollection,
        final Map<RepositoryObjectCompositeKey, String> contentMap,
        final List<RepositoryObject> allVersions) {
        return loadDocument(
            queryRequest,
            repositoryObject,
            allChildren,
            relationshipCollection,
            contentMap,
            allVersions).build();
    }

    /**
     * Shortcut with no children, relationships, preloaded content or versions, so the result has
     * only links, any properties, and content read straight from the stream when requested.
     */
    public Document buildDocument(
        final QueryRequest queryRequest,
        final RepositoryObject repositoryObject) {

        return buildDocument(
            queryRequest,
            repositoryObject,
            Collections.emptyList(),
            RelationshipCollection.EMPTY,
            Collections.emptyMap(),
            Collections.emptyList());
    }

    /**
     * An empty id set returns an empty map without calling the rendition service.
     */
    public Map<String, Collection<RenditionData>> loadRenditions(final Set<String> objectIds) {
        if (!objectIds.isEmpty()) {
            LOG.debug("loading renditions ...");
            return renditionService.getRenditions(objectIds);
        }
        return Collections.emptyMap();
    }

    /**
     * Recursive worker that returns an unbuilt builder; children and versions are built by calling
     * itself with the same request, relationships and content map.
     */
    private DocumentBuilder loadDocument(
        final QueryRequest queryRequest,
        final RepositoryObject repositoryObject,
        final List<RepositoryObject> allChildren,
        final RelationshipCollection relationshipCollection,
        final Map<RepositoryObjectCompositeKey, String> contentMap,
        final List<RepositoryObject> allVersions) {

        // The same relationship collection is handed to every nested child and version document.
        DocumentBuilder documentBuilder = new DocumentBuilder(repositoryObject)
            .withRelationship(relationshipCollection);

        // Links depend only on the builder's type, repository id, path and id, so they are added
        // before any optional data.
        addLinks(documentBuilder);

        final boolean shouldLoadContent = queryRequest.shouldLoadContent(repositoryObject);
        // Properties are loaded whenever content or versions are requested too; because
        // loadVersions stays true in the recursive calls, each version document also carries the
        // cmis:versionLabel property its sort order needs.
        if (shouldLoadContent || queryRequest.loadProperties() || queryRequest.loadVersions()) {
            repositoryObject.initializeProperties(null, false);
            documentBuilder
                .withPropertiesData(repositoryObject.getProperties().getProperties());
        }

        // Versions are attached only when they were asked for, the caller supplied some, and the
        // object is versionable.
        final boolean shouldLoadVersions = queryRequest.loadVersions()
            && !allVersions.isEmpty()
            && repositoryObject.isVersionable();

        if (shouldLoadContent) {
            // content that was not preloaded is read from the content stream
            final Optional<String> loadedContent =
                Optional.ofNullable(contentMap.get(repositoryObject.getCompositeKey()));
            // The content stream is read only when the preloaded map has no entry for this
            // object's composite key; loadContent can still return null.
            final String contentAsString = loadedContent.orElseGet(() -> loadContent(repositoryObject));
            // Null or empty content leaves the document without content; the recorded length is
            // String.length(), a character count and not a byte count.
            if (!Strings.isNullOrEmpty(contentAsString)) {
                documentBuilder.withContent(contentAsString, (long) contentAsString.length());
            }
        }

        if (!allChildren.isEmpty()) {
            final Set<Document> children = new HashSet<>();
            // Each child is matched by its parent id and skipped if its path is excluded; the
            // whole allChildren list is passed down so grandchildren are found, and each level
            // scans the full list again.
            allChildren.stream()
                .filter(candidate -> candidate.getParent().getId().equals(repositoryObject.getId()))
                .filter(candidate -> !queryRequest.excludingPaths().contains(candidate.getPath()))
                .forEach(child -> children
                    .add(
                        loadDocument(
                            queryRequest,
                            child,
                            allChildren,
                            relationshipCollection,
                            contentMap,
                            allVersions).build()));
            // Children are kept in a HashSet, so their order is not defined.
            documentBuilder.withChildren(children);
        }

        // Only the latest version of a series receives the version list, which holds every
        // supplied version with the same version series id.
        if (shouldLoadVersions && repositoryObject.isLatestVersion()) {
            // Sorted newest first by version label; versions whose labels compare equal collapse
            // into a single entry.
            Set<Document> versions = new TreeSet<>(VERSIONS_DESC_ORDER_COMPARATOR);
            allVersions.stream()
                .filter(versionedDoc -> versionedDoc.getVersionSeriesId()
                    .equals(repositoryObject.getVersionSeriesId()))
                .forEach(
                    versionedDoc -> versions.add(loadDocument(
                        queryRequest,
                        versionedDoc,
                        Collections.emptyList(),
                        relationshipCollection,
                        contentMap,
                        Collections.emptyList()
                    ).build())
                );
            documentBuilder.withVersions(versions);
        }

        return documentBuilder;
    }

    private String loadContent(final RepositoryObject repositoryObject) {
        // A null resource is allowed in try-with-resources and is just not closed, which lets the
        // null check below run.
        try (final StringWriter contentWriter = new StringWriter();
             final InputStream inputStream = contentStreamDao.getInputStream(repositoryObject)) {
            if (inputStream == null) {
                return null;
            } else {
                // The stream is decoded as UTF-8 whatever the stored encoding.
                IOUtils.copy(inputStream, contentWriter, StandardCharsets.UTF_8);
                return contentWriter.toString();
            }
        } catch (IOException e) {
            // Wraps the checked IOException in ContentItemException, which this method can throw
            // without declaring it.
            throw new ContentItemException(e);
        }
    }

    private void addLinks(final DocumentBuilder documentBuilder) {
        // Folders get no content links.
        if (BaseTypeId.CMIS_FOLDER.value().equals(documentBuilder.type())) {
            return;
        }
        // The leading slash is removed so it is not doubled after the template's own slash; a path
        // "/a/b.txt" fills the identifier as "a/b.txt".
        documentBuilder
            .withLink(
                "content-by-path",
                "href",
                PATH_TEMPLATE.expand(
                    appName,
                    documentBuilder.repositoryId(),
                    StringUtils.removeStart(documentBuilder.path(), "/"))
            );
        documentBuilder
            .withLink(
                "content-by-id",
                "href",
                ID_TEMPLATE.expand(
                    appName,
                    documentBuilder.repositoryId(),
                    documentBuilder.id())
            );
    }

    /**
     * Bulk-loads the text of the given objects keyed by composite key; passing the result as
     * buildDocument's contentMap avoids one stream read per object.
     */
    public Map<RepositoryObjectCompositeKey, String> loadContentAsString(
        final Set<RepositoryObject> loadedContent) {
        return contentStreamDao.loadContentAsString(loadedContent);
    }
}
