/*
 * Keeps a Solr index in step with portal pages, links, widgets and content. The page and link add
 * methods turn a portal item into a SolrEntity: title, uuid and tags come from the incoming item,
 * while name, publish state and properties come from the stored one. Every write goes through one
 * SearchClient built from the configured master URL. Widget changes write no entity of their own;
 * they add or remove the widget page's link id on the link and content entities they reference,
 * and content is followed through CMIS relationships. reindex rebuilds a portal's index in batches
 * of pages, then links, then widgets, because each later step looks up entities the earlier ones
 * wrote.
 */
package com.galdalor.portal.manager.solr.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.client.impl.HttpSolrSearchClient;
import com.galdalor.portal.commons.search.logging.ErrorLogEvents;
import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrItemType;
import com.galdalor.portal.commons.search.model.SolrQueryPart;
import com.galdalor.portal.commons.search.model.SolrServerStatus;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.business.utils.PublishStateUtils;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.content.resolvers.ContentReference;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.manager.solr.dao.SolrSearchDao;
import com.galdalor.portal.manager.solr.service.SolrIndexService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Solr service that handles indexing with Solr.
 */
@Service("solrIndexService")
public class SolrIndexServiceImpl implements SolrIndexService {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(SolrIndexServiceImpl.class);

    /**
     * Titles that are never indexed. The match uses equals, so case and spacing must be exact.
     * addPage, addMenuHeader, addPageLink and addAlias return false for these titles; redirects,
     * external links and state links do not check them.
     */
    private static final String[] EXCLUDE_PAGES = {"Portal Details"};

    /**
     * How often addContentEntity looks for content in the index, every 500 ms, before it gives up.
     */
    private static final int CONTENT_INDEX_POLLS = 20;

    /**
     * Property keys that addProperties skips. A key is skipped only on an exact equals match.
     */
    private final String[] excludeProperties;
    /**
     * Username written as modifiedBy during reindex when an item's last modifier is missing or is
     * not a numeric user id.
     */
    private final String deletedUserLabel;
    /**
     * Path prefix that marks content as generated. A content entity whose path starts with it is
     * deleted from the index rather than just losing a page link.
     */
    private final String generatedContentDir;

    /**
     * Every read and write of the index goes through this one client. It is created in the
     * constructor and is not reassigned anywhere in this class.
     */
    private SearchClient solrClient;

    /**
     * Field-injected, so it cannot be used inside the constructor. It supplies the portal
     * repository lookup, item counts, item batches and user names.
     */
    @Autowired
    @Qualifier("solrSearchDao")
    private SolrSearchDao solrSearchDao;

    /**
     * Field-injected. It opens CMIS sessions and loads the objects behind contentRef values.
     */
    @Autowired
    @Qualifier("contentDao")
    private ContentDao contentDao;

    /**
     * Constructor for autowiring conf parameters.
     *
     * @param applicationConfiguration portal configuration service
     */
    @Autowired
    public SolrIndexServiceImpl(final ApplicationConfiguration applicationConfiguration) {
        // All four settings are read once here, so this instance does not see later configuration
        // changes.
        excludeProperties = applicationConfiguration.getStringArray("manager.solr.index.properties.exclude");
        deletedUserLabel = applicationConfiguration.getString("manager.solr.index.deletedUser.label");
        generatedContentDir = applicationConfiguration.getString("backbase.generatedContent.dir");
        String solrMasterUrl = applicationConfiguration.getString("manager.solr.master.url");
        // The client points at the master URL. reindex and getSolrServerStatus check isConfigured
        // before use; the add and remove methods call the client directly.
        solrClient = new HttpSolrSearchClient(solrMasterUrl);
    }

    /**
     * Returns false without calling Solr for an excluded title; otherwise it returns the result of
     * one update. During reindex, page and storedPage are the same object.
     */
    @Override
    public boolean addPage(final Page page, final Page storedPage, final String username)
        throws IOException, SolrServerException, ItemNotFoundException {

        String title = page.getTitle();

        if (ArrayUtils.contains(EXCLUDE_PAGES, title)) {
            return false;
        }

        SolrEntity entity = new SolrEntity();
        entity.setContextName(page.getContextItemName());
        entity.setId(page.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedPage.getName());
        // The numeric page id is stored as a string, so id 42 becomes "42". Widget link lookups
        // and removeContentRef match on this same string form.
        entity.setPageId(Long.toString(page.getId()));
        entity.setTitle(title);
        entity.setPublishState(PublishStateUtils.determinePublishState(storedPage).name());

        // A master page gets no page reference. An ordinary page stores, in page, the uuid of the
        // item it extends. addPageLink later reads it to find the link that points at that
        // extended page.
        if (page.isMasterPage()) {
            entity.setItemType(SolrItemType.MASTER_PAGE);
        } else {
            entity.setItemType(SolrItemType.PAGE);

            Item extendedItem = page.getExtendedItem();

            if (extendedItem != null) {
                entity.setPage(extendedItem.getUuid());
            }
        }

        addTags(entity, page.getTags());

        // Properties come from storedPage's definitions and values, not from the incoming page.
        addProperties(entity, storedPage, storedPage.getPropertyDefinitions());

        return solrClient.update(entity);
    }

    /**
     * Routes on the link's itemType property to one builder per type. PAGE and TARGETING_LINK
     * share addPageLink, which indexes both as LINK. Divider links, and a type lookup that yields
     * null, return false with no Solr call. Any other type throws UnsupportedOperationException.
     */
    @Override
    public boolean addLink(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        boolean updated = false;

        if (link.isDividerLink()) {
            return false;
        }

        // The type comes from the internal value of the itemType property, not from the Link
        // class.
        SolrItemType itemType = SolrItemType.getInstance(link.getProperty("itemType").getInternalValue());

        if (itemType != null) {
            switch (itemType) {
                case MENU_HEADER:
                    updated = addMenuHeader(link, storedLink, username);
                    break;
                case REDIRECT:
                    updated = addRedirect(link, storedLink, username);
                    break;
                case EXTERNAL_LINK:
                    updated = addExternalLink(link, storedLink, username);
                    break;
                case PAGE:
                case TARGETING_LINK:
                    updated = addPageLink(link, storedLink, username);
                    break;
                case ALIAS:
                    updated = addAlias(link, storedLink, username);
                    break;
                case STATE_LINK:
                    updated = addStateLink(link, storedLink, username);
                    break;
                default:
                    throw new UnsupportedOperationException("Link type: " + itemType.getName() + " is not supported.");
            }
        }

        return updated;
    }

    /**
     * Only definitions whose value has type linkRef count. A definition marked for deletion
     * removes the stored widget's page link id from the referenced link entities; any other
     * definition adds it. All changes go to Solr in a single update.
     */
    @Override
    public boolean addLinkRefFromWidget(final Widget newWidget, final Widget storedWidget)
        throws IOException, SolrServerException {

        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        Map<String, PropertyDefinition> newPropertyDefinitions = newWidget.getPropertyDefinitions();

        for (PropertyDefinition definition : newPropertyDefinitions.values()) {
            if (definition.getValue() != null) {

                if ("linkRef".equals(definition.getValue().getType())) {
                    Boolean markedForDeletion = definition.getMarkedForDeletion();
                    Object value = definition.getValue().getValue();

                    // A null markedForDeletion counts as false, so the link is added.
                    if (markedForDeletion != null && markedForDeletion) {
                        entities.addAll(prepareForLinkDelete(storedWidget, (String) value));
                    } else {
                        entities.addAll(prepareForLinkAdd(storedWidget, (String) value));
                    }
                }
            }
        }

        // The && short-circuits, so an empty list never reaches update and the result is false.
        return !entities.isEmpty() && solrClient.update(entities);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean updateContentRef(final Widget widget, final Widget newWidget, final Widget storedWidget)
        throws IOException, SolrServerException, ItemNotFoundException {

        // Each non-blank contentRef value on newWidget is resolved to a CMIS object, and its
        // content entity gets storedWidget's page id as a link. All entities are saved in one
        // update. Because addContentEntity polls, each contentRef can block for about ten seconds
        // when its content is not yet in the index.
        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        Map<String, PropertyDefinition> newPropertyDefinitions = newWidget.getPropertyDefinitions();

        for (PropertyDefinition definition : newPropertyDefinitions.values()) {
            if (definition.getValue() != null) {

                if ("contentRef".equals(definition.getValue().getType())) {
                    Object value = definition.getValue().getValue();
                    entities.addAll(prepareForContentAdd(storedWidget, (String) value));
                }
            }
        }

        return !entities.isEmpty() && solrClient.update(entities);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean removeContentRef(final Item item)
        throws IOException, SolrServerException, ItemNotFoundException {

        // For a PAGE, content entities in the same context that reference the page id lose that
        // link, or are deleted when generated. For a WIDGET, each contentRef is followed through
        // its CMIS relationships. Other item types change nothing and return false. Generated
        // content is removed at once; link removals are gathered and sent in the final update.
        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        switch (item.getItemType()) {
            case PAGE:
                // Content entities hold page ids as strings in REFERENCES, so page 42 is matched
                // by references containing "42".
                String pageId = Long.toString(item.getPageId());

                SolrQueryPart pageQueryPart = new SolrQueryPart(
                    SolrEntityPropertyName.REFERENCES, pageId);

                SolrFilter[] portalContentFilters = {
                    new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.CONTENT.getName()),
                    new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, item.getContextItemName())
                };

                List<SolrEntity> portalContentEntities =
                    solrClient.find(new SolrQueryPart[]{pageQueryPart}, portalContentFilters);

                for (SolrEntity portalContentEntity : portalContentEntities) {
                    // Example: with generatedContentDir "/gen", a path "/gen/a.html" is deleted
                    // from the index, while "/docs/a.html" or a null path only drops the page
                    // link.
                    if (portalContentEntity.getContentPath() != null
                        && portalContentEntity.getContentPath().startsWith(generatedContentDir)) {
                        removeIceContentEntity(portalContentEntity);
                    } else {
                        // Only the in-memory entity changes here; it is saved by the update at the
                        // end of the method.
                        portalContentEntity.removeAllLink(pageId);
                        entities.add(portalContentEntity);
                    }
                }
                break;
            case WIDGET:
                Map<String, PropertyDefinition> newPropertyDefinitions = item.getPropertyDefinitions();

                for (PropertyDefinition definition : newPropertyDefinitions.values()) {
                    if (definition.getValue() != null) {
                        if ("contentRef".equals(definition.getValue().getType())) {

                            Object value = definition.getValue().getValue();
                            entities.addAll(prepareForContentDelete((Widget) (Object) item, (String) value));
                        }
                    }
                }
                break;
            default:
                break;
        }

        return !entities.isEmpty() && solrClient.update(entities);
    }

    /**
     * Removes generated ICE content from Solr.
     *
     * @param portalContentEntity - PC entity
     * @throws SolrServerException on remove fail
     * @throws IOException on remove fail
     */
    private void removeIceContentEntity(final SolrEntity portalContentEntity)
        throws SolrServerException, IOException {
        // Other content entities whose REFERENCES include this entity's id are unlinked and saved
        // first, and only then is the entity deleted. This keeps the remaining content from
        // pointing at the removed id.
        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        String id = portalContentEntity.getId();

        SolrQueryPart pageQueryPart = new SolrQueryPart(
            SolrEntityPropertyName.REFERENCES, id);

        SolrFilter[] filters = {new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.CONTENT.getName())};
        List<SolrEntity> portalContentEntities = solrClient.find(new SolrQueryPart[]{pageQueryPart}, filters);

        for (SolrEntity solrEntity : portalContentEntities) {
            solrEntity.removeAllLink(id);
            entities.add(solrEntity);
        }

        if (!entities.isEmpty()) {
            solrClient.update(entities);
        }
        // The delete runs even when no other content referenced the entity.
        solrClient.deleteById(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SolrEntity> prepareForLinkAdd(final Widget storedWidget, final String newLinkProperty)
        throws SolrServerException {

        // Returns modified entities that are not yet saved; the caller writes them. The list stays
        // empty when the widget has no page id or no LINK entity exists for that page in its
        // context. It also stays empty when the referenced id is missing from the index or is
        // neither ALIAS nor LINK.
        List<SolrEntity> list = new ArrayList<SolrEntity>();
        SolrEntity widgetLink = null;

        if (storedWidget.getPageId() != null) {
            SolrFilter[] filters = {
                new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, storedWidget.getContextItemName()),
                new SolrFilter(SolrEntityPropertyName.PAGE_ID, Long.toString(storedWidget.getPageId())),
                new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())
            };

            // Only the ID field is fetched. The first match is taken as the link that stands for
            // the widget's page.
            List<SolrEntity> widgetLinks = solrClient.filter(filters, SolrEntityPropertyName.ID);
            widgetLink = widgetLinks.isEmpty() ? null : widgetLinks.get(0);

            if (widgetLink != null) {
                SolrEntity link = solrClient.findById(newLinkProperty);
                if (link != null) {
                    switch (link.getSolrItemType()) {
                        case ALIAS:
                            // An alias resolves to every LINK entity for the alias's page id in
                            // the alias's context, so each of them records the widget page's link.
                            filters = new SolrFilter[]{
                                new SolrFilter(SolrEntityPropertyName.PAGE_ID, link.getPageId()),
                                new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, link.getContextName()),
                                new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())};
                            list.addAll(solrClient.filter(filters));
                            break;
                        case LINK:
                            list.add(link);
                            break;
                        default:
                            break;
                    }
                }
            }

            for (SolrEntity refEntity : list) {
                if (widgetLink != null) {
                    // Example: a widget on page 42 whose page link is L1 has a linkRef to alias A
                    // of page 7. Every LINK entity of page 7 in A's context gets L1 added.
                    refEntity.addLink(widgetLink.getId());
                }
            }
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SolrEntity> prepareForLinkDelete(final Widget storedWidget, final String existingLinkProperty)
        throws SolrServerException {

        // Uses the same lookups as prepareForLinkAdd, but removes the widget page link's id from
        // the resolved entities. The returned entities are likewise unsaved.
        List<SolrEntity> list = new ArrayList<SolrEntity>();
        SolrEntity widgetLink = null;

        if (storedWidget.getPageId() != null) {
            SolrFilter[] filters = {
                new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, storedWidget.getContextItemName()),
                new SolrFilter(SolrEntityPropertyName.PAGE_ID, Long.toString(storedWidget.getPageId())),
                new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())
            };

            List<SolrEntity> widgetLinks = solrClient.filter(filters, SolrEntityPropertyName.ID);
            widgetLink = widgetLinks.isEmpty() ? null : widgetLinks.get(0);

            if (widgetLink != null) {

                SolrEntity link = solrClient.findById(existingLinkProperty);

                if (link != null) {
                    switch (link.getSolrItemType()) {
                        case ALIAS:
                            filters = new SolrFilter[]{
                                new SolrFilter(SolrEntityPropertyName.PAGE_ID, link.getPageId()),
                                new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, link.getContextName()),
                                new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())};
                            list.addAll(solrClient.filter(filters));
                            break;
                        case LINK:
                            list.add(link);
                            break;
                        default:
                            break;
                    }
                }

                for (SolrEntity refEntity : list) {
                    refEntity.removeLink(widgetLink.getId());
                }
            }
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addProperties(final SolrEntity entity, final Item item,
                              final Map<String, PropertyDefinition> propertyDefinitions) {

        // An empty definitions map or a null entity leaves the entity untouched, including any
        // properties it already had. Otherwise existing properties are cleared first, so the
        // entity holds only the current values.
        if (!propertyDefinitions.isEmpty() && entity != null) {
            entity.getProperties().clear();
            for (String key : propertyDefinitions.keySet()) {
                if (!ArrayUtils.contains(excludeProperties, key)) {
                    // Values are read from item, but only for keys present in the map. A key whose
                    // value is blank is skipped.
                    String value = item.getPropertyValue(key);
                    if (StringUtils.isNotBlank(value)) {
                        // Example: key "title" with value "Home" is stored as "title=Home".
                        String property = key + "=" + value;
                        entity.addProperty(property);
                    }
                }
            }
        }
    }

    /**
     * Creates entities for content deletion.
     *
     * @param storedWidget storedWidget
     * @param value        contentRef value
     * @return entities for delete
     * @throws SolrServerException solr server exception
     */
    private List<SolrEntity> prepareForContentDelete(final Widget storedWidget, final String value)
        throws SolrServerException, IOException, ItemNotFoundException {
        // A blank contentRef value yields an empty list.
        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        if (StringUtils.isNotBlank(value)) {
            String itemContextName = storedWidget.getContextItemName();
            String repository = getRepository(itemContextName, value);

            // The resolved id must have the form repository:cmisId, so "repo1:abc" splits into
            // "repo1" and "abc". An id without a colon makes parts[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = StringUtils.splitByWholeSeparator(repository, ":");
            removeContentEntity(entities, parts[0], parts[1], storedWidget);
        }

        return entities;
    }

    /**
     * Creates entities for content delete or update.
     *
     * @param entities       entities
     * @param repositoryName repository name
     * @param cmisId         content Id
     * @param storedWidget   stored widget
     * @throws SolrServerException A request to a Solr server failed
     * @throws IOException         I/O exception
     */
    private void removeContentEntity(final List<SolrEntity> entities, final String repositoryName,
                                     final String cmisId, final Widget storedWidget)
        throws SolrServerException, IOException {
        // Starts the walk with an empty visited set that lives only for this one walk.
        removeContentEntity(entities, repositoryName, cmisId, storedWidget, new HashSet<String>());
    }

    private void removeContentEntity(final List<SolrEntity> entities, final String repositoryName,
                                     final String cmisId, final Widget storedWidget, final Set<String> visited)
        throws SolrServerException, IOException {
        // Walks the CMIS relationship graph recursively. Each related target is unlinked from the
        // widget's page, or removed if it is generated content. Objects already visited are
        // skipped, so a cyclic relationship graph ends.
        if (!visited.add(repositoryName + ":" + cmisId)) {
            return;
        }
        // The CMIS object is loaded before the Solr lookup, so its relationships are followed even
        // when the object has no entity in the index.
        CmisObject cmisObject = getCmisObject(repositoryName, cmisId);
        SolrEntity portalContentEntity = solrClient.findById(cmisId);

        if (portalContentEntity != null) {
            if (portalContentEntity.getContentPath() != null
                && portalContentEntity.getContentPath().startsWith(generatedContentDir)) {
                removeIceContentEntity(portalContentEntity);
            } else {
                // Non-generated content only loses the widget's page id and is queued in entities
                // for the caller's update. Generated content is deleted right away instead.
                portalContentEntity.removeLink(Long.toString(storedWidget.getPageId()));
                entities.add(portalContentEntity);
            }
        }

        List<Relationship> relationships = cmisObject.getRelationships();
        if (relationships != null) {
            for (Relationship relationship : relationships) {
                // The target repository comes from the relationship's own property, so a
                // relationship can lead into a different repository than the one being walked.
                String targetRepositoryId = (String) relationship.getPropertyValue("bb:targetRepositoryId");
                String targetObjectId = relationship.getTargetId().getId();

                removeContentEntity(entities, targetRepositoryId, targetObjectId, storedWidget, visited);
            }
        }
    }

    /**
     * Creates entities for content add.
     *
     * @param storedWidget storedWidget
     * @param value        contentRef value
     * @return entities for add
     * @throws SolrServerException solr exception
     * @throws IOException         IO exception
     */
    private List<SolrEntity> prepareForContentAdd(final Widget storedWidget, final String value)
        throws SolrServerException, IOException, ItemNotFoundException {
        // A blank value produces no entity.
        List<SolrEntity> entities = new ArrayList<SolrEntity>();

        if (StringUtils.isNotBlank(value)) {
            String itemContextName = storedWidget.getContextItemName();
            String repository = getRepository(itemContextName, value);

            // Uses the same repository:cmisId split as prepareForContentDelete, with the same need
            // for a colon.
            String[] parts = StringUtils.splitByWholeSeparator(repository, ":");
            String repositoryName = parts[0];
            String sourceContentId = parts[1];

            // Only the object's id is used later, to find its content entity in Solr.
            CmisObject cmisObject = getCmisObject(repositoryName, sourceContentId);

            addContentEntity(entities, cmisObject, storedWidget);
        }

        return entities;
    }

    /**
     * Creates the entity for contentRef add, polling until the content is present in the index;
     * content that is still not there after CONTENT_INDEX_POLLS lookups adds no entity.
     *
     * @param entities     list of entities
     * @param cmisObject   contentRef cmis object
     * @param storedWidget widget
     * @throws SolrServerException solr exception
     */
    private void addContentEntity(final List<SolrEntity> entities, final CmisObject cmisObject,
                                  final Widget storedWidget) throws SolrServerException {
        SolrEntity contentEntity;
        // Example: the loop sleeps 500 ms before every lookup, so even content that is already
        // indexed waits once. With CONTENT_INDEX_POLLS at 20, the check ++polls < 20 allows at
        // most 20 lookups, about ten seconds, before giving up.
        int polls = 0;

        do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // ignored, keep polling
            }
            contentEntity = solrClient.findById(cmisObject.getId());
        } while (contentEntity == null && ++polls < CONTENT_INDEX_POLLS);
        if (contentEntity == null) {
            return;
        }

        // The context name is overwritten with the widget's portal, so context filters such as the
        // one in removeContentRef match this entity.
        contentEntity.setContextName(storedWidget.getContextItemName());

        // A widget with no page id adds no page link.
        if (storedWidget.getPageId() != null) {
            String pageId = Long.toString(storedWidget.getPageId());
            contentEntity.addLink(pageId);
        }

        // The entity is only collected here; updateContentRef sends it to Solr.
        entities.add(contentEntity);
    }

    /*
     * Adds menu header
     */
    private boolean addMenuHeader(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        // Works like addPage, but sets no page id or page reference. An excluded title returns
        // false before any Solr call.
        String title = link.getTitle();

        if (ArrayUtils.contains(EXCLUDE_PAGES, title)) {
            return false;
        }

        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        entity.setTitle(title);
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.MENU_HEADER);

        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        return solrClient.update(entity);
    }

    /*
     * Adds redirect.
     */
    private boolean addRedirect(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        // Builds the redirect entity, then takes page and page id from whatever the redirect
        // points to.
        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        entity.setTitle(link.getTitle());
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.REDIRECT);

        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        String targetUuid = link.getRedirectTargetUuid();

        // The redirect is written only when its target is already in the index. Otherwise false is
        // returned and nothing is saved.
        SolrEntity target = solrClient.findById(targetUuid);

        if (target != null) {
            List<SolrEntity> list = new ArrayList<SolrEntity>();
            // The redirect goes first in the batch, so it is saved together with a changed target
            // in one update.
            list.add(entity);

            switch (target.getSolrItemType()) {
                // An alias target takes page data from the LINK entities for its page id and
                // context, and only when exactly one matches. Zero or several matches leave page
                // and page id unset.
                case ALIAS:
                    SolrFilter[] filters = new SolrFilter[]{
                        new SolrFilter(SolrEntityPropertyName.PAGE_ID, target.getPageId()),
                        new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, target.getContextName()),
                        new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())};
                    List<SolrEntity> links = solrClient.filter(filters);
                    if (links.size() == 1) {
                        entity.setPage(links.get(0).getPage());
                        entity.setPageId(links.get(0).getPageId());
                    }
                    break;
                case STATE_LINK:
                    List<SolrEntity> linkEntities = solrClient.filter(new SolrFilter[]{
                        new SolrFilter(SolrEntityPropertyName.PAGE_ID, target.getPageId()),
                        new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, target.getContextName()),
                        new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName())});
                    if (linkEntities.size() == 1) {
                        entity.setPage(linkEntities.get(0).getPage());
                        entity.setPageId(linkEntities.get(0).getPageId());
                    }
                    // A state-link target also records the redirect's id and is saved in the same
                    // batch.
                    target.addLink(entity.getId());
                    list.add(target);
                    break;
                case LINK:
                    // A plain link target supplies its page and page id directly.
                    entity.setPage(target.getPage());
                    entity.setPageId(target.getPageId());
                    break;
                default:
                    // do nothing
                    break;
            }
            return solrClient.update(list);
        }
        return false;
    }

    /*
     * Adds external link.
     */
    private boolean addExternalLink(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        // External links carry no page reference, so no other entity is looked up or changed.
        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        entity.setTitle(link.getTitle());
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.EXTERNAL_LINK);

        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        return solrClient.update(entity);
    }

    /*
     * Adds page link.
     */
    private boolean addPageLink(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        // An excluded title returns false before any Solr call.
        String title = link.getTitle();

        if (ArrayUtils.contains(EXCLUDE_PAGES, title)) {
            return false;
        }

        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        // page holds the uuid of the page this link points to, taken from the stored link's
        // itemRef.
        entity.setPage(storedLink.getItemRef());
        entity.setTitle(title);
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.LINK);

        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        // Only PAGE_ID and PAGE are fetched. The target page's PAGE is the uuid of the item that
        // page extends, as set in addPage.
        SolrEntity pageEntity = solrClient.findById(entity.getPage(), SolrEntityPropertyName.PAGE_ID,
                                                    SolrEntityPropertyName.PAGE);

        if (pageEntity != null) {
            entity.setPageId(pageEntity.getPageId());
            // The page entity's REFERENCES gains this link's id before the link itself is saved.
            solrClient.updateProperty(entity.getPage(), SolrEntityPropertyName.REFERENCES, entity.getId());
        }

        // If the link fails to save, the method stops here, before the extended page's link is
        // touched.
        if (!solrClient.update(entity)) {
            return false;
        }

        // When the target page extends another page, the single LINK entity in this context
        // pointing at that page gets this link's id. With zero or several matches nothing is
        // changed, and true is still returned.
        if (pageEntity != null && StringUtils.isNotBlank(pageEntity.getPage())) {
            SolrFilter[] filters = {
                new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.LINK.getName()),
                new SolrFilter(SolrEntityPropertyName.PAGE, pageEntity.getPage()),
                new SolrFilter(SolrEntityPropertyName.CONTEXT_NAME, entity.getContextName())
            };

            List<SolrEntity> list = solrClient.filter(filters);
            if (list.size() == 1) {
                SolrEntity masterPageLink = list.get(0);
                masterPageLink.addLink(entity.getId());
                if (!solrClient.update(masterPageLink)) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * Adds alias.
     */
    private boolean addAlias(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        String title = link.getTitle();

        if (ArrayUtils.contains(EXCLUDE_PAGES, title)) {
            return false;
        }

        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        entity.setPage(storedLink.getItemRef());
        entity.setTitle(title);
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.ALIAS);

        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        // Unlike addPageLink, the target page only supplies its page id; no references are added
        // to other entities.
        SolrEntity pageEntity = solrClient.findById(entity.getPage(), SolrEntityPropertyName.PAGE_ID);
        if (pageEntity != null) {
            entity.setPageId(pageEntity.getPageId());
        }

        return solrClient.update(entity);
    }


    /*
     * Adds state link.
     */
    private boolean addStateLink(final Link link, final Link storedLink, final String username)
        throws IOException, SolrServerException {

        // Builds the same fields as addAlias with type STATE_LINK, but has no excluded-title
        // check.
        SolrEntity entity = new SolrEntity();
        entity.setContextName(link.getContextItemName());
        entity.setId(link.getUuid());
        entity.setModifiedBy(username);
        entity.setName(storedLink.getName());
        entity.setTitle(link.getTitle());
        entity.setPage(storedLink.getItemRef());
        entity.setPublishState(PublishStateUtils.determinePublishState(storedLink).name());
        entity.setItemType(SolrItemType.STATE_LINK);
        addTags(entity, link.getTags());

        addProperties(entity, storedLink, storedLink.getPropertyDefinitions());

        SolrEntity pageEntity = solrClient.findById(entity.getPage(), SolrEntityPropertyName.PAGE_ID);
        if (pageEntity != null) {
            entity.setPageId(pageEntity.getPageId());
        }

        return solrClient.update(entity);
    }




    /**
     * Adds tags to entity.
     *
     * @param entity entity
     * @param tags   tags
     */
    private void addTags(final SolrEntity entity, final Set<Tag> tags) {

        // Only tag names are indexed. An empty set adds none, and tags already on the entity are
        // not cleared here.
        for (Tag tag : tags) {
            entity.addTag(tag.getName());
        }
    }

    /**
     * Gets cmis object.
     *
     * @param repositoryName      repository id
     * @param sourceContentId source id
     * @return cmis object
     */
    private CmisObject getCmisObject(final String repositoryName, final String sourceContentId) {
        // Each call asks the DAO for a session on the named repository before loading the object.
        return contentDao.getObjectByCmisId(contentDao.createSession(repositoryName), sourceContentId, true);
    }

    /**
     * @param itemContextName item context name
     * @param contentRef      content reference
     * @return repository id + cmis id
     * @throws ItemNotFoundException item not found
     */
    private String getRepository(final String itemContextName, final String contentRef) throws ItemNotFoundException {
        // Example: a content id "@portalRepository:abc", in a portal whose repository id is
        // "repo1", becomes "repo1:abc". Ids that already name a repository are returned unchanged.
        ContentReference contentReference = ContentReference.create(contentRef);

        String contentId = contentReference.getContentId();
        if (contentId.startsWith("@portalRepository")) {
            ContentRepository contentRepository = solrSearchDao.getPortalContentRepository(itemContextName);
            contentId = contentId.replaceFirst("@portalRepository",
                                               contentRepository.getRepositoryId());
        }

        return contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public void reindex(final int limit, final String... portalNames) {
        try {
            // When Solr is not configured, the method returns without marking indexing as started.
            if (!solrClient.isConfigured()) {
                return;
            }

            String[] contexts = portalNames;
            // Null or empty portalNames gives a single pass with a null portal name. That null is
            // passed as is to invalidateIndex and to the DAO calls.
            if (portalNames == null || portalNames.length == 0) {
                contexts = new String[]{null};
            }

            // Indexing is marked started once before all portals and finished once after them, so
            // getSolrServerStatus can report INDEXING for the whole run.
            solrClient.markIndexingStarted();

            for (String portalName : contexts) {

                // If invalidating a portal fails, the whole run returns at once and later portals
                // are not indexed.
                if (!solrClient.invalidateIndex(portalName)) {
                    return;
                }

                // The invalidation is committed before any item is added.
                solrClient.commit();

                int pageCount = solrSearchDao.countItems(portalName, "Page");

                // The batch count is the ceiling of count/limit. For example, 250 pages with limit
                // 100 gives 2 + 1 = 3 batches at offsets 0, 100 and 200, and 0 pages gives none.
                // limit must be above zero, since zero makes the division throw
                // ArithmeticException.
                int pageRotations = pageCount / limit + (pageCount % limit == 0 ? 0 : 1);

                for (int i = 0; i < pageRotations; i++) {
                    int offset = i * limit;

                    indexPages(portalName, offset, limit);
                }

                // Links are indexed after pages because addPageLink, addAlias and addStateLink
                // look up page entities to fill in page ids.
                int linkCount = solrSearchDao.countItems(portalName, "Link");

                int linkRotations = linkCount / limit + (linkCount % limit == 0 ? 0 : 1);

                for (int i = 0; i < linkRotations; i++) {
                    int offset = i * limit;

                    indexLinks(portalName, offset, limit);

                }

                // Widgets come last because their linkRef and link handling looks up LINK entities
                // that must already be in the index.
                int widgetCount = solrSearchDao.countItems(portalName, "Widget");

                int widgetRotations = widgetCount / limit + (widgetCount % limit == 0 ? 0 : 1);

                for (int i = 0; i < widgetRotations; i++) {
                    int offset = i * limit;

                    indexWidgets(portalName, offset, limit);
                }
            }

            solrClient.markIndexingFinished();

        } catch (SolrServerException e) {
            // Errors are logged and not rethrown, so callers see a normal return.
            // ItemNotFoundException is logged under the server exception event.
            LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_REINDEX, e);
        } catch (IOException e) {
            LOG.error(ErrorLogEvents.SOLR_IO_EXCEPTION_REINDEX, e);
        } catch (ItemNotFoundException e) {
            LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_REINDEX, e);
        }
    }

    /**
     * Each page is passed as both page and storedPage, so every field comes from the stored item.
     * The batch is committed once, after all its pages.
     */
    private void indexPages(final String portalName, final int offset, final int limit)
        throws IOException, SolrServerException, ItemNotFoundException {
        List<Item> items = solrSearchDao.getItems(portalName, "Page", offset, limit);
        for (Item item : items) {
            Page page = (Page) item;
            String username = deletedUserLabel;
            String lastModifiedBy = page.getLastModifiedBy();
            // Example: lastModifiedBy "42" is looked up as user 42, while null or a non-numeric
            // value keeps deletedUserLabel. A digit string too large for a long makes Long.valueOf
            // throw NumberFormatException.
            if (StringUtils.isNotEmpty(lastModifiedBy) && StringUtils.isNumeric(lastModifiedBy)) {
                Long userId = Long.valueOf(lastModifiedBy);
                username = solrSearchDao.getUsernameById(userId);
            }
            addPage(page, page, username);
        }
        solrClient.commit();
    }

    /**
     * Resolves the username the same way as indexPages, but commits after each link whose update
     * reported success. A link that returns false causes no commit.
     */
    private void indexLinks(final String portalName, final int offset, final int limit)
        throws IOException, SolrServerException {
        List<Item> items = solrSearchDao.getItems(portalName, "Link", offset, limit);
        for (Item item : items) {
            Link link = (Link) item;
            String username = deletedUserLabel;
            String lastModifiedBy = link.getLastModifiedBy();
            if (StringUtils.isNotEmpty(lastModifiedBy) && StringUtils.isNumeric(lastModifiedBy)) {
                Long userId = Long.valueOf(lastModifiedBy);
                username = solrSearchDao.getUsernameById(userId);
            }
            if (addLink(link, link, username)) {
                solrClient.commit();
            }
        }
    }

    /**
     * Each widget is passed as new, stored and original widget at once, so every linkRef and
     * contentRef it holds is re-applied. linkRefs marked for deletion are removed instead.
     */
    private void indexWidgets(final String portalName, final int offset, final int limit)
        throws IOException, SolrServerException, ItemNotFoundException {
        List<Item> items = solrSearchDao.getItems(portalName, "Widget", offset, limit);

        for (Item item : items) {
            Widget widget = (Widget) (Object) item;
            // Widgets without property definitions are skipped entirely, with no commit.
            if (!widget.getPropertyDefinitions().isEmpty()) {

                addLinkRefFromWidget(widget, widget);
                updateContentRef(widget, widget, widget);
                // The plain link property is handled on its own: its resolved link entities are
                // updated here, and then all of the widget's changes are committed together.
                String linkProperty = widget.getPropertyValue("link");
                if (StringUtils.isNotBlank(linkProperty)) {
                    List<SolrEntity> aliases = prepareForLinkAdd(widget, linkProperty);
                    solrClient.update(aliases);
                }
                solrClient.commit();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolrServerStatus getSolrServerStatus() {
        // Checks run in order: not configured, then not running, then indexing. A configured,
        // running client that is indexing reports INDEXING, while NOT_RUNNING is returned whatever
        // the indexing flag says.
        SolrServerStatus serverStatus;
        if (solrClient.isConfigured()) {
            if (solrClient.isRunning()) {
                if (solrClient.isIndexing()) {
                    serverStatus = SolrServerStatus.INDEXING;
                } else {
                    serverStatus = SolrServerStatus.OK;
                }
            } else {
                serverStatus = SolrServerStatus.NOT_RUNNING;
            }
        } else {
            serverStatus = SolrServerStatus.NOT_CONFIGURED;
        }
        return serverStatus;
    }
}
