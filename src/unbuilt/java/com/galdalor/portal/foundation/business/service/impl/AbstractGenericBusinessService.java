/*
 * Provides the shared read, create, update, delete, rights and publish logic for portal items of
 * type T. Storage goes through a subclass-supplied typed ItemDao and an untyped ItemDao used for
 * cross-type lookups, and type-specific behaviour goes through ItemHandlers obtained from
 * ItemHelper. Reads pass DAO results through TransformationHelper. Writes branch on
 * SecurityHelper.isUsingGlobalModel: global-model edits change the shared item itself, while
 * user-model edits go to a per-user item that extends it. Names that parse as virtual extensions
 * are created on update, hidden on delete, or ignored for rights. Publishing creates or replaces
 * items and records each outcome in a PublishResultItem instead of throwing.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.exceptions.ExtendedItemNotSetException;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.business.service.transformers.TransformationHelper;
import com.galdalor.portal.foundation.business.utils.DesignModeModelTransformationUtils;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ContextNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.conceptual.UpdateOverruleStrategy;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLog;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogLevel;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogType;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.security.Right;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Subclasses supply getDaoInstance for typed queries and getGenericClass for reflective
 * instantiation. Dependencies arrive partly through the constructor and partly through field
 * injection. Field-injected collaborators (tag DAO, UUID service, transformer, deleted-page DAO,
 * event dispatcher) are set only after construction, so the constructor cannot use them.
 */
public abstract class AbstractGenericBusinessService<T extends Item> implements ItemBusinessService<T> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractGenericBusinessService.class);

    private final PortalDao portalDao;
    /**
     * Untyped DAO used wherever the item may be of another type than T: parent lookups, extension
     * lookups, UUID lookups during publish, and the actual delete calls.
     */
    private final ItemDao<Item> itemDao;

    /**
     * Used only when publishing an existing item, to swap incoming tags for tags already stored
     * under the same context, name and type.
     */
    @Autowired
    @Qualifier("tagDao")
    private TagDao tagDao;

    private final PortalFoundationDao portalFoundationDao;
    protected final SecurityHelper securityHelper;
    private final ItemHelper itemHelper;
    /**
     * Item types exempt from the extended-item requirement in assertExtendedItemNamePresent; only
     * LINK and CONTENTREPOSITORY are listed.
     */
    private Set<ItemType> itemTypesNotRequiringExtendedItem = new HashSet<>(Arrays.asList(ItemType.LINK, ItemType.CONTENTREPOSITORY));

    @Autowired
    private UUIDGenerationService uuidGenerationService;

    @Autowired
    private TransformationHelper transformationHelper;

    /**
     * Used to remove deleted-page records when a page subtree is deleted, and to drop the record
     * whose UUID matches an item being published.
     */
    @Autowired
    private transient DeletedPageItemDao deletedPageItemDao;

    /**
     * Receives a CreateItemEvent just before a virtual extension is materialised, both on update
     * and on delete.
     */
    @Autowired
    private EventDispatcher eventDispatcher;

    @Autowired
    public AbstractGenericBusinessService(
        final PortalDao pPortalDao,
        final ItemDao<Item> pItemDao,
        final PortalFoundationDao pPortalFoundationDao,
        final SecurityHelper pSecurityHelper,
        final ItemHelper pItemHelper) {
        portalDao = pPortalDao;
        itemDao = pItemDao;
        portalFoundationDao = pPortalFoundationDao;
        securityHelper = pSecurityHelper;
        itemHelper = pItemHelper;
    }


    /**
     * Checks the context, converts the type-based sorter and filter definitions in place, queries
     * the typed DAO, then transforms each result to pDepth. An unknown context throws
     * ContextNotFoundException before any query runs.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getItems(String pContextItemName, Sorter pSorter, Filter pFilter, int pDepth)
        throws ItemNotFoundException {
        assertContextExists(pContextItemName);
        // The conversion mutates the caller's sorter definitions, so after the call the Sorter
        // holds sub-type definitions. It is skipped when there are no definitions.
        if (pSorter != null && pSorter.getSorterDefinitions() != null && pSorter.getSorterDefinitions().size() > 0) {
            ConversionHelper.convertTypeSorterToSubTypeSorter(pSorter.getSorterDefinitions());
        }
        if (pFilter != null && pFilter.getFieldFilterDefinitions() != null && pFilter.getFieldFilterDefinitions().size() > 0) {
            ConversionHelper.convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
        }
        List<T> globalModels = getDaoInstance().get(pContextItemName, pSorter, pFilter);
        List<T> presentationModel = new ArrayList<>();
        // Templates are returned exactly as loaded. Every other item is replaced by its
        // transformed presentation form, with children processed down to pDepth.
        for (T globalModElement : globalModels) {
        	// templates are added without transformation
        	if (globalModElement instanceof Template) {
        		presentationModel.add(globalModElement);
        		continue;
        	}
            presentationModel.add(getTransformer().transform(globalModElement, true, pDepth));
        }
        // The comparator order is applied only when the caller gave no sort definitions. With an
        // explicit sorter, the DAO's order is kept as returned.
        if (pSorter == null || pSorter.getSorterDefinitions().isEmpty()) {
            Collections.sort(presentationModel, ItemOrderComparator.INSTANCE);
        }
        return presentationModel;
    }

    /**
     * Falls back to the item a virtual extension name refers to, but only in design mode and only
     * when the name parses. Otherwise the original ItemNotFoundException is rethrown.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItem(String pContextItemName, String pItemName, boolean processChildren) throws ItemNotFoundException {
    	T globalModel;
    	try {
    		globalModel = getUntransformedItem(pContextItemName, pItemName);
    	} catch (ItemNotFoundException infe) {
    		if (!ThreadLocalRequestContext.getContext().isDesignMode()) {
    			throw infe;
    		}
    		VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
    		// The parse result is stored on the thread's request context before the null check, so
    		// a failed parse also leaves null there for later code in the same request.
    		ThreadLocalRequestContext.getContext().setVirtualExtensionData(virtualExtensionData);
    		if (virtualExtensionData == null) {
    			throw infe;
    		}
    		String extendedItemName = virtualExtensionData.getExtendedItemName();
    		// The extended item is loaded and transformed in place of the missing extension. If it
    		// is missing too, that second ItemNotFoundException propagates.
    		globalModel = getUntransformedItem(pContextItemName, extendedItemName);
    	}
        return getTransformer().transform(globalModel, processChildren);
    }

    /**
     * Returns the raw DAO entity after the context check. It copies the extended item's name into
     * extendedItemName, so callers can read the link by name without following the relation.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getUntransformedItem(String pContextItemName, String pItemName) throws ItemNotFoundException {
        assertContextExists(pContextItemName);
        T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        if (item.getExtendedItem() != null) {
            item.setExtendedItemName(item.getExtendedItem().getName());
        }

        return item;
    }

    /**
     * Looks the item up by UUID alone, with no context check, and transforms it with or without
     * children.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemByUuid(String pUuid, boolean processChildren) throws ItemNotFoundException {
        T globalModel = getDaoInstance().getByUUID(pUuid);
        return getTransformer().transform(globalModel, processChildren);
    }

    /**
     * Same as the two-argument variant, but limits transformation of children to pDepth.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemByUuid(String pUuid, boolean processChildren, int pDepth) throws ItemNotFoundException {
        T globalModel = getDaoInstance().getByUUID(pUuid);
        return getTransformer().transform(globalModel, processChildren, pDepth);
    }

    /**
     * Uses an empty Sorter and skips the context check. Every non-template result is transformed
     * with children.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getCatalogItems(String pContextItemName, Filter filter) throws ItemNotFoundException {
        List<T> globalModels = getDaoInstance().get(pContextItemName, new Sorter(), filter);
        return getPresentationModel(globalModels);
    }

    /**
     * Appends a contextItemName EQUALS "[BBHOST]" condition to the caller's filter, which must be
     * non-null with a modifiable definition list. The caller's Filter keeps this extra condition
     * after the call returns.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getEnterpriseCatalogItems(Sorter sorter, Filter filter) throws ItemNotFoundException {
        filter.getFieldFilterDefinitions().add(new FieldFilterDefinition(
                                                  "contextItemName",
                                                  FilterDefinition.ComparisonParameter.EQUALS,
                                                  "[BBHOST]"));
        List<T> globalModels = getDaoInstance().search(filter, sorter);
        return getPresentationModel(globalModels);
    }

    /**
     * Like getEnterpriseCatalogItems, but restricted to portalName. A null filter or sorter is
     * replaced by an empty one. A caller-supplied filter is mutated by the added condition.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getPortalCatalogItems(String portalName, Sorter sorter, Filter filter) throws ItemNotFoundException {
        if (filter == null) {
            filter = new Filter();
        }
        if (sorter == null) {
            sorter = new Sorter();
        }

        filter.getFieldFilterDefinitions().add(new FieldFilterDefinition(
                                                  "contextItemName",
                                                  FilterDefinition.ComparisonParameter.EQUALS,
                                                  portalName));
        List<T> globalModels = getDaoInstance().search(filter, sorter);
        return getPresentationModel(globalModels);
    }

    /**
     * Shared by the catalog queries. Templates pass through untouched and every other item is
     * transformed with children at the transformer's default depth.
     */
    private List<T> getPresentationModel(List<T> globalModel) throws ItemNotFoundException {
        List<T> presentationModel = new ArrayList<>();
        for (T globalModelElement : globalModel) {
        	// templates are added without transformation
        	if (globalModelElement instanceof Template) {
        		presentationModel.add(globalModelElement);
        		continue;
        	}
            presentationModel.add(getTransformer().transform(globalModelElement, true));
        }
        return presentationModel;
    }

    /**
     * Fetches the named items in one DAO call. Names that do not match are simply absent from the
     * result, as far as this method is concerned.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getCatalogItems(String pContextItemName, List<String> itemNames) throws ItemNotFoundException {
        List<T> items = getDaoInstance().get(pContextItemName, itemNames);
        return getPresentationModel(items);
    }

    /**
     * The steps run in a fixed order: context check, extended-name check, handler create,
     * attachment to a parent, store, then ACL setup. The item must be attached before store so the
     * parent relation is persisted with it. Any exception rolls back the transaction.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T createItem(String pContextItemName, T pItem) throws FoundationException {
        LOGGER.debug("createItem({},{})", pContextItemName, pItem.getName());
        assertContextExists(pContextItemName);

        assertExtendedItemNamePresent(pContextItemName, pItem);
        ItemHandler<T> itemHandler = getItemHandler(pItem);
        itemHandler.create(pContextItemName, pItem);

        // Non-deployed, non-portal items are hung under a parent in the portal tree. Deployed
        // items and portals are attached to the single PortalFoundation root instead.
        if (!State.DEPLOYED.equals(pItem.getState()) && !(pItem instanceof Portal)) {//Portal is special.
            String parentItemContextItemName = pContextItemName;
            String parentItemName = pItem.getParentItemName();
            // a Master Page is a top level Page
            if (pItem instanceof Page) {
                Page page = (Page) pItem;
                if (page.isMasterPage()) {
                    parentItemName = null;
                }
                else if (StringUtils.isEmpty(parentItemName)) {
                    parentItemName = pContextItemName;
                }
            }

            // A link whose parent name equals its own context name hangs under the portal item
            // itself. The parent is therefore looked up in "[BBHOST]" under the context name. For
            // example, a link in "p1" with parent "p1" is attached to item "p1" of context
            // "[BBHOST]".
            if (pItem instanceof Link && pItem.getContextItemName().equals(pItem.getParentItemName())) {
                parentItemContextItemName = "[BBHOST]";
                parentItemName = pContextItemName;
            }

            if (StringUtils.hasText(parentItemName)) {
                LOGGER.debug("createItem get parent ({},{})", parentItemContextItemName, parentItemName);
                // A parent object already set on the item is used as is. Otherwise the parent is
                // loaded by context and name, and a missing parent throws ItemNotFoundException,
                // which rolls back the creation.
                Item parentItem = pItem.getParentItem() == null ? itemDao.getByContextItemNameItemName(parentItemContextItemName,parentItemName) : (Item) pItem.getParentItem();
                ItemHandler<Item> genericHandler = (ItemHandler<Item>) getItemHandler(parentItem);
                genericHandler.addChild(parentItem, pItem);
            }
        } else {
            PortalFoundation portalFoundation = portalFoundationDao.get();
            ItemHandler<PortalFoundation> genericHandler = getItemHandler(portalFoundation);
            // The parent name is saved before addChild and restored afterwards for non-portal
            // items, so the item keeps the parent name the caller asked for whatever the root
            // handler set.
            String parentItemName = pItem.getParentItemName();
            genericHandler.addChild(portalFoundation, pItem);
            if (!(pItem instanceof Portal)) {
                pItem.setParentItemName(parentItemName);
            }
        }
        T storedItem = getDaoInstance().store(pItem);
        // Pages use their own database id as pageId. The id is only known after store, so this
        // cannot move earlier.
        if (storedItem instanceof Page && storedItem.getId() != null) {
            storedItem.setPageId(storedItem.getId());
        }
        // The ACL entries must exist before the current user's security profile can be derived
        // from them.
        securityHelper.secureItem(storedItem);
        storedItem.setSecurityProfile(securityHelper.getSecurityProfileForUser(storedItem));
        return storedItem;
    }

    /**
     * Items created in or belonging to "[BBHOST]", and exempt item types, need no extended item.
     * Every other item must name one, or ExtendedItemNotSetException is thrown after an error log.
     */
    private void assertExtendedItemNamePresent(String contextItemName, T pItem) {
        if ("[BBHOST]".equals(contextItemName)
            || "[BBHOST]".equals(pItem.getContextItemName())) {
            return;
        }
        if (itemTypesNotRequiringExtendedItem.contains(pItem.getItemType())) {
            //not all Item types are enforced to have an extended Item
            return;
        }
        if (StringUtils.isEmpty(pItem.getExtendedItemName())) {
            LOGGER.error(LogEvents.ERROR.EXTENDED_ITEM_NAME_NOT_PROVIDED,new Object[] {pItem.getId(), String.valueOf(pItem.getItemType())});
            throw new ExtendedItemNotSetException(pItem);
        }
    }

    /**
     * Public entry point, which always runs the context check before delegating.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T updateItem(String pContextItemName, String pItemName, T pItem)
        throws FoundationException {
         return updateItem(pContextItemName, pItemName, pItem, true);
    }

    /**
     * Counts only extensions that are not user items, so personalisations alone do not make an
     * item count as extended. A null or empty extension list yields false.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean hasExtensions(String pContextItemName, String pItemName) throws ItemNotFoundException {
        boolean hasExtensions = false;
        List<T> extensions = getExtensions(pContextItemName, pItemName);
        if (extensions != null) {
            for (Item extension : extensions) {
                if (!ItemStateHelper.isUserItem(extension)) {
                    hasExtensions = true;
                    break;
                }
            }
        }
        return hasExtensions;
    }

    /**
     * The item is resolved through the typed DAO, so a missing item throws ItemNotFoundException.
     * Its extensions come from the untyped DAO and are cast to T.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getExtensions(String pContextItemName, String pItemName) throws ItemNotFoundException {
        T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        return (List<T>) itemDao.getExtensions(item);
    }

    /**
     * Resolves the stored item, or in the global model treats an unmatched name that parses as a
     * virtual extension as a create request. It then applies the delta either to the shared item
     * or to the user's own item, and finally re-links the result if a new parent name was
     * supplied.
     */
    private T updateItem(String pContextItemName, String pItemName, T pItemDelta, boolean checkContext)
        throws FoundationException {
        if (checkContext) {
            assertContextExists(pContextItemName);
        }
        boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();
        T existing = null;
        boolean createItem = false;
        VirtualExtensionData virtualExtensionData = null;
        try {
            existing = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        }
        catch (ItemNotFoundException e) {
            virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
            if (!isUsingGlobalModel || virtualExtensionData == null) {
                throw e;
            }
            // virtual extension, we should create it new
            LOGGER.debug("Virtual extension create item {} {}", pContextItemName, pItemName);
            createItem = true;
        }

        boolean parentItemNameChange = false;
        if (!createItem) {
            // The parent change is judged against the stored item before the handler applies the
            // delta, so the old parent name is still available for comparison.
            parentItemNameChange = willParentItemNameChange(pItemDelta, existing);
        }

        T updatedItem;
        if (isUsingGlobalModel) {
            // The delta becomes the new extension: it takes the requested name, defaults its
            // parent to the parsed page name, points at the parsed extended item, and loses its
            // "isFromMasterPage" property. The event is sent before createItem stores anything,
            // and the created item is returned without the parent re-linking below.
            if (createItem) {
                pItemDelta.setName(pItemName);
                if (!StringUtils.hasText(pItemDelta.getParentItemName())) {
                    pItemDelta.setParentItemName(virtualExtensionData.getPageName());
                }
                pItemDelta.setExtendedItemName(virtualExtensionData.getExtendedItemName());
                pItemDelta.getPropertyDefinitions().remove("isFromMasterPage");
                CreateItemEvent event = new CreateItemEvent(pContextItemName, pItemDelta, securityHelper.getCurrentUser().getUsername());
                eventDispatcher.dispatchEvent(event);
                return createItem(pContextItemName, pItemDelta);
            }
            updatedItem = updateGlobalModelItem(existing, pItemDelta);
        }

        else {
            // In the user model the caller must hold update rights on the stored item. The change
            // is then routed to that user's own item.
            securityHelper.assertUserHasRightsToUpdateItem(existing);
            updatedItem = updateUserItem(existing, pItemDelta, securityHelper.getCurrentUser());
        }

        String parentItemContextItemName = pContextItemName;
        // The parent resolution follows the same rules as createItem: master pages have no parent,
        // other pages default to the context, and links parented by their own context resolve in
        // "[BBHOST]".
        if (parentItemNameChange) {
            String parentItemName = updatedItem.getParentItemName();
            // a Master Page is a top level Page
            if (updatedItem instanceof Page) {
                Page page = (Page) updatedItem;
                if (page.isMasterPage()) {
                    parentItemName = null;
                }
                else if (StringUtils.isEmpty(parentItemName)) {
                    parentItemName = pContextItemName;
                }
            }
            if (updatedItem instanceof Link && updatedItem.getContextItemName().equals(updatedItem.getParentItemName())) {
                parentItemContextItemName = "[BBHOST]";
                parentItemName = pContextItemName;
            }

            if (StringUtils.hasText(parentItemName)) {
                Item parentItem = itemDao.getByContextItemNameItemName(parentItemContextItemName, parentItemName);
                @SuppressWarnings("unchecked")
                ItemHandler<Item> genericHandler = (ItemHandler<Item>) getItemHandler(parentItem);
                genericHandler.addChild(parentItem, pItemDelta);
            }
        }
        return updatedItem;
    }

    /**
     * Returns true only when the delta carries a non-blank parent name different from the stored
     * one. For example, delta "" with stored "a" gives false, since no change was requested. Delta
     * "b" with stored "a", or delta "b" with a null stored name, gives true.
     */
    private boolean willParentItemNameChange(T pItem, T existing) {
        return (StringUtils.hasText(pItem.getParentItemName()) && !pItem.getParentItemName().equals(
            existing.getParentItemName()));
    }

    /**
     * After the normal update, an ITEM overrule strategy pushes a delta to every extension at any
     * depth. That delta marks each property of the updated item for deletion. For example, if the
     * updated item has "title" and "color", each extension receives a delta with both names marked
     * for deletion.
     */
    private T updateGlobalModelItem(T existing, T pItem) throws FoundationException {
        T updatedItem = doUpdateItem(existing, pItem);
        UpdateOverruleStrategy updateOverruleStrategy = pItem.getUpdateOverruleStrategy();
        if (updateOverruleStrategy == UpdateOverruleStrategy.ITEM) {
            @SuppressWarnings("unchecked")
            T deltaForOverrule = (T) updatedItem.newInstanceWithCacheMetaData();
            deltaForOverrule.setUpdateOverruleStrategy(updateOverruleStrategy);


            Map<String, PropertyDefinition> propertyDefinitions = updatedItem.getPropertyDefinitions();
            Map<String, PropertyDefinition> propertyDefinitionsToDelete =
                    new HashMap<String, PropertyDefinition>();
            for(String name : propertyDefinitions.keySet()) {
                PropertyDefinition propertyDefinition = new PropertyDefinition(name);
                propertyDefinition.setMarkedForDeletion(true);
                propertyDefinitionsToDelete.put(name, propertyDefinition);
            }
            deltaForOverrule.setPropertyDefinitions(propertyDefinitionsToDelete);

            List<? extends Item> extensions = itemDao.getExtensions(updatedItem);
            overruleExtensionsWithItemStrategy(extensions, deltaForOverrule);
        }
        return updatedItem;
    }

    /**
     * There are three cases. A user item is updated directly. A shared item the user has not
     * personalised gets a new user item that extends it and inherits its parent name. A shared
     * item the user already personalised has the delta applied to the existing user item, whose
     * name and extended name are forced onto the delta.
     */
    private T updateUserItem(T existing, T pItemContainingDeltas, User user) throws FoundationException {
        if (ItemStateHelper.isUserItem(existing)) {
            return doUpdateItem(existing, pItemContainingDeltas);
        } else {
            // we have an item, that we are not supposed to change because it is an original item. We need an userItem
            T userItem = (T) getDaoInstance().getForUser(existing, user);
            if (userItem == null) {
                pItemContainingDeltas.setExtendedItemName(existing.getName());
                if (!StringUtils.hasText(pItemContainingDeltas.getParentItemName())) {
                    pItemContainingDeltas.setParentItemName(existing.getParentItemName());
                }
                return doExtendItem(existing.getContextItemName(), pItemContainingDeltas);
            } else {
                pItemContainingDeltas.setName(userItem.getName());
                if (userItem.getExtendedItem() != null) {
                    pItemContainingDeltas.setExtendedItemName(userItem.getExtendedItem().getName());
                }
                return doUpdateItem(userItem, pItemContainingDeltas);
            }
        }
    }

    /**
     * Creates and stores a user-level extension through the handler, then sets up its ACL. Unlike
     * createItem, it does no parent attachment and computes no security profile.
     */
    private T doExtendItem(String pContextItemName, T pItem) throws FoundationException {
        ItemHandler<T> itemHandler = getItemHandler(pItem);
        itemHandler.create(pContextItemName, pItem);
        T storedItem = getDaoInstance().store(pItem);
        securityHelper.secureItem(storedItem);
        return storedItem;
    }

    /**
     * Every update, shared or personal, goes through the handler of the item being changed,
     * followed by the ACL refresh for the result.
     */
    private T doUpdateItem(T pOriginal, T pItem) throws FoundationException {
        ItemHandler<T> itemHandler = getItemHandler(pOriginal);
        T updatedItem = itemHandler.update(pOriginal, pItem);
        securityHelper.secureUpdatedItem(updatedItem);
        return updatedItem;
    }

    /**
     * Recurses depth-first: each extension is updated, then its own extensions, with the same
     * delta object reused at every level.
     */
    private void overruleExtensionsWithItemStrategy(List<? extends Item> extensions, T deltaForOverrule)
        throws FoundationException {
        for (Item extension : extensions) {
            doUpdateItem((T) extension, deltaForOverrule);

            List<? extends Item> extensionsOfExtension = itemDao.getExtensions(extension);
            overruleExtensionsWithItemStrategy(extensionsOfExtension, deltaForOverrule);
        }
    }

    /**
     * The handler is chosen by ItemHelper from the item passed in, and the caller's generic type
     * fixes the result type.
     */
    protected <TT extends Item> ItemHandler<TT> getItemHandler(Item pOriginal) {
        return itemHelper.getHandler(pOriginal);
    }

    /**
     * Protected so subclasses can substitute the transformer used by every read method.
     */
    protected TransformationHelper getTransformer() {
        return transformationHelper;
    }

    /**
     * Sets the transformation helper.
     *
     * @param pTransformationHelper the new transformation helper
     */

    public void setTransformationHelper(TransformationHelper pTransformationHelper) {
        transformationHelper = pTransformationHelper;
    }

    /**
     * The context is checked once and each item is then updated without a further check. Each item
     * is located by its own name. All updates share one transaction, so a failure on any item
     * rolls back the whole batch.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateItems(String pContextItemName, List<T> items) throws FoundationException {
        assertContextExists(pContextItemName);
        for (T item : items) {
            updateItem(pContextItemName, item.getName(), item, false);
        }
    }

    /**
     * An unmatched name that parses as a virtual extension in the global model is not deleted but
     * shadowed. A hidden item is created under that name, extending the parsed item, so the
     * extension no longer shows.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(String pContextItemName, String pItemName) throws FoundationException {
        assertContextExists(pContextItemName);

        boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();
        try {
            T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
            deleteItem(item);
        }
        catch (ItemNotFoundException e) {
            VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
            if (!isUsingGlobalModel || virtualExtensionData == null) {
                throw e;
            }
            // virtual extension: store a hidden item in its place
            LOGGER.debug("Trying to delete virtual extension {} {}", pContextItemName, pItemName);

            T item;
            try {
                // Requires getGenericClass to be instantiable by a no-argument constructor.
                // Reflective failures are logged at info level and the method returns normally
                // without creating anything.
                item = (T) getGenericClass().newInstance();
                item.setName(pItemName);
                item.setParentItemName(virtualExtensionData.getPageName());
                item.setExtendedItemName(virtualExtensionData.getExtendedItemName());

                item.setHidden(true);
                CreateItemEvent event = new CreateItemEvent(pContextItemName, item, securityHelper.getCurrentUser().getUsername());
                eventDispatcher.dispatchEvent(event);
                createItem(pContextItemName, item);
            }
            catch (InstantiationException e1) {
                LOGGER.info("Creating virtual extension failed. [contextName={}, itemName={}]", pContextItemName, pItemName);
            }
            catch (IllegalAccessException e2) {
                LOGGER.info("Creating virtual extension failed. [contextName={}, itemName={}]", pContextItemName, pItemName);
            }

        }
    }

    /**
     * The global model deletes the item and possibly its subtree, after the published check. The
     * user model deletes or hides only the current user's view.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(T item) throws ItemCannotBeDeletedException, ItemLockedException, ItemNotFoundException {
        if (securityHelper.isUsingGlobalModel()) {
            deleteFromGlobalModel(item);
        } else {
            deleteFromUserModel(item);
        }
    }

    /**
     * Resolves every named root and expands each into its full delete set before removing
     * anything, so that the published check covers the entire combined set first. The
     * LinkedHashSet removes duplicates when subtrees overlap while keeping discovery order; for
     * example, a parent and its child in the same request remove the child once.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItems(String pContextItemName, List<T> pItems)
        throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {
        Set<Item> itemsToDelete = new LinkedHashSet<>();
        assertContextExists(pContextItemName);
        for (Item item: pItems) {
            T rootItemToDelete = getDaoInstance().getByContextItemNameItemName(pContextItemName,item.getName());
            // In the user model a shared root is replaced by the user's own item. If the user has
            // none, the shared item is hidden for this user and is not deleted.
            if (!securityHelper.isUsingGlobalModel() && rootItemToDelete.getUserId() == null) {

                User user = securityHelper.getCurrentUser();
                T userItem = getDaoInstance().getForUser(rootItemToDelete, user);
                if (userItem == null) {
                    hideGlobalModelItemForUser(rootItemToDelete, user);
                    continue;
                }
                rootItemToDelete = (T) userItem;
            }
            itemsToDelete.addAll(getDaoInstance().getItemsToDelete(rootItemToDelete));
        }
        checkIfItemsHavePublishedChildren(itemsToDelete);
        deleteItemsAndSecurity(itemsToDelete);

    }

    /**
     * Rejects the whole deletion if any collected item, the roots included, is PUBLISHED. No item
     * has been deleted when this throws.
     */
    private void checkIfItemsHavePublishedChildren(Set<Item> itemsToDelete) throws ItemCannotBeDeletedException {
        for(Item item: itemsToDelete) {
            PublicationStatus publicationStatus = item.getPublicationStatus();
            if(publicationStatus != null && PublicationStatus.PUBLISHED.equals(publicationStatus)) {
                throw new ItemCannotBeDeletedException("Item cannot be deleted because it's child with name " + item.getName() + " is published");
            }
        }
    }

    /**
     * Only published pages and links are protected here. Published items of other types are
     * deleted like any other.
     */
    protected void deleteFromGlobalModel(T pItem) throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {
        if (pItem.getPublicationStatus() == PublicationStatus.PUBLISHED &&
            ((pItem instanceof Page) || (pItem instanceof Link))) {
            throw new ItemCannotBeDeletedException("Item " + pItem.getName() + " of type " + pItem.getType() + " is published and can not be deleted.");
        }

        deleteItemFromModel(pItem);
    }

    /**
     * A shared item, recognised by a null userId, is never removed in the user model. Either the
     * user's own item is deleted instead, or a hidden user item is created to mask it.
     */
    protected void deleteFromUserModel(T pItem) throws ItemLockedException, ItemNotFoundException {
        if (pItem.getUserId() == null) { // we have a globalModelItem here!
            // delete a userItem. In that case there is only a user Item in the db, that has
            // the extensionId set. Therefore we cannot just delete, but have to hide.
            User user = securityHelper.getCurrentUser();
            T userItem = getDaoInstance().getForUser(pItem, user);
            if (userItem == null) {
                hideGlobalModelItemForUser(pItem, user);
            } else {
                deleteItemFromModel(userItem);
            }
        } else {
            deleteItemFromModel(pItem);
        }
    }

    /**
     * Builds a personalised, published, hidden item that extends the shared one, giving it a fresh
     * UUID and the same context, parent and pageId. Its name prefix and userId depend on role:
     * USER gives "_user_" plus a random UUID and the numeric id, ANONYMOUS gives "_anonymous_"
     * plus the username. With neither role, no name or userId is set.
     */
    private void hideGlobalModelItemForUser(T pItem, User user) {
        securityHelper.hasPermission(pItem, BasePermission.DELETE);
        try {
            T newUserItem = (T) getGenericClass().newInstance();
            newUserItem.setUuid(uuidGenerationService.getRandomUUID());
            newUserItem.setContextItemName(pItem.getContextItemName());
            newUserItem.setParentItemName(pItem.getParentItemName());
            newUserItem.setPageId(pItem.getPageId());
            if(securityHelper.checkRoleInAuthorities(Role.USER)) {
                newUserItem.setName("_user_" + UUID.randomUUID().toString());
                newUserItem.setUserId(user.getId().toString());
            } else if(securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
                newUserItem.setName("_anonymous_" + UUID.randomUUID().toString());
                newUserItem.setUserId(user.getUsername());
            }
            newUserItem.setExtendedItem(pItem);
            if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
                newUserItem.setCreatedBy(user.getUsername());
                newUserItem.setLastModifiedBy(user.getUsername());
            } else {
                newUserItem.setCreatedBy(String.valueOf(user.getId()));
                newUserItem.setLastModifiedBy(String.valueOf(user.getId()));
            }
            Date date = new Date();
            newUserItem.setState(State.PERSONALIZED);
            newUserItem.setPublicationStatus(PublicationStatus.PUBLISHED);
            newUserItem.setHidden(true);
            newUserItem.setCreatedTimestamp(date);
            newUserItem.setLastModifiedTimestamp(date);
            getDaoInstance().store(newUserItem);
            securityHelper.secureItem(newUserItem);
        } catch (InstantiationException e) {
            LOGGER.info(
                    "Creating a userItem failed. [contextName={}, itemName={}, username={}]",
                    new Object[] { pItem.getContextItemName(), pItem.getName(), user.getUsername() });
        } catch (IllegalAccessException e) {
            LOGGER.info(
                    "Creating a userItem failed. [contextName={}, itemName={}, username={}]",
                    new Object[] { pItem.getContextItemName(), pItem.getName(), user.getUsername() });
        } catch (ItemAlreadyExistsException e) {
            // A duplicate generated UUID is turned into an unchecked exception, which also rolls
            // back the surrounding transaction.
            throw new RuntimeException("UUID was the same as a previously generated one, which should be impossible", e);
        }


    }

    /**
     * A customized instance is deleted on its own. Any other item takes its whole DAO-computed
     * delete set with it, and a page also drops the deleted-page records that reference it.
     */
    private void deleteItemFromModel(T pItem) throws ItemLockedException, ItemNotFoundException {
        if (pItem.isCustomizedInstance()) {
            //single delete
            deleteItemAndSecurity(pItem);
        } else {
            //deletes including children
            Set<Item> itemsToDelete = getDaoInstance().getItemsToDelete(pItem);
            deleteItemsAndSecurity(itemsToDelete);
            //remove deleted page items referenced by this page
            if (pItem.getItemType() == ItemType.PAGE) {
                deletedPageItemDao.removeAllReferencedByParentPage((Page) pItem);
            }
        }
    }

    private void deleteItemsAndSecurity(Set<Item> pItems) throws ItemNotFoundException, ItemLockedException {
        for (Item item: pItems) {
            deleteItemAndSecurity(item);
        }
    }

    /**
     * The handler's hard delete runs before the DAO delete, and ACL data is removed last for each
     * item.
     */
    private void deleteItemAndSecurity(Item item) throws ItemLockedException, ItemNotFoundException {
        ItemHandler itemHandler = getItemHandler(item);
        itemHandler.hardDelete(item);
        itemDao.delete(item);
        securityHelper.deleteSecurity(item);
    }

    /**
     * For an unmatched virtual extension name in the global model, an empty list is returned
     * instead of an error, since no stored item carries rights yet.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Right<? extends Sid>> getRightsForItem(String pContextItemName, String pItemName) throws ItemNotFoundException {
        assertContextExists(pContextItemName);
        boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();

        List<Right<? extends Sid>> rights = new ArrayList<>();
        try {
            T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
            rights = securityHelper.getRightsForItem(item);
        }
        catch (ItemNotFoundException e) {
            if (!isUsingGlobalModel || DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName,
                pItemName) == null) {
                throw e;
            }
            LOGGER.debug("Trying to get permissions on virtual extension {} {}", pContextItemName, pItemName);
        }
        return rights;
    }

    /**
     * Validation runs before the context check. Unlike updateRightsForItem, this path neither
     * checks the lock nor tolerates virtual extensions, so a missing item throws.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForPublishingItem(String pContextItemName, String itemName,
                                              List<Right<? extends Sid>> rights)
        throws FoundationException {
        validateRights(pContextItemName, itemName, rights);
        assertContextExists(pContextItemName);
        T item  = getDaoInstance().getByContextItemNameItemName(pContextItemName, itemName);

        updateRightsInternal(item, rights);
    }

    /**
     * Locked items are refused with ItemLockedException. An unmatched virtual extension name in
     * the global model makes the call a logged no-op instead of an error.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForItem(String pContextItemName, String itemName, List<Right<? extends Sid>> rights)
        throws FoundationException {
        validateRights(pContextItemName, itemName, rights);
        assertContextExists(pContextItemName);

        boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();
        try {
            T item  = getDaoInstance().getByContextItemNameItemName(pContextItemName, itemName);

            if(item.isLocked()) {
                throw new ItemLockedException("The item with contextItemName: " + item.getContextItemName() + " and name " + item.getName() + " cannot be updated because it is locked");
            }

            updateRightsInternal(item, rights);
        }
        catch (ItemNotFoundException e) {
            if (!isUsingGlobalModel || DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, itemName) == null) {
                throw e;
            }
            LOGGER.debug("Trying to set permissions on virtual extension {} {}", pContextItemName, itemName);
        }

    }

    /**
     * After the ACL changes, the item is pushed through its handler's update with a delta built
     * from the item itself, so the handler's update logic runs for the rights change as well.
     */
    protected void updateRightsInternal(Item item, List<Right<? extends Sid>> rights) throws FoundationException {
        securityHelper.updateRightsDuringCreation(item, rights);
        //update the item itself after its rights have changed
        getItemHandler(item).update(item, itemHelper.createDeltaForT(item));
    }

    /**
     * Delegates directly, without a context check, transformation or transaction settings.
     */
    @Override
    public long count(String portalName, Filter filter) {
        return getDaoInstance().count(portalName, filter);
    }

    /**
     * Must return a class with an accessible no-argument constructor, because virtual-extension
     * deletion and per-user hiding instantiate it reflectively.
     */
    protected abstract Class getGenericClass();

    protected abstract ItemDao<T> getDaoInstance();

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemWithSpecificState(String pPortalName, String pItemName,
                                      boolean processChildren, State state)
            throws ItemNotFoundException {
        // The lookup is by portal, name and the requested state, with no context check, then the
        // item is transformed.
        T globalModel = getDaoInstance().getContextItemNameItemName(pPortalName, pItemName, state);
        return getTransformer().transform(globalModel, processChildren);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getUntransformedItemsWithSpecificState(String pPortalName, State state)
        throws ItemNotFoundException {
        return (List<T>) getDaoInstance().getByContextItemNameAndState(pPortalName, state);
    }

    @Override
    public List<? extends Item> getUntransformedGlobalModelChildren(String pPortalName, String pItemName) {
        // The DAO takes the item name first and the portal name second, the reverse of this
        // method's parameters.
        return itemDao.getChildrenForGlobalModel(pItemName, pPortalName);
    }

    @Override
    public void assertContextExists(String pContextItemName) throws ContextNotFoundException {
        // "[BBHOST]" is always accepted. Any other name must exist as an item under "[BBHOST]". A
        // null name throws NullPointerException from the equals call.
        if (!pContextItemName.equals("[BBHOST]")
            && !portalDao.exists("[BBHOST]", pContextItemName)) {
            throw new ContextNotFoundException("No context with name: " + pContextItemName + " was found on the server");
        }
    }

    /**
     * An item found by UUID or by context and name is replaced; otherwise it is created.
     * Afterwards any deleted-page record with the same UUID is removed. Runtime errors become a
     * FATAL log entry and are not rethrown, so callers learn of failures only through
     * pPublishResultItem.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void publish(T pItem, PublishResultItem pPublishResultItem) {
        try {
            if (itemExists(pItem)) {
                publishExistingItem(pItem, pPublishResultItem);
            } else {
                publishNewItem(pItem, pPublishResultItem);
            }
            //remove item from deleted entity table (if it exists)
            undeleItem(pItem);

        } catch (RuntimeException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL, PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "Error publishing " + pItem.getType() + " " + getItemTitleOrName(pItem)));
            logUnexpectedError(e);

        }
    }

    /**
     * Removes at most one deleted-page record, the one whose UUID matches the published item.
     * Nothing happens when there is none.
     */
    private void undeleItem(T pItem) {
        DeletedPageItem deletedPageItem = deletedPageItemDao.getByUuid(pItem.getUuid());
        if (deletedPageItem != null) {
            deletedPageItemDao.delete(deletedPageItem);
        }
    }

    /**
     * Logs the exception's simple class name, message and cause message. A missing cause is logged
     * as an empty string.
     */
    protected void logUnexpectedError(Exception exception) {
        if (LOGGER.isErrorEnabled()) {
            String cause;
            if (exception.getCause() == null) {
                cause = "";
            }
            else {
                cause = exception.getCause().getMessage();
            }
            LOGGER.error(LogEvents.ERROR.GENERIC_BUSINESS_SERVICE_UNEXPECTED_EXCEPTION, new Object[] {exception.getClass().getSimpleName(),
                                                                                          exception.getMessage(), cause});
        }
    }

    /**
     * Merges the incoming item into the stored one. It resolves the extended item, stamps
     * publication data, aligns tags, merges, validates and sets defaults, updates, then clears
     * orphan ACL identities. A missing extended item is logged as a publish failure, and other
     * business errors as a server error.
     */
    private void publishExistingItem(T pItem, PublishResultItem pPublishResultItem) {
        try {
            T itemToUpdate = getPersistedItem(pItem);
            if (StringUtils.hasText(pItem.getExtendedItemName())) {
                // ItemExtension derives the extended item's context and name from the incoming
                // item, so the lookup needs no further input. A missing target is rethrown as
                // ItemNotFoundException and reaches the ERROR log below.
                ItemExtension itemExtension = new ItemExtension(pItem);
                Item parentExtensionItem;
                try {
                     // this is possible since the extension item name contains the item name and the context
                     // name.
                     parentExtensionItem = itemDao.getByContextItemNameItemName(
                         itemExtension.getContextName(), itemExtension.getItemName());
                } catch (ItemNotFoundException e) {
                     LOGGER.warn(LogEvents.WARN.GENERIC_BUSINESS_SERVICE_ITEM_NOT_FOUND_OF_TYPE,
                         new Object[]{itemExtension.getItemName(), pItem.getType()});
                     throw new ItemNotFoundException(
                         "The extension item for the item with the given name and type does not exist: "
                         + itemExtension.getItemName() + " , " + pItem.getType());
                }
                itemToUpdate.setExtendedItem(parentExtensionItem);
            } else {
                // With no extended item name, any existing link on the stored item is cleared.
                itemToUpdate.setExtendedItem(null);
            }
            // The timestamp, status and tags are set on the incoming item, so the merge below
            // carries them onto the stored item.
            pItem.setLastPublicationTimestamp(new Date());
            pItem.setPublicationStatus(PublicationStatus.PUBLISHED);
            pItem.processTagsForCreateAndUpdate(pItem.getContextItemName());
            mergeItemTagsWithPersisted(pItem);
            itemHelper.mergeForItemPublish(itemToUpdate, pItem);

            // Validation + Defaults
            ItemHandler<T> itemHandler = getItemHandler(itemToUpdate);
            // Validation and defaulting run on the merged entity, after all incoming values have
            // been applied and before it is written.
            itemHandler.validateAndSetTemplate(itemToUpdate);
            itemHandler.setDefaultValueForManageable(itemToUpdate);

            itemDao.update(itemToUpdate);
            // The natural-id cache is cleared only when the incoming name differs from the stored
            // item's name after the merge.
            if (pItem.getName() != null && !pItem.getName().equals(itemToUpdate.getName())) {
                itemDao.clearNaturalIdCache();
            }

            securityHelper.deleteOrphanAclObjectIdentities(itemToUpdate);
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.INFO, PublishResultItemLogType.EXISTING_ITEM_PUBLISH, pItem + " replaced."));
        } catch (ItemNotFoundException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR, PublishResultItemLogType.ITEM_PUBLISH_FAILURE, "publishing " + pItem.getType() + " " + getItemTitleOrName(pItem) + " failed"));
        } catch (FoundationException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR, PublishResultItemLogType.UNKNOWN_BUSINESS_ERROR, "server error"));
            logUnexpectedError(e);
        }
    }

    /**
     * For each incoming tag already stored under the same context, name and type, the first
     * ItemTag holding an equal tag is repointed at the stored Tag. The item then references the
     * existing tag instead of the incoming copy. Tags not yet stored are left as they are.
     */
    private void mergeItemTagsWithPersisted(Item pItem) {
        for (Tag tag : pItem.getTags()) {
            Tag existingTag = tagDao.getByName(tag.getContextItemName(), tag.getName(), tag.getType());
            if (existingTag != null) {
                for (ItemTag itemTag : pItem.getItemTags()) {
                    if (!((Object) itemTag.getTag()).equals(tag)) {
                        continue;
                    }
                    itemTag.setTag(existingTag);
                    break;
                }
            }
        }
    }

    /**
     * Creates the item in its own context through the full createItem path. Any exception, checked
     * or not, is logged as an ERROR entry and is not propagated.
     */
    private void publishNewItem(T pItem, PublishResultItem pPublishResultItem) {
        try {
            createItem(pItem.getContextItemName(), pItem);
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.INFO, PublishResultItemLogType.NEW_ITEM_PUBLISH, pItem.toShortString() + " created"));
        } catch (Exception e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR, PublishResultItemLogType.ITEM_PUBLISH_FAILURE, "publishing " + pItem.getType() + " " + getItemTitleOrName(pItem) + " failed"));
            logUnexpectedError(e);
        }
    }

    /**
     * Finds the item by UUID only. Links with children and ASSIGNED items that still have
     * extensions are refused; everything else is removed with a cascading delete. A missing item
     * gives a WARN entry, a refusal an ERROR entry and any other failure a FATAL entry.
     * ItemLockedException alone is rethrown.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void unpublish(T pItem, PublishResultItem pPublishResultItem) throws ItemNotFoundException, ItemLockedException {
        String uuid = pItem.getUuid();
        String itemType = pItem.getType();
        try {
            T itemToDelete = (T) itemDao.getByUUID(uuid);
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG, PublishResultItemLogType.ITEM_FOUND, itemType + " (uuid: " + uuid + " is found to unpublish"));

            if (itemToDelete.getItemType() == ItemType.LINK) {
                Link linkToUnpublish = (Link) itemToDelete;
                List<? extends Item> linkChildren = itemDao.getChildrenForGlobalModel(linkToUnpublish.getName(), linkToUnpublish.getContextItemName());
                if(linkChildren != null && linkChildren.size() > 0) {
                    throw new ItemCannotBeDeletedException("Link has children");
                }
            }

            if(itemToDelete.getState().equals(State.ASSIGNED)) {
                List<Item> extensions = itemDao.getExtensions(itemToDelete);
                if(extensions == null || extensions.isEmpty()) {
                    itemDao.cascadingDelete(itemToDelete);
                } else {
                    throw new ItemCannotBeDeletedException("Item still has extensions");
                }
            } else {
                itemDao.cascadingDelete(itemToDelete);
            }

            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG, PublishResultItemLogType.UNPUBLISH_SUCCESSFUL, itemType + " (uuid: " + uuid + " is unpublished successfully"));
        } catch (ItemNotFoundException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.WARN, PublishResultItemLogType.ITEM_NOT_FOUND, e.getMessage()));
        } catch (ItemLockedException e) {
            throw e;
        } catch (ItemCannotBeDeletedException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR, PublishResultItemLogType.DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR, "Can not delete an item which is being used on other pages"));
        } catch (Exception e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL, PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "Server error while trying to unpublish an item"));
            logUnexpectedError(e);
        }
    }

    /**
     * UUID lookup is tried first and its failure is only logged. The context-and-name lookup then
     * decides, and its ItemNotFoundException propagates. For example, an incoming item with a new
     * UUID but the name of a stored item is found by name and replaces it.
     */
    private T getPersistedItem(T item) throws ItemNotFoundException {
        T persistedItem = null;
        String uuid = item.getUuid();
        try {
            persistedItem = (T) itemDao.getByUUID(uuid);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Item could not be found with, uuid: {}.", uuid);
        }

        if (persistedItem == null) {
            persistedItem = (T) itemDao.getByContextItemNameItemName(item.getContextItemName(), item.getName());
        }

        return persistedItem;
    }

    /**
     * Maps the lookups in getPersistedItem to a boolean, so a miss on both UUID and name means the
     * item is new.
     */
    private boolean itemExists(T item) {
        boolean exists = false;
        try {
            getPersistedItem(item);
            exists = true;
        } catch (ItemNotFoundException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Every right must carry a security profile, or the whole list is rejected before anything
     * changes. An empty list passes, and a null list throws NullPointerException.
     */
    protected void validateRights(String pContextItemName, String itemName, List<Right<? extends Sid>> rights) throws FoundationIllegalArgumentException {
        for (Right<? extends Sid> right : rights) {
            if (right.getSecurityProfile() == null) {
                throw new FoundationIllegalArgumentException("Security profile should not be empty! contextItemName: " + pContextItemName + " itemName: " + itemName);
            }
        }
    }

    public PortalFoundationDao getPortalFoundationDao() {
        return portalFoundationDao;
    }

    public ItemDao<Item> getItemDao() {
        return itemDao;
    }

    public ItemHelper getItemHelper() {
        return itemHelper;
    }

    /**
     * Only a null title falls back to the name. An empty title is returned as it is; for example,
     * title "" with name "home" yields "".
     */
    protected String getItemTitleOrName(Item pItem) {
        String title = pItem.getTitle();
        if (title != null) {
            return title;
        } else {
            return pItem.getName();
        }
    }

    public EventDispatcher getEventDispatcher(){
        return this.eventDispatcher;
    }

}
