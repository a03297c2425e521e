/*
 * Turns content references held by portal items into ContentItem objects loaded over CMIS, with a
 * global cache in front. The RepositoryResolver first replaces any repository placeholder in a
 * reference, and the result serves as the cache key. On a cache miss, the key's scheme picks the
 * loader: "cs:" references name a repository and an object directly, while "rel:" references name
 * a relationship object whose target document is loaded. A loaded document is converted by copying
 * its stream metadata, text content and properties. Each load then either stores the item in the
 * cache or evicts the key.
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
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.reference.DefaultEncoder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service("documentResolver")
public class DocumentResolverImpl implements DocumentResolver {

	/**
	 * Repository whose session holds relationship objects; a relationship whose target lives in
	 * this same repository reuses that session.
	 */
	private static final String VIRTUAL_RELATIONSHIP_REPOSITORY = "contentRepository";
	/**
	 * Relationship property naming the repository that holds the target document.
	 */
	private static final String BB_TARGET_REPOSITORY_ID = "bb:targetRepositoryId";
	/**
	 * Captures letters, digits and hyphens after "charset=", so "text/plain; charset=UTF-8" yields
	 * "UTF-8"; the literal "charset=" is matched case-sensitively.
	 */
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([a-z\\-A-Z0-9]+)");
	/**
	 * References are split on colons: the repository id sits between the first two and the object
	 * id after the last, as in "cs:repo1:obj42".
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
	 * These are substrings, not full MIME types: a type counts as text if its lower-cased form
	 * contains any of them.
	 */
	private static final List<String> SUPPORTED_TEXT_MIME_TYPES = Collections.unmodifiableList(Arrays.asList("text",
			"xml", "json"));

	@Autowired
    public DocumentResolverImpl(	@Qualifier("itemHelper") ItemHelper pItemHelper,
							      	@Qualifier("contentServicesSessionHandler") ContentServicesSessionHandler pSessionHandler,
							      	@Qualifier("globalModelCacheManager") GlobalModelCacheManager pGlobalModelCacheManager,
									RepositoryResolver repositoryResolver) {
        itemHelper = pItemHelper;
        sessionHandler = pSessionHandler;
        globalModelCacheManager = pGlobalModelCacheManager;
        this.repositoryResolver = repositoryResolver;
    }

    @Override
    public void resolveReferencedContent(Item pItem) {

        LOGGER.debug("Resolving content for item " + pItem.getName());

        // Keys are the names under which resolved items are stored on the item; values are the
        // references to resolve.
        Map<String, String> referencesToBeResolved = itemHelper.getContentItemReferenceMap(pItem);
        Map<String, ContentItem> contents = new HashMap<String, ContentItem>();

        for (Map.Entry<String, String> reference : referencesToBeResolved.entrySet()) {
            ContentItem contentItem = resolveContentItem(pItem.getContextItemName(), reference.getValue());
            // References that fail to resolve are dropped rather than stored as null.
            if(contentItem!=null){
                contents.put(reference.getKey(), contentItem);
            }
        }

        // The item's referenced contents are replaced only when at least one reference resolved;
        // otherwise whatever it already held is left as it was.
        if (contents.size() > 0) {
            pItem.setReferencedContentItems(contents);
            LOGGER.debug("Contents resolved: " + contents.size());
        } else {
            LOGGER.debug("No contents resolved");
        }
    }

	/**
	 * Returns null when the resolved reference is blank, when loading fails, or when the reference
	 * has a repository placeholder but no context item name (the ItemNotFoundException case).
	 */
	@Override
	public ContentItem resolveContentItem(String contextItemName, String reference){
		ContentItem contentItem = null;
        try {
            // the resolved repository reference is used as the cache key
            String resolvedReference = repositoryResolver.resolveRepository(contextItemName, reference);
            if (StringUtils.isNotBlank(resolvedReference)) {
				contentItem = globalModelCacheManager.getContentItem(resolvedReference);
                // Cache miss: load from CMIS, which also stores or evicts the cache entry.
                if(contentItem == null) {
                    contentItem = getContentItemAndCache(resolvedReference);
                }
            }
        } catch (ItemNotFoundException e) {
            LOGGER.debug("ContextItemName {} does not exist while resolving {}", contextItemName, reference);
        }
		return contentItem;
	}

	/**
	 * Picks the loader by scheme prefix; an unknown scheme is only logged and gives null. A null
	 * result evicts any cached entry for the reference, so a document that can no longer be loaded
	 * is not served from the cache afterwards; a loaded item replaces the cached one.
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

	/**
	 * Unlike resolveContentItem, skips the cache lookup and always reloads, so the cache ends up
	 * holding either the current document or no entry. A blank reference is rejected up front,
	 * while a placeholder reference with no context item name is only logged.
	 */
	@Override
	public void refreshContentItem(String contextItemName, String reference){
		if (StringUtils.isBlank(reference)) {
			throw new IllegalArgumentException("Cannot refres content item. Object reference is missing.");
		}
		try {
			String resolvedReference = repositoryResolver.resolveRepository(contextItemName, reference);
			getContentItemAndCache(resolvedReference);
		} catch (ItemNotFoundException e) {
			LOGGER.debug("ContextItemName {} does not exist while resolving {}", contextItemName, reference);
		}
	}

    /**
     * Returns null for a null document, a missing or empty stream, a non-text MIME type, or a read
     * failure. The charset comes from the MIME type parameter; when that parameter is absent, the
     * null charset name makes IOUtils decode with the platform default charset.
     */
    @Override
    public String resolveContentStreamForTextDocument(Document pDocument) {

        String content = null;

        LOGGER.debug("Resolving content stream");

        if (pDocument != null) {

            if (hasValidContentStream(pDocument) && hasTextContent(pDocument)) {
                LOGGER.debug("Document has a valid content stream");
                String characterSet = extractCharacterSet(pDocument.getContentStreamMimeType());
                // try-with-resources closes the CMIS stream even when reading fails.
                try (InputStream stream = pDocument.getContentStream().getStream()) {
                    content = IOUtils.toString(stream, characterSet);
                    LOGGER.debug("Resolved content stream");
                } catch (IOException e) {
                	LOGGER.debug("Unable to resolve content stream for document: " + pDocument.getName());
                }
            } else {
                LOGGER.debug("Document has no valid content stream");
            }
        }

        return content;
    }

    /**
     * A stream counts as valid only when it has a MIME type and a positive length; a length of
     * zero or below fails the check.
     */
    @Override
    public boolean hasValidContentStream(Document pDocument) {
        return pDocument != null && pDocument.getContentStreamMimeType() != null && pDocument.getContentStreamLength() > 0;
    }

    @Override
    public boolean hasTextContent(Document pDocument) {
        if (pDocument == null)
            return false;
        String mimeType = pDocument.getContentStreamMimeType();
        return isSupported(mimeType);
    }

    /**
     * Returns null only for a null document. Stream metadata, URL and text content are set only
     * when the stream is valid, but properties are copied as strings keyed by property id for
     * every document. If a CMIS call fails partway through, a warning is logged and the partly
     * filled item is still returned.
     */
    @Override
    public ContentItem convert(String repositoryId, Document document) {
        ContentItem contentItem = null;
        if (document != null) {
            try {
                LOGGER.debug("Converting Document to Content Item");
                contentItem = new ContentItem();
                if (hasValidContentStream(document)) {
                    LOGGER.debug("Document has a valid content stream, setting stream meta info");
                    contentItem.setLength(document.getContentStreamLength());
                    contentItem.setMimeType(document.getContentStreamMimeType());
                    contentItem.setPath(resolveContentUrl(repositoryId, document));
                    contentItem.setContent(resolveContentStreamForTextDocument(document));
                } else {
                    LOGGER.debug("Document has no valid content stream, not setting stream meta info");
                }
                Map<String, String> properties = new HashMap<String, String>();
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
     * Builds a portal URL from the current request's context path: context "/portal" and
     * repository "r7" give "/portal/content/bbp/repositories/r7?path=" followed by the URL-encoded
     * CMIS path. It must run on a thread bound to a servlet request, because getPortalContext
     * reads the request from RequestContextHolder.
     */
    protected String resolveContentUrl(final String repositoryId, final Document pDocument) {
		final String cmisPath = pDocument.getPropertyValue(PropertyIds.PATH).toString();

        try {
			return getPortalContext() + "/content/bbp/repositories/" + repositoryId + "?path=" + DefaultEncoder.getInstance().encodeForURL(cmisPath);
		} catch (EncodingException e) {
			throw new FoundationConfigurationException("exception while encoding path in " + repositoryId + ": " + cmisPath, e);
		}
    }

	/**
	 * currentRequestAttributes throws IllegalStateException when no request is bound to the
	 * current thread.
	 */
	private static String getPortalContext() {
		return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest().getContextPath();
	}

    /**
     * Returns null when the MIME type is null, contains no "charset" text, or the pattern finds no
     * value after it.
     */
    private String extractCharacterSet(String pMimeType) {
        String characterSet = null;
        if (pMimeType != null && pMimeType.contains("charset")) {
            Matcher matcher = CHARSET_PATTERN.matcher(pMimeType);
            if (matcher.find()) {
                characterSet = matcher.group(1);
            }
        }
        return characterSet;
    }

    /**
     * Makes two lookups. The relationship object is read from the relationship repository using
     * the id after the last colon. Its target document is then read from the repository named in
     * its target-repository property, reusing the first session when that is the same repository.
     * The item keeps the original relationship reference, and CMIS failures are logged and give
     * null.
     */
    protected ContentItem resolveContentItemByRelationshipReference(String relationshipReference) {
        String targetRepositoryId;
        String targetObjectId;
        org.apache.chemistry.opencmis.client.api.Session session;
        ContentItem contentItem = null;

        try {
            LOGGER.debug("Processing relationship with reference: " + relationshipReference);
            session = sessionHandler.getSession(VIRTUAL_RELATIONSHIP_REPOSITORY);
            final Relationship relationship = (Relationship)session.getObject(getObjectId(relationshipReference));
            targetRepositoryId = (String)relationship.getPropertyValue(BB_TARGET_REPOSITORY_ID);
            targetObjectId = (String)relationship.getPropertyValue(PropertyIds.TARGET_ID);

            // Only a different target repository needs a new session.
            if (!VIRTUAL_RELATIONSHIP_REPOSITORY.equals(targetRepositoryId)) {
                session = sessionHandler.getSession(targetRepositoryId);
            }

            Document document = (Document)session.getObject(targetObjectId);
            contentItem = convert(targetRepositoryId, document);
            if (contentItem != null) {
                contentItem.setReference(relationshipReference);
            }
            LOGGER.debug("Resolved referenced target document with relationship reference: " + relationshipReference);
        } catch (CmisBaseException e) {
            LOGGER.warn(LogEvents.WARN.FAILED_TO_RESOLVE_DOCUMENT, relationshipReference, e.getMessage());
        }

        return contentItem;
    }

    /**
     * For "cs:repo1:obj42" this opens a session for "repo1", fetches object "obj42", and sets the
     * item's reference to the given reference. CMIS failures are logged and give null.
     */
    protected ContentItem resolveContentItemByContentReference(String contentReference) {
        ContentItem contentItem = null;

        try {
            String repositoryId = getRepositoryId(contentReference);
            org.apache.chemistry.opencmis.client.api.Session session = sessionHandler.getSession(repositoryId);
            String contentId = getObjectId(contentReference);
            Document document = (Document)session.getObject(contentId);
            contentItem = convert(repositoryId, document);
            if (contentItem != null) {
                contentItem.setReference(contentReference);
            }
            LOGGER.debug("Resolved referenced document with content reference: " + contentReference);
        } catch (CmisBaseException e) {
            LOGGER.warn(LogEvents.WARN.FAILED_TO_RESOLVE_DOCUMENT, contentReference, e.getMessage());
        }

        return contentItem;
    }

    /**
     * substringBetween takes the text between the first colon and the next one, and returns null
     * when there is only one colon.
     */
    private String getRepositoryId(String contentReference) {
        return StringUtils.substringBetween(contentReference, SEPARATOR);
    }

    /**
     * Takes the text after the last colon; with no colon at all, substringAfterLast returns the
     * empty string.
     */
    private String getObjectId(String objectReference) {
        return StringUtils.substringAfterLast(objectReference, SEPARATOR);
    }

    /**
     * Null or empty types give false; "image/svg+xml" passes through "xml" and "application/json"
     * through "json", while "application/pdf" matches nothing.
     */
    private boolean isSupported(String mimeType) {
        if (StringUtils.isEmpty(mimeType)) {
            LOGGER.debug("Could not determine document's MIME type: '{}'", mimeType);
            return false;
        }

        mimeType = mimeType.toLowerCase();

        for (String supportedTextMimeType : SUPPORTED_TEXT_MIME_TYPES) {
            if (mimeType.contains(supportedTextMimeType)) {
                LOGGER.debug("Document's content has text based MIME type: '{}'", mimeType);
                return true;
            }
        }

        LOGGER.debug("Document's content has non-text based MIME type: '{}'", mimeType);
        return false;
    }

}
