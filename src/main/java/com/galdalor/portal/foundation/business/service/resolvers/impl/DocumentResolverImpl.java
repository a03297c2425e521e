/*
 * Turns content references held by items into ContentItem objects backed by CMIS documents.
 * resolveContentItem first rewrites a reference through RepositoryResolver and then checks the
 * global model cache. On a miss, it branches on the reference prefix. A "cs:" reference loads a
 * document directly from a named repository, while a "rel:" reference loads a relationship from a
 * fixed repository and follows it to its target document. Both paths end in convert, which copies
 * stream metadata, a servlet-relative URL, text content for text MIME types and every document
 * property into the ContentItem. After each fetch, the cache entry is updated with the result, or
 * invalidated when nothing resolved.
 */
package com.galdalor.portal.foundation.business.service.resolvers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.integration.resource.impl.ContentServicesSessionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriUtils;

/**
 * Resolves item's references to documents.
 *
 */
@Service(value = "documentResolver")
public class DocumentResolverImpl implements DocumentResolver {

    /**
     * Repository that relationship objects are read from; it is also compared with a
     * relationship's target repository so that its session can be reused.
     */
    private static final String VIRTUAL_RELATIONSHIP_REPOSITORY = "contentRepository";
    /**
     * Relationship property naming the repository where the target document lives.
     */
    private static final String BB_TARGET_REPOSITORY_ID = "bb:targetRepositoryId";

    /**
     * Captures the token after "charset=", so "text/plain; charset=UTF-8" yields "UTF-8"; the
     * match stops at the first character that is not a letter, digit or hyphen.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([a-z\\-A-Z0-9]+)");

    /**
     * Separates the prefix, repository id and object id in a reference such as "cs:repo1:obj42".
     */
    private static final String SEPARATOR = ":";
    private static final String CONTENT_REFERENCE_URI_PREFIX = "cs:";
    private static final String RELATIONSHIP_REFERENCE_URI_PREFIX = "rel:";

    private final transient ItemHelper itemHelper;
    private final transient ContentServicesSessionHandler sessionHandler;
    private final transient GlobalModelCacheManager globalModelCacheManager;
    private final transient RepositoryResolver repositoryResolver;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(DocumentResolverImpl.class);
    /**
     * Fragments searched for inside the lowercased MIME type: "text/" covers text types, while
     * "/xml" and "/json" cover types such as application/xml and application/json.
     */
    private static final List<String> SUPPORTED_TEXT_MIME_TYPES = Collections.unmodifiableList(Arrays.asList(
        "text/", "/xml", "/json" ));


    /**
     * Constructor.
     *
     * @param pItemHelper the item helper
     * @param pSessionHandler the content service session handler
     * @param pGlobalModelCacheManager the global model cache
     * @param repositoryResolver the repository resolver
     */
    @Autowired
    public DocumentResolverImpl(@Qualifier("itemHelper") ItemHelper pItemHelper,
        @Qualifier("contentServicesSessionHandler") ContentServicesSessionHandler pSessionHandler,
        @Qualifier("globalModelCacheManager") GlobalModelCacheManager pGlobalModelCacheManager,
        RepositoryResolver repositoryResolver) {
        itemHelper = pItemHelper;
        sessionHandler = pSessionHandler;
        globalModelCacheManager = pGlobalModelCacheManager;
        this.repositoryResolver = repositoryResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void resolveReferencedContent(Item pItem) {
        LOGGER.debug("Resolving content for item " + pItem.getName());

        // Keys of this map become the keys of the resolved content map; values are the raw
        // references.
        final Map<String, String> referencesToBeResolved = itemHelper.getContentItemReferenceMap(pItem);
        final Map<String, ContentItem> contents = new HashMap<String, ContentItem>();

        for (Map.Entry<String, String> reference : referencesToBeResolved.entrySet()) {
            // References that resolve to null are dropped rather than stored with a null value.
            final ContentItem contentItem = resolveContentItem(pItem.getContextItemName(), reference.getValue());
            if (contentItem != null) {
                contents.put(reference.getKey(), contentItem);
            }
        }

        // The item's referenced content is replaced only when at least one reference resolved;
        // otherwise the item is left untouched.
        if (contents.size() > 0) {
            pItem.setReferencedContentItems(contents);
            LOGGER.debug("Contents resolved: " + contents.size());
        } else {
            LOGGER.debug("No contents resolved");
        }
    }

    @Override
    public ContentItem resolveContentItem(final String contextItemName, final String reference) {
        ContentItem contentItem = null;
        try {

            // Replaces a ":@name:" placeholder with the real repository id; a reference without
            // one comes back unchanged.
            String resolvedReference = repositoryResolver.resolveRepository(contextItemName, reference);

            // A blank resolved reference yields null without touching the cache.
            if (StringUtils.isNotBlank(resolvedReference)) {
                // The cache is keyed by the resolved reference, so a hit skips the CMIS round-trip
                // entirely.
                contentItem = globalModelCacheManager.getContentItem(resolvedReference);
                if (contentItem == null) {
                    contentItem = getContentItemAndCache(resolvedReference);
                }
            }

        } catch (ItemNotFoundException e) {
            // A missing context item name is treated like an unresolvable reference, so the method
            // returns null.
            LOGGER.debug("ContextItemName {} does not exist while resolving {}", contextItemName, reference);
        }
        return contentItem;
    }

    /**
     * Fetches by prefix and keeps the cache in step with the result: a null result, including one
     * from an unknown prefix, invalidates the entry so a stale item is not served later, and a
     * non-null result overwrites it.
     */
    private ContentItem getContentItemAndCache(String resolvedReference) {
        ContentItem contentItem = null;
        if (resolvedReference.startsWith(CONTENT_REFERENCE_URI_PREFIX)) {
            contentItem = resolveContentItemByContentReference(resolvedReference);
        } else if (resolvedReference.startsWith(RELATIONSHIP_REFERENCE_URI_PREFIX)) {
            contentItem = resolveContentItemByRelationshipReference(resolvedReference);
        } else {
            LOGGER.warn(LogEvents.WARN.INVALID_CONTENT_REFERENCE_SCHEME, resolvedReference);
        }

        if (contentItem == null) {
            globalModelCacheManager.invalidateContentItem(resolvedReference);
        } else {
            globalModelCacheManager.updateContentItem(contentItem);
        }
        return contentItem;
    }

    @Override
    public void refreshContentItem(final String contextItemName, final String reference) {
        // Unlike resolveContentItem, a blank reference here is an error instead of a null result.
        if (StringUtils.isBlank(reference)) {
            throw new IllegalArgumentException("Cannot refres content item. Object reference is missing.");
        }

        try {
            String resolvedReference = repositoryResolver.resolveRepository(contextItemName, reference);
            // Skips the cache read and always refetches, overwriting or invalidating the cache
            // entry; the returned item is discarded.
            getContentItemAndCache(resolvedReference);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("ContextItemName {} does not exist while resolving {}", contextItemName, reference);
        }
    }

    @Override
    public String resolveContentStreamForTextDocument(final Document pDocument) {
        String content = null;

        LOGGER.debug("Resolving content stream");

        if (pDocument != null) {

            // Both checks must pass: a non-empty stream with a MIME type, and a text MIME type.
            // Binary documents therefore yield null content.
            if (hasValidContentStream(pDocument) && hasTextContent(pDocument)) {

                LOGGER.debug("Document has a valid content stream");

                // Null when the MIME type carries no charset; Commons IO then decodes with the
                // platform default charset.
                final String characterSet = extractCharacterSet(pDocument.getContentStreamMimeType());
                // try-with-resources closes the stream even when reading fails.
                try (InputStream stream = pDocument.getContentStream().getStream()) {
                    content = IOUtils.toString(stream, characterSet);
                    LOGGER.debug("Resolved content stream");
                } catch (IOException e) {
                    // Read failures leave the content null instead of propagating.
                    LOGGER.debug("Unable to resolve content stream for document: " + pDocument.getName());
                }
            } else {
                LOGGER.debug("Document has no valid content stream");
            }
        }

        return content;
    }

    @Override
    public boolean hasValidContentStream(Document pDocument) {
        // The length must be strictly positive, so a zero or negative reported length counts as no
        // stream.
        return pDocument != null && pDocument.getContentStreamMimeType() != null
            && pDocument.getContentStreamLength() > 0;
    }

    @Override
    public boolean hasTextContent(final Document pDocument) {

        if (pDocument == null) {
            return false;
        }

        String mimeType = pDocument.getContentStreamMimeType();

        return isSupported(mimeType);
    }

    @Override
    public ContentItem convert(String repositoryId, Document document) {
        // A null document gives null; otherwise a ContentItem is returned, even a partly filled
        // one.
        ContentItem contentItem = null;

        if (document != null) {
            try {
                LOGGER.debug("Converting Document to Content Item");

                contentItem = new ContentItem();

                if (hasValidContentStream(document)) {
                    LOGGER.debug("Document has a valid content stream, setting stream meta info");

                    contentItem.setLength(document.getContentStreamLength());
                    contentItem.setMimeType(document.getContentStreamMimeType());
                    // Building the path needs a servlet request bound to the current thread.
                    contentItem.setPath(resolveContentUrl(repositoryId, document));
                    // For non-text types the content is null, while length, MIME type and path are
                    // still set.
                    contentItem.setContent(resolveContentStreamForTextDocument(document));
                } else {
                    LOGGER.debug("Document has no valid content stream, not setting stream meta info");
                }
                // copy document properties
                Map<String, String> properties = new HashMap<String, String>();
                // Each CMIS property is stored under its id with its string form.
                for (Property<?> property : document.getProperties()) {
                    properties.put(property.getId(), property.getValueAsString());
                }
                contentItem.putAll(properties);
            } catch (CmisBaseException e) {
                LOGGER.warn(LogEvents.WARN.FAILED_TO_RESOLVE_DOCUMENT_PROPERTIES, e.getMessage());
            }
        }

        return contentItem;
    }

    /**
     * Resolves the content location.
     *
     * @param repositoryId the repository id
     * @param pDocument the document
     * @return the resolved content location
     */
    protected String resolveContentUrl(String repositoryId, final Document pDocument) {
        // Assumes the document has both a path and an object id property.
        String cmisPath = pDocument.getPropertyValue(PropertyIds.PATH).toString();
        String objectId = pDocument.getPropertyValue(PropertyIds.OBJECT_ID).toString();
        // Example: repository "repo1", path "/docs/a b.txt", id "42" and context path "/portal"
        // give "/portal/content/atom/repo1/content/docs/a%20b.txt?id=42".
        String atomURL = "/content/atom/" + repositoryId + "/content" + cmisPath;
        try {
            String encodePath = UriUtils.encodePath(atomURL, "UTF-8");
            // Spring's currentRequestAttributes throws IllegalStateException when no request is
            // bound to the thread.
            return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                    .getContextPath() + encodePath + "?id=" + objectId;
        } catch (UnsupportedEncodingException e) {
            throw new FoundationConfigurationException(
                    "exception while encoding path in " + repositoryId + ": " + cmisPath, e);
        }
    }

    /**
     * Extract the character characterSet from the given mime type.
     *
     * @param pMimeType the mime type
     * @return the character characterSet, or null
     */
    private String extractCharacterSet(final String pMimeType) {
        String characterSet = null;
        // The cheap contains check avoids running the regex on MIME types that have no charset
        // parameter.
        if (pMimeType != null && pMimeType.contains("charset")) {
            final Matcher matcher = CHARSET_PATTERN.matcher(pMimeType);
            if (matcher.find()) {
                // Only the first charset match is used.
                characterSet = matcher.group(1);
            }
        }
        return characterSet;
    }

    /**
     * Resolves the content item of the document that is the target of the given relationship using the given reference
     * in case the content item is a rel: reference.
     *
     * @param relationshipReference the relationship reference of form '<code>rel:ObjectId</code>'.
     * @return a resolved {@link ContentItem}
     */
    protected ContentItem resolveContentItemByRelationshipReference(String relationshipReference) {

        ContentItem contentItem = null;

        try {

            LOGGER.debug("Processing relationship with reference: " + relationshipReference);

            // get relationship - assumed to reside in the virtual relationship repository
            Session session = sessionHandler.getSession(VIRTUAL_RELATIONSHIP_REPOSITORY);
            // The object id is the text after the last colon, so "rel:abc" gives "abc"; the
            // fetched object is cast to Relationship.
            Relationship relationship = (Relationship) session.getObject(getObjectId(relationshipReference));

            // The target repository comes from a custom property, while the target id is the
            // standard CMIS target id.
            String targetRepositoryId = (String) relationship.getPropertyValue(BB_TARGET_REPOSITORY_ID);
            String targetObjectId = (String) relationship.getPropertyValue(PropertyIds.TARGET_ID);

            // A second session is opened only when the target lives in another repository.
            if (!VIRTUAL_RELATIONSHIP_REPOSITORY.equals(targetRepositoryId)) {
                // get session of target repository
                session = sessionHandler.getSession(targetRepositoryId);
            }

            // get target object
            Document document = (Document) session.getObject(targetObjectId);

            // convert document to contentItem
            contentItem = convert(targetRepositoryId, document);

            if (contentItem != null) {
                // The stored reference is the rel: reference used as the cache key, not the
                // target's id.
                contentItem.setReference(relationshipReference);
            }

            LOGGER.debug("Resolved referenced target document with relationship reference: " + relationshipReference);

        } catch (CmisBaseException e) {
            // CMIS failures yield null, which getContentItemAndCache turns into a cache
            // invalidation.
            LOGGER.warn(LogEvents.WARN.FAILED_TO_RESOLVE_DOCUMENT, relationshipReference, e.getMessage());
        }

        return contentItem;

    }

    /**
     * Resolves the {@link ContentItem} of the document with the given reference, given the content repository used.
     *
     * @param contentReference the content refence of format <code>cs:<repositoryid>:<objectid></code>
     * @return a resolved {@link ContentItem}
     */
    protected ContentItem resolveContentItemByContentReference(String contentReference) {

        ContentItem contentItem = null;

        try {

            // get repository id and object id
            String repositoryId = getRepositoryId(contentReference);

            Session session = sessionHandler.getSession(repositoryId);

            String contentId = getObjectId(contentReference);
            Document document = (Document) session.getObject(contentId);

            contentItem = convert(repositoryId, document);
            if (contentItem != null) {
                // The stored reference is the resolved form with any placeholder already replaced,
                // matching the cache key.
                contentItem.setReference(contentReference);
            }

            LOGGER.debug("Resolved referenced document with content reference: " + contentReference);

        } catch (CmisBaseException e) {
            LOGGER.warn(LogEvents.WARN.FAILED_TO_RESOLVE_DOCUMENT, contentReference, e.getMessage());
        }

        return contentItem;
    }

    private String getRepositoryId(String contentReference) {
        // Returns null when the reference has fewer than two separators.
        return StringUtils.substringBetween(contentReference, SEPARATOR);
    }

    private String getObjectId(String objectReference) {
        // Returns an empty string when the separator is absent.
        return StringUtils.substringAfterLast(objectReference, SEPARATOR);
    }

    private boolean isSupported(String mimeType) {
        // A null or empty MIME type is never treated as text.
        if (StringUtils.isEmpty(mimeType)) {
            LOGGER.debug("Could not determine document's MIME type: '{}'", mimeType);
            return false;
        }
        // Lowercasing lets "TEXT/Plain" match "text/".
        mimeType = mimeType.toLowerCase();
        for (String supportedTextMimeType : SUPPORTED_TEXT_MIME_TYPES) {
            // Substring matching ignores parameters, so "text/html; charset=utf-8" matches
            // "text/".
            if (mimeType.contains(supportedTextMimeType)) {
                LOGGER.debug("Document's content has text based MIME type: '{}'", mimeType);
                return true;
            }
        }

        LOGGER.debug("Document's content has non-text based MIME type: '{}'", mimeType);

        return false;
    }
}
