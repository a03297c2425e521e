/*
 * Keeps a Solr search index in step with portal item events: creating, updating, deleting,
 * publishing, rights changes, version restores and user deletion. The single entry point,
 * handleEvent, sends each event to a handler for its type. That handler then switches on the item
 * type (page, link, container, widget or portal). Every handler reads and writes index entities
 * through one shared HTTP search client and one injected index service, and ends its writes with a
 * commit. Failed updates are logged as warnings and never thrown. Several handlers end in the same
 * shared helpers: updatePagePublishState, updatePageModifiedBy and updateItemPublishState mark the
 * owning page as modified.
 */
package com.galdalor.portal.manager.solr.eventhandler;

import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.CONTEXT_NAME;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.ID;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.ITEM_TYPE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.MODIFIED_BY;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.NAME;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PAGE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PAGE_ID;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.PUBLISH_STATE;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.REFERENCES;
import static com.galdalor.portal.commons.search.model.SolrEntityPropertyName.TITLE;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.client.impl.HttpSolrSearchClient;
import com.galdalor.portal.commons.search.logging.ErrorLogEvents;
import com.galdalor.portal.commons.search.logging.WarnLogEvents;
import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrItemType;
import com.galdalor.portal.commons.search.model.SolrPropertyValue;
import com.galdalor.portal.commons.search.model.SolrQueryPart;
import com.galdalor.portal.foundation.business.events.impl.RestoreVersionEvent;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingApproveEvent;
import com.galdalor.portal.foundation.business.events.impl.users.DeleteUserEvent;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractAsynchronousEventHandler;
import com.galdalor.portal.manager.solr.service.SolrIndexService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered under an explicit name. It runs asynchronously through its base class and
 * holds no per-event state, only the label, the client and the index service.
 */
@Service("solrSearchEventHandler")
public class SolrSearchEventHandler extends AbstractAsynchronousEventHandler {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(SolrSearchEventHandler.class);

    /**
     * Read once at construction from the configuration key manager.solr.index.deletedUser.label.
     * It replaces the modifiedBy value of every entity last changed by a deleted user.
     */
    private final String deletedUserLabel;

    /**
     * Built in the constructor from the manager.solr.master.url setting. All index reads, writes
     * and commits in this class go through this one client.
     */
    private SearchClient solrClient;

    /**
     * Field-injected, so it is null inside the constructor and usable only once Spring has
     * finished wiring the bean. It builds and removes reference and property data on entities,
     * which the client then writes.
     */
    @Autowired
    @Qualifier("solrIndexService")
    private SolrIndexService solrIndexService;

    @Autowired
    public SolrSearchEventHandler(final ApplicationConfiguration pApplicationContConfiguration) {
        // These seven event classes are handed to the base class. handleEvent has a branch for
        // each of them, and any other event type reaching it is only logged as a warning.
        super(CreateItemEvent.class,
              UpdateItemEvent.class,
              DeleteItemEvent.class,
              PublishingApproveEvent.class,
              UpdateItemRightsEvent.class,
              RestoreVersionEvent.class,
              DeleteUserEvent.class);
        this.deletedUserLabel = pApplicationContConfiguration.getString("manager.solr.index.deletedUser.label");
        // The client is created directly rather than injected, so the master URL must be set in
        // the configuration before the bean starts.
        this.solrClient = new HttpSolrSearchClient(pApplicationContConfiguration.getString("manager.solr.master.url"));
    }

    @Override
    public void handleEvent(Event event) {
        // When the search server is not running, the event is dropped without any log entry.
        // Nothing is queued for later, so those index changes are lost.
        if (!this.solrClient.isRunning()) {
            return;
        }

        // IOException, SolrServerException and ItemNotFoundException are caught and logged here,
        // so a failure never reaches the event framework. Other runtime exceptions are not caught.
        try {
            if (event instanceof CreateItemEvent) {
                this.handleCreateEvent((CreateItemEvent) event);
            } else if (event instanceof UpdateItemEvent) {
                this.handleUpdateEvent((UpdateItemEvent) event);
            } else if (event instanceof DeleteItemEvent) {
                this.handleDeleteEvent((DeleteItemEvent) event);
            } else if (event instanceof PublishingApproveEvent) {
                this.handlePublishStateChanged((PublishingApproveEvent) event);
            } else if (event instanceof RestoreVersionEvent) {
                this.handleRestoreVersionEvent((RestoreVersionEvent) event);
            } else if (event instanceof UpdateItemRightsEvent) {
                this.handleUpdateItemsRight((UpdateItemRightsEvent) event);
            } else if (event instanceof DeleteUserEvent) {
                this.handleDeleteUserEvent((DeleteUserEvent) event);
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_UNEXPECTED_EVENT, event.getClass().getCanonicalName());
            }
        } catch (IOException e) {
            this.LOG.error(ErrorLogEvents.SOLR_IO_EXCEPTION, e);
        } catch (SolrServerException e) {
            this.LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION, e);
        } catch (ItemNotFoundException e) {
            // ItemNotFoundException is logged under the same server-exception event as
            // SolrServerException.
            this.LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION, e);
        }
    }

    /**
     * Finds every entity whose MODIFIED_BY equals the deleted user's name and overwrites that
     * field with the configured label, one entity at a time. It commits once after all updates,
     * and only if at least one entity matched.
     */
    private void handleDeleteUserEvent(DeleteUserEvent event) throws SolrServerException, IOException {
        List<SolrEntity> entities = this.solrClient.filter(new SolrFilter[]{new SolrFilter(MODIFIED_BY, event.getUserNameToBeDeleted())},
                new SolrEntityPropertyName[]{ID});
        if (!entities.isEmpty()) {
            for (SolrEntity entity : entities) {
                this.solrClient.updateProperty(entity.getId(), MODIFIED_BY, this.deletedUserLabel);
            }
            this.solrClient.commit();
        }
    }

    /**
     * The restored link's own entity gets the user as modifiedBy, and a PUBLISHED state becomes
     * HAS_MODIFICATIONS. The page id stored on that entity is then used to stamp the page and its
     * link as well.
     */
    private void handleRestoreVersionEvent(RestoreVersionEvent event) throws SolrServerException, IOException {
        String username = event.getUserName();
        // Returns null when the link is not indexed or its modifiedBy update failed.
        // updatePageModifiedBy then does nothing.
        String pageId = this.updateItemPublishState(event.getLinkUUID(), username);

        this.updatePageModifiedBy(username, pageId);
    }

    /**
     * Sets modifiedBy on the page entity with the given numeric page id, then on the single link
     * entity pointing at that page. A null page id is a no-op.
     */
    private void updatePageModifiedBy(String username, String pageId) throws SolrServerException, IOException {
        if (pageId != null) {
            // Matches the page id against PAGE or MASTER_PAGE entities only, so links and widgets
            // that share the page id are left out.
            List<SolrEntity> pageEntities = this.solrClient
                    .filter(new SolrFilter[]{new SolrFilter(PAGE_ID, pageId), new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{SolrItemType.MASTER_PAGE.getName(), SolrItemType.PAGE.getName()}))},
                            new SolrEntityPropertyName[]{ID});
            // Exactly one page entity is required. With 0 or 2 matches, the warning logs the
            // expected count 1 and the actual size, and nothing is written.
            if (pageEntities.size() == 1) {
                String pageEntityId = pageEntities.get(0).getId();

                if (this.solrClient.updateProperty(pageEntityId, MODIFIED_BY, username)) {
                    List<SolrEntity> links = this.solrClient.filter(
                            new SolrFilter[]{new SolrFilter(ITEM_TYPE, SolrItemType.LINK.getName()), new SolrFilter(PAGE, pageEntityId)},
                            new SolrEntityPropertyName[]{ID});
                    // The page's modifiedBy is committed even when the link lookup does not return
                    // exactly one entry. In that case only the link update is skipped.
                    if (links.size() == 1) {
                        String linkId = links.get(0).getId();
                        if (!this.solrClient.updateProperty(linkId, MODIFIED_BY, username)) {
                            this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED, (Object) ("Update modifiedBy property of a link with UUID: " + linkId));
                        }
                    } else {
                        this.LOG.warn(WarnLogEvents.SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_MODIFIED_BY_UPDATE_LINKS_EXCEEDS, new Object[]{1, links.size()});
                    }
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_ERROR, (Object) ("Update modifiedBy field of a page entity with UUID: " + pageEntityId));
                }
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_MODIFIED_BY_UPDATE_PAGES_EXCEEDS, 1, pageEntities.size());
            }
        }
    }

    /**
     * A rights change on a page or link marks that item modified directly. For a container or
     * widget it marks the owning page, by numeric page id, as having modifications. Other item
     * types are ignored.
     */
    private void handleUpdateItemsRight(UpdateItemRightsEvent event) throws SolrServerException, IOException {
        Item existingItem = event.getExistingItem();
        String username = event.getUserName();
        ItemType itemType = existingItem.getItemType();
        switch (itemType) {
            case PAGE:
            case LINK:
                this.updateItemPublishState(existingItem.getUuid(), username);
                break;
            case CONTAINER:
            case WIDGET:
                // Need to update publish state of corresponding page
                Long pageId = existingItem.getPageId();
                // Containers and widgets not attached to a page have a null page id and change
                // nothing. Execution then falls through to the default case, which only breaks.
                if (pageId != null) {
                    this.updatePagePublishState(Long.toString(pageId));
                }
            default:
                break;
        }
    }

    /**
     * Method updates solr entities publishState to PUBLISHED or UNPUBLISHED state
     */
    private void handlePublishStateChanged(PublishingApproveEvent event) throws SolrServerException, IOException {
        // Every reference in the approval is matched by item name plus context name, so one
        // reference can update several entities that share both values.
        ItemRefs itemRefs = event.getItemRefs();
        for (ItemRef ref : itemRefs) {
            String context = ref.getContextItemName();
            String name = ref.getItemName();

            List<SolrEntity> entities = this.solrClient.filter(new SolrFilter[]{new SolrFilter(NAME, name), new SolrFilter(CONTEXT_NAME, context)},
                    new SolrEntityPropertyName[]{ID, PUBLISH_STATE});
            for (SolrEntity entity : entities) {
                // PUBLISH and REPUBLISH_ALL give PUBLISHED, and UNPUBLISH gives UNPUBLISHED. Any
                // other action leaves the fetched state as it is, and that same value is still
                // written back below.
                switch (ref.getPublishActionType()) {
                    case PUBLISH:
                    case REPUBLISH_ALL:
                        entity.setPublishState(PublishState.PUBLISHED.name());
                        break;
                    case UNPUBLISH:
                        entity.setPublishState(PublishState.UNPUBLISHED.name());
                        break;
                    default:
                        break;
                }
                if (!this.solrClient.updateProperty(entity.getId(), PUBLISH_STATE, entity.getPublishState())) {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_PUBLISH_STATE_CHANGED, (Object) ("Update publishState field of an entity with UUID: " + entity.getId()));
                }
            }
        }
        // A single commit covers all references and runs even when no entity matched or some
        // updates failed.
        this.solrClient.commit();
    }


    private void handleDeleteEvent(DeleteItemEvent deleteItemEvent) throws SolrServerException, IOException, ItemNotFoundException {
        Item item = deleteItemEvent.getExistingItem();
        String username = deleteItemEvent.getUserName();
        ItemType itemType = item.getItemType();
        // Each case returns to the caller through break or return. A break inside an inner if
        // leaves the whole switch, which skips the commit after it.
        switch (itemType) {
            case PAGE:
                // The page entity is removed first. Then all LINK and STATE_LINK entities whose
                // PAGE field holds this page's UUID are removed, then the page's content
                // references. The commit runs only if all three steps succeed.
                if (this.solrClient.deleteById(item.getUuid())) {
                    SolrFilter[] filters = new SolrFilter[]{new SolrFilter(PAGE, item.getUuid()),
                            new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{SolrItemType.LINK.getName(), SolrItemType.STATE_LINK.getName()}))};
                    List<SolrEntity> links = this.solrClient.filter(filters, new SolrEntityPropertyName[]{ID});

                    if (!links.isEmpty()) {
                        List<String> linkIDs = new ArrayList<>();

                        for (SolrEntity link : links) {
                            linkIDs.add(link.getId());
                        }
                        if (!this.solrClient.deleteById(linkIDs)) {
                            this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE, (Object) ("Delete links of page entity with UUID: " + item.getUuid()));
                            // This break leaves the switch, so content references stay in place
                            // and the page deletion already sent is not committed here.
                            break;
                        }
                    }
                    if (!this.solrIndexService.removeContentRef(item)) {
                        this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_CONTEXT_REF, (Object) ("Delete content references of page entity with UUID: " + item.getUuid()));
                        break;
                    }
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_BY_ID, (Object) ("Delete page entity with UUID: " + item.getUuid()));
                }
                break;
            case LINK:
                // Links whose parent is the portal itself are never indexed by this handler, so
                // there is nothing to remove.
                if (item.getParentItem() instanceof Portal) {
                    return;
                }
                // delete link from solr and update references of entities that were referencing to this link
                String uuid = item.getUuid();
                // Searches for entities in the same context whose REFERENCES contain the link
                // UUID. The UUID is stripped from each of them before the link entity itself is
                // deleted, so no entity keeps pointing to a removed link.
                List<SolrEntity> list = this.solrClient.find(
                        new SolrQueryPart[]{new SolrQueryPart(REFERENCES, uuid)},
                        new SolrFilter[]{new SolrFilter(CONTEXT_NAME, item.getContextItemName())},
                        new SolrEntityPropertyName[]{});

                if (!list.isEmpty()) {
                    for (SolrEntity entity : list) {
                        entity.removeLink(uuid);
                    }
                    // If the reference update fails, the link entity is not deleted and nothing is
                    // committed.
                    if (!this.solrClient.update(list)) {
                        this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_ERROR, (Object) ("Delete link entity with UUID: " + uuid + " from references"));
                        break;
                    }
                }
                if (this.solrClient.deleteById(uuid)) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_LINK, (Object) ("Delete link entity with UUID: " + uuid));
                }
                break;
            case CONTAINER:
                // Need to update publish state and modified by property of corresponding page
                Container container = (Container) item;
                // A container has no index entity of its own. Deleting one marks its page as
                // having modifications and stamps the deleting user on the page and its link.
                Long pageId = container.getPageId();
                if (pageId != null) {
                    String containerPageId = Long.toString(pageId);

                    this.updatePagePublishState(containerPageId);
                    this.updatePageModifiedBy(username, containerPageId);
                }
                break;
            case WIDGET:
                Widget widget = (Widget) item;
                // A non-blank link property means the widget added aliases to a link entity.
                // prepareForLinkDelete returns the entities to rewrite without them, and they are
                // saved before the page state changes.
                String linkProperty = item.getPropertyValue("link");
                if (StringUtils.isNotBlank(linkProperty)) {
                    List<SolrEntity> linksToUpdate = this.solrIndexService.prepareForLinkDelete(widget, linkProperty);
                    if (this.solrClient.update(linksToUpdate)) {
                        this.solrClient.commit();
                    } else {
                        this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_WIDGET_ERROR, (Object) ("Update reference from widget for a link with UUID: " + linkProperty));
                    }
                }
                if (widget.getPageId() != null) {
                    String widgetPageId = Long.toString(widget.getPageId());

                    this.updatePagePublishState(widgetPageId);
                    this.updatePageModifiedBy(username, widgetPageId);
                }
                // Remove content references of the widget
                if (this.solrIndexService.removeContentRef(item)) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_CONTEXT_REF_WIDGET, (Object) ("Delete content references of page entity with ID: " + widget.getPageId()));
                }
                break;
            case PORTAL:
                // Remove all entities indexed by this context
                if (this.solrClient.invalidateIndex(item.getName())) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_WRONG_INDEX, (Object) ("Delete entities with context: " + item.getName()));
                }
                break;
            default:
                break;
        }
    }

    private void handleUpdateEvent(UpdateItemEvent updateItemEvent) throws SolrServerException, IOException, ItemNotFoundException {
        String username = updateItemEvent.getUserName();
        Item existingItem = updateItemEvent.getExistingItem();
        Item newItem = updateItemEvent.getNewItem();
        Item storedItem = updateItemEvent.getStoredItem();
        // The switch uses the new item's type, while containers take their page id from the
        // existing item.
        ItemType itemType = newItem.getItemType();
        switch (itemType) {
            case PAGE:
                this.updatePage((Page) existingItem, (Page) newItem, (Page) storedItem, username);
                break;
            case LINK:
                // Here the portal-parent check uses the stored item, while the delete path checks
                // the existing item.
                if (storedItem.getParentItem() instanceof Portal) {
                    return;
                }
                this.updateLink((Link) existingItem, (Link) newItem, (Link) storedItem, username);
                break;
            case CONTAINER:
                // Need to update publish state and modified by property of corresponding page
                Container container = (Container) existingItem;
                Long pageId = container.getPageId();
                if (pageId != null) {
                    String containerPageId = Long.toString(pageId);

                    this.updatePagePublishState(containerPageId);
                    this.updatePageModifiedBy(username, containerPageId);
                }
                break;
            case WIDGET:
                this.updateWidget((Widget) existingItem, (Widget) newItem, (Widget) storedItem, username);
                break;
            case PORTAL:
                // Update all entries with new context name
                String contextName = updateItemEvent.getContextName();
                // A rename is found by comparing the event's context name (the old name) with the
                // new item name. For example, "intranet" renamed to "staff" moves every entity
                // with context "intranet" to "staff" in one bulk property update.
                if (!contextName.equals(newItem.getName())) {
                    List<SolrEntity> list = this.solrClient.filter(new SolrFilter[]{new SolrFilter(CONTEXT_NAME, contextName)},
                            new SolrEntityPropertyName[]{ID});
                    List<String> ids = new ArrayList<>();
                    for (SolrEntity entry : list) {
                        ids.add(entry.getId());
                    }
                    // With no indexed entities, or a failed bulk update, nothing is committed and
                    // nothing is logged.
                    if (!ids.isEmpty() && this.solrClient.updateProperty(ids, CONTEXT_NAME, newItem.getName())) {
                        this.solrClient.commit();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleCreateEvent(CreateItemEvent createItemEvent) throws IOException, SolrServerException, ItemNotFoundException {
        String username = createItemEvent.getUserName();
        Item item = createItemEvent.getItemToBeCreated();
        Item storedItem = createItemEvent.getStoredItem();
        ItemType itemType = item.getItemType();
        switch (itemType) {
            case PAGE:
                if (this.solrIndexService.addPage((Page) item, (Page) storedItem, username)) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CREATE_PAGE, (Object) ("Add page entity with UUID: " + storedItem.getUuid()));
                }
                break;
            case LINK:
                // The stored item can be null for links. The portal-parent check is skipped then,
                // and the warning prints "[null]" instead of a UUID.
                if (storedItem != null) {
                    if (storedItem.getParentItem() instanceof Portal) {
                        return;
                    }
                }
                if (this.solrIndexService.addLink((Link) item, (Link) storedItem, username)) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_CREATE_LINK, (Object) ("Add link entity with UUID: "
                            + (storedItem == null ? "[null]" : storedItem.getUuid())));
                }
                break;
            case CONTAINER:
                // Need to update publish state of corresponding page
                Container container = (Container) item;
                // A new container only marks its page as having modifications. Unlike update and
                // delete, modifiedBy is not touched.
                Long pageId = container.getPageId();
                if (pageId != null) {
                    this.updatePagePublishState(Long.toString(pageId));
                }
                break;
            case WIDGET:
                // The same widget is passed as both existing and new, so the link values compared
                // at the end of updateWidget are equal and no alias branch runs. Content and link
                // references come from the index service calls earlier in that method.
                this.updateWidget((Widget) item, (Widget) item, (Widget) storedItem, username);
                break;
            default:
                break;
        }
    }

    /**
     * Method performs following updates:
     * <ul>
     * <li>if new page has set title - update title in solr entity</li>
     * <li>if new page has set name - update name in solr entity</li>
     * <li>if new page has set master page - change references</li>
     * <li>update tags</li>
     * <li>update page properties</li>
     * <li>update modifiedBy property</li>
     * <li>update page corresponding link modifiedBy property</li>
     * </ul>
     */
    private void updatePage(Page page, Page newPage, Page storedPage, String username) throws IOException, SolrServerException {
        // Title and name changes are each written and committed on their own before the main
        // entity update. A later failure does not undo them.
        if (this.isPageTitleChanged(page, newPage)) {
            if (this.solrClient.updateProperty(newPage.getUuid(), TITLE, newPage.getTitle())) {
                this.solrClient.commit();
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_TITLE, (Object) ("Update title property of page entity with UUID: " + storedPage.getUuid()));
            }
        }
        if (this.isPageNameChanged(page, newPage)) {
            if (this.solrClient.updateProperty(newPage.getUuid(), NAME, newPage.getName())) {
                this.solrClient.commit();
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_NAME, (Object) ("Update name property of page entity with UUID: " + storedPage.getUuid()));
            }
        }

        // If the master page changed and moving the references fails, the method returns before
        // tags, properties and modifiedBy are written.
        if (this.isMasterPageChanged(page, newPage)) {
            if (!this.masterPageReferencesUpdated(storedPage)) {
                return;
            }
        }
        Set<ItemTag> itemTags = newPage.getItemTags();
        // Tags are applied to the entity fetched by the stored page's UUID. A null result means
        // the page is not indexed, and nothing more is written.
        SolrEntity entity = this.updateTags(storedPage.getUuid(), itemTags);
        if (entity == null) {
            return;
        }
        // Only PUBLISHED becomes HAS_MODIFICATIONS. UNPUBLISHED or HAS_MODIFICATIONS stay as they
        // are, so an unpublished page does not look published after an edit.
        if (PublishState.PUBLISHED.name().equals(entity.getPublishState())) {
            entity.setPublishState(PublishState.HAS_MODIFICATIONS.name());
        }
        entity.setModifiedBy(username);
        this.solrIndexService.addProperties(entity, storedPage, storedPage.getPropertyDefinitions());
        if (this.solrClient.update(entity)) {

            // The page's own link is found as the LINK entity whose PAGE field equals the page
            // entity's id. It gets modifiedBy only when exactly one such link exists.
            List<SolrEntity> links = this.solrClient.filter(
                    new SolrFilter[]{new SolrFilter(ITEM_TYPE, SolrItemType.LINK.getName()), new SolrFilter(PAGE, entity.getId())},
                    new SolrEntityPropertyName[]{ID});
            if (links.size() == 1) {
                String linkId = links.get(0).getId();
                if (!this.solrClient.updateProperty(linkId, MODIFIED_BY, username)) {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_MODIFIED_BY, (Object) ("Update modifiedBy property of a link with UUID: " + linkId));
                }
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_PAGE_UPDATE_LINKS_EXCEEDS, 1, links.size());
            }
            // This commit covers both the full page entity update and the link's modifiedBy
            // update.
            this.solrClient.commit();
        } else {
            this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_ERROR, (Object) ("Update properties property of a page with UUID: " + storedPage.getUuid()));
        }
    }

    /**
     * The first entry of the page entity's links is taken as the page's own link UUID. It is moved
     * from the previous master page's link to the new master page's link. A page that is not
     * indexed or has no links counts as success, so updatePage carries on.
     */
    private boolean masterPageReferencesUpdated(Page storedPage) throws SolrServerException, IOException {
        SolrEntity pageEntity = this.solrClient.findById(storedPage.getUuid(), new SolrEntityPropertyName[]{SolrEntityPropertyName.REFERENCES});
        if (pageEntity != null && !pageEntity.getLinks().isEmpty()) {
            // update new master page references
            String linkUUID = pageEntity.getLinks().iterator().next();
            if (!this.referencesFromPreviousMPRemoved(storedPage, linkUUID)) {
                return false;
            }
            // Removal runs before addition. If removal fails, the new master page gets no
            // reference and updatePage stops early.
            return this.referencesToNewMPAdded(storedPage, linkUUID);
        }
        return true;
    }

    private boolean referencesToNewMPAdded(Page storedPage, String linkUUID) throws SolrServerException, IOException {
        // The new master page's link is found by PAGE equal to the extended item's UUID within the
        // same context. With no match or more than one, nothing is added and true is still
        // returned.
        SolrFilter[] filters = new SolrFilter[]{new SolrFilter(PAGE, storedPage.getExtendedItem().getUuid()),
                new SolrFilter(CONTEXT_NAME, storedPage.getContextItemName())};
        List<SolrEntity> newMasterPageLinks = this.solrClient.filter(filters, new SolrEntityPropertyName[]{});
        if (newMasterPageLinks.size() == 1) {
            SolrEntity masterPageLink = newMasterPageLinks.get(0);
            masterPageLink.addLink(linkUUID);
            if (!this.solrClient.update(masterPageLink)) {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_NEW_MASTER_PAGE_LINKS, (Object) ("Add page with UUID: " + storedPage.getUuid() + " as a reference of new master page"));
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the link UUID from every LINK entity in the context whose REFERENCES contain it. No
     * match counts as success.
     */
    private boolean referencesFromPreviousMPRemoved(Page storedPage, String linkUUID) throws SolrServerException, IOException {
        // remove this page from references of previous master page
        List<SolrEntity> previousMasterPageLinks = this.solrClient.find(new SolrQueryPart[]{new SolrQueryPart(REFERENCES, linkUUID)},
                new SolrFilter[]{new SolrFilter(ITEM_TYPE, SolrItemType.LINK.getName()), new SolrFilter(CONTEXT_NAME, storedPage.getContextItemName())},
                new SolrEntityPropertyName[]{});
        if (!previousMasterPageLinks.isEmpty()) {
            for (SolrEntity entity : previousMasterPageLinks) {
                entity.removeLink(linkUUID);
            }
            if (!this.solrClient.update(previousMasterPageLinks)) {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_MASTER_PAGE_LINKS, (Object) ("Delete page with UUID: " + storedPage.getUuid() + " from references of previous master page"));
                return false;
            }
        }
        return true;
    }

    private boolean isMasterPageChanged(Page page, Page newPage) {
        // True only when the new value is non-blank and differs from the old. For example, old
        // "base" and new "" gives false (a blank value means no change), while old "base" and new
        // "landing" gives true. The same pattern is used for name and title below.
        return (StringUtils.isNotBlank(newPage.getExtendedItemName()) && !page.getExtendedItemName().equals(newPage.getExtendedItemName()));
    }

    private boolean isPageNameChanged(Page page, Page newPage) {
        return (StringUtils.isNotBlank(newPage.getName()) && !page.getName().equals(newPage.getName()));
    }

    private boolean isPageTitleChanged(Page page, Page newPage) {
        return (StringUtils.isNotBlank(newPage.getTitle()) && !page.getTitle().equals(newPage.getTitle()));
    }

    /**
     * Follows the same steps as updatePage without the master-page handling and the page-link
     * stamp. Title and name are committed separately, then tags, publish state, modifiedBy and
     * properties go in one entity update.
     */
    private void updateLink(Link link, Link newLink, Link storedLink, String username) throws IOException, SolrServerException {
        if (StringUtils.isNotBlank(newLink.getTitle()) && !link.getTitle().equals(newLink.getTitle())) {
            if (this.solrClient.updateProperty(newLink.getUuid(), TITLE, newLink.getTitle())) {
                this.solrClient.commit();
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK, (Object) ("Update title property of link entity with UUID: " + storedLink.getUuid()));
            }
        }
        if (StringUtils.isNotBlank(newLink.getName()) && !link.getName().equals(newLink.getName())) {
            if (this.solrClient.updateProperty(newLink.getUuid(), NAME, newLink.getName())) {
                this.solrClient.commit();
            } else {
                this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_UPDATE_NAME, (Object) ("Update name property of link entity with UUID: " + storedLink.getUuid()));
            }
        }

        // Tags are applied to the entity fetched by the new link's UUID, while properties come
        // from the stored link.
        SolrEntity entity = this.updateTags(newLink.getUuid(), newLink.getItemTags());
        if (entity == null) {
            return;
        }
        if (PublishState.PUBLISHED.name().equals(entity.getPublishState())) {
            entity.setPublishState(PublishState.HAS_MODIFICATIONS.name());
        }
        entity.setModifiedBy(username);
        this.solrIndexService.addProperties(entity, storedLink, storedLink.getPropertyDefinitions());
        if (this.solrClient.update(entity)) {
            this.solrClient.commit();
        } else {
            this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_UPDATE_MODIFIED_BY, (Object) ("Update properties property of a link with UUID: " + storedLink.getUuid()));
        }
    }

    /**
     * A null stored widget ends the method at once, so no page or link updates happen. Content
     * references, link references, page state and aliases are each committed on their own.
     */
    private void updateWidget(Widget widget, Widget newWidget, Widget storedWidget, String username) throws IOException, SolrServerException, ItemNotFoundException {
        if (storedWidget == null) return;
        Long widgetPageId = storedWidget.getPageId();

        if (this.solrIndexService.updateContentRef(widget, newWidget, storedWidget)) {
            this.solrClient.commit();
        }

        if (this.solrIndexService.addLinkRefFromWidget(newWidget, storedWidget)) {
            this.solrClient.commit();
        }
        // Update corresponding link modifiedBy field and page/master page publishState
        if (widgetPageId != null) {
            String pageId = Long.toString(widgetPageId);

            this.updatePagePublishState(pageId);
            this.updatePageModifiedBy(username, pageId);
        }

        boolean updated = false;
        // Set link and corresponding aliases if needed
        String existingLinkProperty = widget.getPropertyValue("link");
        String newLinkProperty = newWidget.getPropertyValue("link");

        // delete link from aliases
        if (StringUtils.isNotBlank(existingLinkProperty) && "".equals(newLinkProperty)) {
            List<SolrEntity> aliases = this.solrIndexService.prepareForLinkDelete(storedWidget, existingLinkProperty);
            updated = this.solrClient.update(aliases);
        } else if (StringUtils.isBlank(existingLinkProperty) && StringUtils.isNotBlank(newLinkProperty)) {
            List<SolrEntity> aliases = this.solrIndexService.prepareForLinkAdd(storedWidget, newLinkProperty);
            updated = this.solrClient.update(aliases);
        } else if (StringUtils.isNotBlank(existingLinkProperty) && StringUtils.isNotBlank(newLinkProperty)
                && !existingLinkProperty.equals(newLinkProperty)) {
            List<SolrEntity> oldAliases = this.solrIndexService.prepareForLinkDelete(storedWidget, existingLinkProperty);
            List<SolrEntity> newAliases = this.solrIndexService.prepareForLinkAdd(storedWidget, newLinkProperty);

            // The removal and addition lists are merged so both link entities are written in one
            // update call, with one result flag.
            List<SolrEntity> toUpdate = new ArrayList<>();
            toUpdate.addAll(oldAliases);
            toUpdate.addAll(newAliases);

            updated = this.solrClient.update(toUpdate);
        }

        if (updated) {
            this.solrClient.commit();
        }
    }

    /**
     * Blacklisted tags are removed and others added. With no tags the entity is returned
     * unchanged, and it is null if the id is not indexed.
     */
    private SolrEntity updateTags(String entityId, Set<ItemTag> itemTags) throws SolrServerException, IOException {
        // The lookup passes an empty property list, and the entity it returns is later written
        // back whole by updatePage and updateLink. For example, tags {news, draft(blacklisted)}
        // add news and remove draft.
        SolrEntity entity = this.solrClient.findById(entityId, new SolrEntityPropertyName[]{});

        if (entity != null && !itemTags.isEmpty()) {
            for (ItemTag itemTag : itemTags) {
                String name = itemTag.getName();
                if (itemTag.isBlacklist()) {
                    entity.removeTag(name);
                } else {
                    entity.addTag(name);
                }
            }
        }

        return entity;
    }

    /**
     * Each PAGE or MASTER_PAGE entity with the given page id that is currently PUBLISHED becomes
     * HAS_MODIFICATIONS, with its own commit. Entities in other states are left untouched, and a
     * null id is a no-op.
     */
    private void updatePagePublishState(String pageId) throws SolrServerException, IOException {
        if (pageId != null) {
            List<SolrEntity> pageEntities = this.solrClient.filter(
                    new SolrFilter[]{new SolrFilter(PAGE_ID, pageId),
                            new SolrFilter(ITEM_TYPE, new SolrPropertyValue("OR", new String[]{SolrItemType.PAGE.getName(), SolrItemType.MASTER_PAGE.getName()}))},
                    new SolrEntityPropertyName[]{ID, PUBLISH_STATE});
            for (SolrEntity pageEntity : pageEntities) {
                if (PublishState.PUBLISHED.name().equals(pageEntity.getPublishState())) {
                    // set state HAS_MODIFICATIONS
                    if (this.solrClient.updateProperty(pageEntity.getId(), PUBLISH_STATE, PublishState.HAS_MODIFICATIONS.name())) {
                        this.solrClient.commit();
                    }
                }
            }
        }
    }

    /**
     * modifiedBy is written before the publish state is checked. If that write fails, or the item
     * is not indexed, nothing is committed and null is returned. Otherwise the entity's stored
     * page id is returned for follow-up page updates.
     */
    private String updateItemPublishState(String itemId, String modifiedBy) throws SolrServerException, IOException {
        SolrEntity entity = this.solrClient.findById(itemId, new SolrEntityPropertyName[]{PUBLISH_STATE, SolrEntityPropertyName.PAGE_ID});
        if (entity != null && this.solrClient.updateProperty(itemId, MODIFIED_BY, modifiedBy)) {
            if (PublishState.PUBLISHED.name().equals(entity.getPublishState())) {
                // set state HAS_MODIFICATIONS
                if (this.solrClient.updateProperty(itemId, PUBLISH_STATE, PublishState.HAS_MODIFICATIONS.name())) {
                    this.solrClient.commit();
                } else {
                    this.LOG.warn(WarnLogEvents.SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PUBLISH_STATE, (Object) ("Update publishState property of an item with ID: " + itemId));
                }
            } else {
                // The modifiedBy change still needs a commit when no publish-state change is made.
                this.solrClient.commit();
            }
            return entity.getPageId();
        }

        return null;
    }
}
