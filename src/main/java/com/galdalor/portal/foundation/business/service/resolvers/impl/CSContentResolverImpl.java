package com.galdalor.portal.foundation.business.service.resolvers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.resolvers.CSContentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.integration.content.ContentDao;
import com.galdalor.portal.foundation.integration.content.api.domain.CSDocument;
import com.galdalor.portal.foundation.integration.content.api.domain.CSDocumentRelationship;
import com.galdalor.portal.foundation.integration.content.api.domain.CSQueryRequest;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriUtils;

/**
 * Service to help with resolving and conversion of referenced content for items.
 *
 */
@Service("csContentResolver")
public class CSContentResolverImpl implements CSContentResolver {
    private final ContentDao contentDao;
    private final ItemHelper itemHelper;
    private final GlobalModelCacheManager globalModelCacheManager;
    private final RepositoryResolver repositoryResolver;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CSContentResolverImpl.class);
    /**
     * Every reference, whether "cs:" or "rel:", is split on this separator, so changing it affects
     * key building and id parsing alike.
     */
    private static final String SEPARATOR = ":";
    private static final String CONTENT_REFERENCE_URI_PREFIX = "cs" + SEPARATOR;
    private static final String RELATIONSHIP_REFERENCE_URI_PREFIX = "rel" + SEPARATOR;
    /**
     * These are prefix or suffix fragments of mime types for which the content body is loaded,
     * covering all text types plus XML and JSON variants.
     */
    private static final List<String> SUPPORTED_TEXT_MIME_TYPES = Collections.unmodifiableList(
            Arrays.asList("text/", "/xml", "/json"));


    /**
     * Default constructor with dependency injection.
     *
     * @param pItemHelper              pItemHelper to inject
     * @param pGlobalModelCacheManager pGlobalModelCacheManager to inject
     * @param pRepositoryResolver      to inject
     * @param contentDao               to inject
     */
    @Autowired
    public CSContentResolverImpl(@Qualifier("itemHelper") final ItemHelper pItemHelper,
                                 @Qualifier("globalModelCacheManager") final GlobalModelCacheManager pGlobalModelCacheManager,
                                 final RepositoryResolver pRepositoryResolver, final ContentDao contentDao) {
        itemHelper = pItemHelper;
        globalModelCacheManager = pGlobalModelCacheManager;
        repositoryResolver = pRepositoryResolver;
        this.contentDao = contentDao;
    }

    /**
     * Data class for intermediate storing of item content references.
     */
    private static class ItemContentReference {
        private final Item item;
        /**
         * Maps the item's property name to its resolved reference, which is also the cache key.
         */
        private final Map<String, String> contentReferences = new HashMap<>();

        /**
         * @param pItem to combine with the map
         */
        ItemContentReference(final Item pItem) {
            item = pItem;
        }

        /**
         * @return the item
         */
        public Item getItem() {
            return item;
        }

        /**
         * @return the contentReferences
         */
        Map<String, String> getContentReferences() {
            return contentReferences;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resolveAndMergeContent(final Item item) {
        //store currently found item
        Set<ItemContentReference> itemContentReferences = new HashSet<>();
        //query to be resolved based on the currently found items
        CSQueryRequest queryRequest = new CSQueryRequest();

        //request
        queryRequest.getLoadContentForMimeTypes().addAll(SUPPORTED_TEXT_MIME_TYPES);

        //collect info
        collectContentItemsToResolve(item, queryRequest, itemContentReferences);
        //resolve content
        resolveAndCache(queryRequest);
        //apply to model
        applyContentToModel(itemContentReferences);
    }

    /**
     * Resolve the content and cache the items.
     *
     * @param queryRequest to use to obtain the content from contentDao
     */
    private void resolveAndCache(final CSQueryRequest queryRequest) {

        //cache the ones that have been fetched
        if (queryRequest.isValid()) {
            // A query with no valid ids, such as when everything was already cached, skips the
            // call to contentDao entirely.
            Map<String, ContentItem> contentItemMap = resolveContentItems(queryRequest);

            //iterate over new fetched content
            for (Map.Entry<String, ContentItem> entry : contentItemMap.entrySet()) {
                ContentItem content = entry.getValue();
                //resolve cache key
                String cacheKey = resolveCacheKey(entry.getKey(), content);
                //apply correct reference as key
                content.setReference(cacheKey);
                //store it
                globalModelCacheManager.updateContentItem(content);
            }
        }
    }

    /**
     * Iterate all collected content items refs and apply them to the model, meaning, connect the actual content items to them.
     *
     * @param itemContentReferences with all extracted data.
     */
    private void applyContentToModel(final Set<ItemContentReference> itemContentReferences) {
        // apply resolved content ref to item
        for (ItemContentReference itemContentReference : itemContentReferences) {

            //extract item
            Item referencingItem = itemContentReference.getItem();
            // get resolved references
            Map<String, String> resolvedReferences = itemContentReference.getContentReferences();

            // get content items from item
            Map<String, ContentItem> referencedContentItems = referencingItem.getReferencedContentItems();
            // A null map is created and set on the item so that resolved content can be attached.
            // Entries already present in an existing map are kept or overwritten by key.
            if (referencedContentItems == null) {
                referencedContentItems = new HashMap<>();
                referencingItem.setReferencedContentItems(referencedContentItems);
            }

            // add the referenced content to the item
            for (Map.Entry<String, String> referenceEntry : resolvedReferences.entrySet()) {
                // get the item from the map
                ContentItem contentItem = globalModelCacheManager.getContentItem(referenceEntry.getValue());
                // References that are absent from the cache, for example because the query failed,
                // are left out instead of being stored as null.
                if (contentItem != null) {
                    referencedContentItems.put(referenceEntry.getKey(), contentItem);
                }
            }
        }
    }

    /**
     * Resolve the cache key for a given entry.
     *
     * @param key         to use
     * @param contentItem to check as additional info
     * @return the resolved key
     */
    private String resolveCacheKey(final String key, final ContentItem contentItem) {
        // Relationship entries are already keyed as "rel:<relationshipId>" in resolveContentItems,
        // so they are cached under that key unchanged.
        if (key.startsWith(RELATIONSHIP_REFERENCE_URI_PREFIX)) {
            //it is relationship so use key as is
            return key;
        }

        //it is a document, we should apply our cs: prefix and add the repository id also, to be sure we do not mix them up
        StringBuilder newKey = new StringBuilder();
        newKey.append(CONTENT_REFERENCE_URI_PREFIX);
        if (contentItem.get("repositoryId") != null) {
            newKey.append(contentItem.get("repositoryId")).append(SEPARATOR);
        }

        // A document key has the form "cs:<repositoryId>:<objectId>", for example
        // "cs:repo1:doc42". Without a repository id it becomes "cs:doc42", which getRepositoryId
        // cannot split back. The key must match the references stored in
        // collectReferencedContentIds so that applyContentToModel finds the cached item.
        newKey.append(contentItem.get("cmis:objectId"));
        return newKey.toString();
    }


    /**
     * Resolve the content items querying CS.
     *
     * @param csQueryRequest to pass to the cs dao
     * @return a map with the items, <content_id_string, ContentItem>
     */
    private Map<String, ContentItem> resolveContentItems(final CSQueryRequest csQueryRequest) {

        //map to store the content items
        Map<String, ContentItem> contentItemMap = new HashMap<>();

        // Any failure in the query or conversion is logged and leaves a partial or empty map.
        // Items whose content did not resolve are then simply not attached in applyContentToModel.
        try {

            //execute query
            Collection<CSDocument> documents = contentDao.resolve(csQueryRequest);

            //convert the documents and store under id
            for (CSDocument document : documents) {
                ContentItem contentItem = convert(document);
                contentItemMap.put(document.getId(), contentItem);
            }

            //iterate all resolved documents to check the relationships
            for (CSDocument document : documents) {
                //documents relationships
                Set<CSDocumentRelationship> relationships = document.getRelationships();
                if (relationships != null) {
                    for (CSDocumentRelationship relationship : relationships) {
                        //get the target
                        ContentItem target = contentItemMap.get(relationship.getTo());

                        if (target != null) {
                            //create new instance and copy all props
                            ContentItem copy = new ContentItem(target);

                            //store the relationship again
                            contentItemMap.put(RELATIONSHIP_REFERENCE_URI_PREFIX + relationship.getId(), copy);
                        }
                    }
                }
            }

        } catch (Exception e) {
            //log error and continue
            LOGGER.warn(LogEvents.WARN.UNABLE_TO_PROCESS_CONTENT_QUERY, new Object[]{e.getMessage()});
        }
        return contentItemMap;
    }

    /**
     * Get all referenced CS content, also look at children recursively.
     *
     * @param item                 to scann for reference ids to resolve
     * @param queryRequest         to resolve and apply the cs ids to
     * @param itemContentReferences collection to store all the prepared references
     */
    private void collectContentItemsToResolve(final Item item, final CSQueryRequest queryRequest,
                                              final Set<ItemContentReference> itemContentReferences) {
        //get referenced CS ids
        collectReferencedContentIds(item, queryRequest, itemContentReferences);

        //get referenced CS ids from children
        if (item instanceof BaseContainer) {
            //get children
            BaseContainer baseContainer = (BaseContainer) item;
            //iterate
            for (Item childItem : baseContainer.getChildren()) {
                //recurse into children
                collectContentItemsToResolve(childItem, queryRequest, itemContentReferences);
            }
        }
    }

    /**
     * Get the referenced content ids and prepare the query.
     *
     * @param item                 to resolve its properties at
     * @param queryRequest         to resolve and apply the cs ids to
     * @param itemContentReferences to store
     */
    private void collectReferencedContentIds(final Item item, final CSQueryRequest queryRequest,
                                             final Set<ItemContentReference> itemContentReferences) {
        //scan item for properties to resolve
        Map<String, String> referencesToBeResolved = itemHelper.getContentItemReferenceMap(item);

        //content item referenced ints this item
        if (!referencesToBeResolved.isEmpty()) {
            //create collector
            ItemContentReference itemContentReference = new ItemContentReference(item);
            //store
            itemContentReferences.add(itemContentReference);

            //iterate references
            for (Map.Entry<String, String> entry : referencesToBeResolved.entrySet()) {

                // A reference whose repository cannot be found is skipped, and the remaining
                // references of the item are still processed.
                try {
                    //resolve repository id from this context
                    String resolvedReference = repositoryResolver.resolveRepository(item.getContextItemName(), entry.getValue());

                    //check repository
                    if (StringUtils.isNotBlank(resolvedReference)) {
                        //store the resolve repo
                        itemContentReference.getContentReferences().put(entry.getKey(), resolvedReference);

                        // check if we should do content look up or not, that is if the content is found in cache as well
                        ContentItem contentItem = globalModelCacheManager.getContentItem(resolvedReference);
                        // Only references missing from the cache are added to the query.
                        // References that are already cached are still recorded above and get
                        // attached in applyContentToModel.
                        if (contentItem == null) {
                            //add for look up
                            queryRequest.getIds().add(getObjectId(resolvedReference));
                            //prepare repository as well
                            queryRequest.getRepositories().add(getRepositoryId(resolvedReference));
                        }
                    }

                } catch (ItemNotFoundException e) {
                    //print error and continue ...
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Convert a doc to item.
     *
     * @param document to convert
     * @return the content item
     */
    private ContentItem convert(final CSDocument document) {
        ContentItem contentItem = null;

        if (document != null) {
            contentItem = new ContentItem();
            // set the repository, we need to know which repository this item belongs to for resolving the id
            contentItem.putProperty("repositoryId", document.getRepositoryId());

            if (hasValidContentStream(document)) {
                // hasValidContentStream has already guaranteed a numeric length and a non-null
                // mime type here.
                contentItem.setLength(Long.valueOf(document.getProperties().get("cmis:contentStreamLength")));
                contentItem.setMimeType(document.getProperties().get("cmis:contentStreamMimeType"));
                contentItem.setPath(resolveContentUrl(document));

                //set content in item
                contentItem.setContent(document.getContent());


            } else {
                LOGGER.debug("Document has no valid content stream, not setting stream meta info");
            }

            // set item properties
            contentItem.putAll(document.getProperties());
        }

        return contentItem;
    }

    /**
     * Check the document property cmis:contentStreamLength to see if stream is valid.
     *
     * @param pDocument to check
     * @return true if length greater than 0
     */
    private boolean hasValidContentStream(final CSDocument pDocument) {
        boolean valid = false;

        if (pDocument.getProperties() != null) {
            String streamLength = pDocument.getProperties().get("cmis:contentStreamLength");

            // A length must be all digits and greater than zero, and a mime type must be present.
            // A missing (null) length or an empty one fails the check before Long.valueOf is
            // reached, so the parse cannot throw.
            valid = StringUtils.isNumeric(streamLength) && Long.valueOf(streamLength) > 0
                    && pDocument.getProperties().get("cmis:contentStreamMimeType") != null;
        }

        return valid;
    }

    /**
     * Resolve the content url - properties should contain: cmis:path and cmis:objectId.
     *
     * @param document to be used to resolve the url from
     * @return string representing url to access content
     */
    protected String resolveContentUrl(final CSDocument document) {
        String cmisPath = document.getProperties().get("cmis:path");
        String objectId = document.getProperties().get("cmis:objectId");
        // For example, repository "repo1" and path "/a b.txt" give "/content/atom/repo1/content/a
        // b.txt". Path encoding then turns the space into "%20".
        final String atomURL = "/content/atom/" + document.getRepositoryId() + "/content" + cmisPath;

        try {
            //encode path valid for url
            String encodePath = UriUtils.encodePath(atomURL, "UTF-8");
            //create client-side url with context path and content id
            return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                    .getContextPath() + encodePath + "?id=" + objectId;

        } catch (UnsupportedEncodingException e) {
            throw new FoundationConfigurationException(
                    "exception while encoding path in " + document.getRepositoryId() + ": " + cmisPath, e);
        }

    }

    /**
     * Extract the repository id from the given param.
     *
     * @param contentReference to parse for repository id
     * @return the id of the repository inside the given string
     */
    private String getRepositoryId(final String contentReference) {
        // Returns the text between the first and second ":", so "cs:repo1:doc42" yields "repo1". A
        // reference with only one separator, such as "cs:doc42", yields null.
        return StringUtils.substringBetween(contentReference, SEPARATOR);
    }

    /**
     * Extract the object id from reference.
     *
     * @param objectReference to parse
     * @return the object id
     */
    private String getObjectId(final String objectReference) {
        // Takes everything after the last ":", so "cs:repo1:doc42" yields "doc42". An object id
        // that itself contains ":" is cut at its last separator.
        return StringUtils.substringAfterLast(objectReference, SEPARATOR);
    }
}
