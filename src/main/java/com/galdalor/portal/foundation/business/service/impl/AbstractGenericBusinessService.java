package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.exceptions.ExtendedItemNotSetException;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.FilteringService;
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
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.UpdateOverruleStrategy;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;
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
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Implements basic CRUD (Create, Read, Update, Delete) functionality.
 * ListIsEmptyInspection inspection is disabled on file level.
 *
 * @param <T>
 *            domain object extending Item
 */
@SuppressWarnings({"ListIsEmptyInspection"})
public abstract class AbstractGenericBusinessService<T extends Item> implements ItemBusinessService<T> {

    /**
     * The Constant LOGGER.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractGenericBusinessService.class);

    /**
     * The portal dao.
     */
    private final PortalDao portalDao;

    /**
     * The Dao.
     */
    private final ItemDao<Item> itemDao;

    /**
     * The portal foundation dao.
     */
    private final PortalFoundationDao portalFoundationDao;

    /**
     * The security helper.
     */
    protected final SecurityHelper securityHelper;

    /**
     * The item helper.
     */
    private final ItemHelper itemHelper;

    private Set<ItemType> itemTypesNotRequiringExtendedItem = new HashSet<>(Arrays.asList(ItemType.LINK, ItemType.CONTENTREPOSITORY));

    /**
     * The item tag filtering service.
     */
    @Autowired
    @Qualifier("tagFilteringService")
    private FilteringService tagFilteringService;

    /**
     * The property tag filtering service.
     */
    @Autowired
    @Qualifier("propertyFilteringService")
    private FilteringService propertyFilteringService;

    /**
     * The UUID generation service will generate the UUIDs in the system.
     */
    @Autowired
    private UUIDGenerationService uuidGenerationService;

    /**
     * The transformation helper.
     */
    @Autowired
    private TransformationHelper transformationHelper;
    
    /**
     * The deleted page item dao.
     */
    @Autowired
    private transient DeletedPageItemDao deletedPageItemDao;

    /**
     * The event dispatcher.
     */
    @Autowired
    private EventDispatcher eventDispatcher;

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
    /**
     * Constructor with spring injection of all params.
     *
     * @param pPortalDao          the portal Dao
     * @param pItemDao            the Dao
     * @param pPortalFoundationDao the portal foundation dao
     * @param pSecurityHelper      the security helper
     * @param pItemHelper          the item helper
     */
    @Autowired
    public AbstractGenericBusinessService(PortalDao pPortalDao, ItemDao<Item> pItemDao, PortalFoundationDao pPortalFoundationDao, SecurityHelper pSecurityHelper, ItemHelper pItemHelper) {
        portalDao = pPortalDao;
        itemDao = pItemDao;
        portalFoundationDao = pPortalFoundationDao;
        securityHelper = pSecurityHelper;
        itemHelper = pItemHelper;
    }

    /**
     * Gets the items.
     *
     * @param pContextItemName the context item name
     * @param pSorter          the sorter
     * @param pFilter          the filter
     * @param pDepth           the depth
     * @return the items
     * @throws ItemNotFoundException the item not found exception
     * @see com.galdalor.portal.foundation.business.service.ItemBusinessService#getItems(java.lang.String,
     * com.galdalor.portal.foundation.domain.model.Sorter,
     * com.galdalor.portal.foundation.domain.model.Filter, int)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getItems(final String pContextItemName, final Sorter pSorter, final Filter pFilter, final int pDepth)
            throws ItemNotFoundException { //NOSONAR

        assertContextExists(pContextItemName);

        // Type sorter definitions are rewritten into sub-type definitions in place, so the
        // caller's Sorter object is changed by this call.
        if (null != pSorter && pSorter.getSorterDefinitions() != null && pSorter.getSorterDefinitions().size() > 0) {
            ConversionHelper.convertTypeSorterToSubTypeSorter(pSorter.getSorterDefinitions());
        }

        // Field filter definitions are converted in place the same way, changing the caller's
        // Filter before it reaches the DAO.
        if (pFilter != null && pFilter.getFieldFilterDefinitions() != null && pFilter.getFieldFilterDefinitions().size() > 0) {
            ConversionHelper.convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
        }

        final List<T> globalModels = this.getDaoInstance().get(pContextItemName, pSorter, pFilter);

        List<T> presentationModel = new ArrayList<>();
        for (T globalModElement : globalModels) {
            if (globalModElement instanceof Template) {
                // The child collection is suppressed for templates, only the root element
                // should be included in the array
                presentationModel.add(globalModElement);
            } else {
                // Non-template items are transformed to the requested depth so the client gets
                // children up to pDepth levels below each item.
                presentationModel.add(getTransformer().transform(globalModElement, true, pDepth));
            }
        }

        // Default order applies only when no sorter is given or its definition list is null or
        // empty.
        if (null == pSorter || pSorter.getSorterDefinitions() == null || pSorter.getSorterDefinitions().isEmpty()) {
            Collections.sort(presentationModel, ItemOrderComparator.INSTANCE);
        }

        return presentationModel;
    }

    /**
     * Gets the item.
     *
     * @param pContextItemName the context item name
     * @param pItemName        the item name
     * @param processChildren  to load the children
     * @return the item
     * @throws ItemNotFoundException the item not found exception
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItem(final String pContextItemName, final String pItemName, boolean processChildren) throws ItemNotFoundException { //NOSONAR
        T globalModel;
        try {
            globalModel = getUntransformedItem(pContextItemName, pItemName);
        } catch (ItemNotFoundException infe) {
            // Outside design mode a missing item is always an error. Only design mode may fall
            // back to a virtual extension.
            if (!ThreadLocalRequestContext.getContext().isDesignMode()) {
                throw infe;
            }

            VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
            // The parsed extension data is stored on the request context even when it is null,
            // which clears any value left there earlier in the same request.
            ThreadLocalRequestContext.getContext().setVirtualExtensionData(virtualExtensionData);
            if (virtualExtensionData == null) {
                throw infe;
            }
            String extendedItemName = virtualExtensionData.getExtendedItemName();
            // The virtual extension has no row of its own, so the item it extends is loaded and
            // returned in its place.
            globalModel = getUntransformedItem(pContextItemName, extendedItemName);
        }

        // transform model for clients
        return getTransformer().transform(globalModel, processChildren);
    }

    /**
     * Method to get item that is not transformed to a view. Exists for
     * experience definitions which can't use the standard transformer.
     *
     * @param pContextItemName the context item name
     * @param pItemName        the item name
     * @return the untransformed item
     * @throws ItemNotFoundException the item not found exception
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getUntransformedItem(final String pContextItemName, final String pItemName) throws ItemNotFoundException {
        assertContextExists(pContextItemName);
        final T item = this.getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        // The extended item name is copied from the loaded relation so callers can read the name
        // without following the relation themselves.
        if (null != item.getExtendedItem()) {
            item.setExtendedItemName(item.getExtendedItem().getName());
        }
        return item;
    }

    /**
     * Gets the item by uuid.
     *
     * @param pUuid           the uuid id
     * @param processChildren to load the children
     * @return the item
     * @throws ItemNotFoundException the item not found exception
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemByUuid(final String pUuid, boolean processChildren) throws ItemNotFoundException {
        final T globalModel = this.getDaoInstance().getByUUID(pUuid);

        // transform model for clients
        return getTransformer().transform(globalModel, processChildren);
    }

    /**
     * Gets the item by uuid.
     *
     * @param pUuid           the uuid id
     * @param processChildren to load the children
     * @param pDepth          the depth
     * @return the item
     * @throws ItemNotFoundException the item not found exception
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemByUuid(final String pUuid, boolean processChildren, final int pDepth) throws ItemNotFoundException { //NOSONAR
        final T globalModel = this.getDaoInstance().getByUUID(pUuid);

        // transform model for clients
        return getTransformer().transform(globalModel, processChildren, pDepth);
    }

    /**
     * Gets the catalog items of a context, filtered afterwards by the tag and
     * property filter definitions of the given filter.
     *
     * @param pContextItemName the context item name
     * @param pSorter          the sorter
     * @param pFilter          the filter
     * @return the catalog items
     * @throws ItemNotFoundException the item not found exception
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getCatalogItems(String pContextItemName, Sorter pSorter, Filter pFilter) throws ItemNotFoundException {
        // Tag and property definitions are taken out of the caller's filter before the DAO query,
        // because they are applied afterwards on the transformed models. The caller's Filter is
        // left without them when this method returns.
        List<TagFilterDefinition> tagFilterDefinitions = new ArrayList<>(pFilter.getTagFilterDefinitions());
        pFilter.getTagFilterDefinitions().clear();
        List<PropertyFilterDefinition> propertyFilterDefinitions = new ArrayList<>(pFilter.getPropertyFilterDefinitions());
        pFilter.getPropertyFilterDefinitions().clear();

        List<T> globalModels = this.getDaoInstance().get(pContextItemName, pSorter, pFilter);

        List<T> presentationModels = getPresentationModel(globalModels);

        if (tagFilterDefinitions.size() > 0) {
            Filter tagFilter = new Filter();
            for (TagFilterDefinition tagFilterDefinition : tagFilterDefinitions) {
                tagFilter.addFilterDefinition(tagFilterDefinition);
            }
            // Tag filtering runs on presentation models, so it sees transformed values rather than
            // the stored ones.
            presentationModels = (List<T>) tagFilteringService.filter((List<Item>) presentationModels, tagFilter);
        }

        if (propertyFilterDefinitions.size() > 0) {
            Filter propertyFilter = new Filter();
            for (PropertyFilterDefinition propertyFilterDefinition : propertyFilterDefinitions) {
                propertyFilter.addFilterDefinition(propertyFilterDefinition);
            }
            // Property filtering runs after tag filtering, so an item must pass both to be
            // returned.
            presentationModels = (List<T>) propertyFilteringService.filter((List<Item>) presentationModels, propertyFilter);
        }

        return presentationModels;
    }

    // Templates are added untransformed so that only the root element appears, without its child
    // collection. All other items are transformed with their children.
    private List<T> getPresentationModel(List<T> globalModel) throws ItemNotFoundException {

        List<T> presentationModel = new ArrayList<>();
        for (T globalModelElement : globalModel) {
            if (globalModelElement instanceof Template) {
                // The child collection is suppressed for templates, only the root element
                // should be included in the array
                presentationModel.add(globalModelElement);
            } else {
                presentationModel.add(getTransformer().transform(globalModelElement, true));
            }
        }

        return presentationModel;
    }

    /**
     * Gets the item.
     *
     * @param pContextItemName the context item name
     * @param itemNames        the list of names to get
     * @return the item
     * @throws ItemNotFoundException the item not found exception
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getCatalogItems(final String pContextItemName, final List<String> itemNames) throws ItemNotFoundException {
        final List<T> items = getDaoInstance().get(pContextItemName, itemNames);
        return getPresentationModel(items);
    }

    // Creates an item and attaches it to its parent before storing it. Deployed items and portals
    // always hang under the portal foundation. Other items hang under their named parent, or under
    // the context for a non-master page with no parent. The stored item is then secured with an
    // ACL record and returned with the current user's security profile.
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T createItem(final String pContextItemName, final T pItem) throws FoundationException { // NOSONAR

        LOGGER.debug("createItem({},{})", pContextItemName, pItem.getName());

        // check if the context portal exists
        assertContextExists(pContextItemName);

        // check if an extended item name is provided
        assertExtendedItemNamePresent(pContextItemName, pItem);

        final ItemHandler<T> itemHandler = getItemHandler(pItem);
        itemHandler.create(pContextItemName, pItem);

        // deployed items and portals are added as children of the portal foundation
        if (State.DEPLOYED.equals(pItem.getState()) || pItem instanceof Portal) {

            // this is the portal itself
            final PortalFoundation portalFoundation = portalFoundationDao.get();

            // add child to parent get appropriate item handler
            final ItemHandler<PortalFoundation> genericHandler = getItemHandler(portalFoundation);
            // adding child
            final String parentItemName = pItem.getParentItemName();
            genericHandler.addChild(portalFoundation, pItem);
            // Portals keep the foundation as their parent. Any other deployed item gets its
            // original parent name back.
            if (!(pItem instanceof Portal)) {
                pItem.setParentItemName(parentItemName);
            }
        } else {
            String parentItemContextItemName = pContextItemName;
            String parentItemName = pItem.getParentItemName();
            if (pItem instanceof Page) {
                final Page page = (Page) pItem;
                // Master pages never get a parent, even when a parent name was sent.
                if (page.isMasterPage()) {
                    parentItemName = null;
                } else if (StringUtils.isEmpty(parentItemName)) {
                    parentItemName = pContextItemName; // default
                }
            }

            // A link whose parent name equals its own context name is attached to the context item
            // itself, which is looked up in the [BBHOST] context.
            if (pItem instanceof Link && pItem.getContextItemName().equals(pItem.getParentItemName()) ) {
               parentItemContextItemName = "[BBHOST]";
               parentItemName = pContextItemName;
            }

            if (StringUtils.hasText(parentItemName)) {
                Item parentItem;
                LOGGER.debug("createItem get parent ({},{})", parentItemContextItemName, parentItemName);
                // A parent object already set on the item is used as is, and no lookup by name is
                // done.
                if (null == pItem.getParentItem()) {
                    parentItem = itemDao.getByContextItemNameItemName(parentItemContextItemName, parentItemName);
                } else {
                    parentItem = pItem.getParentItem();
                }
                final ItemHandler<Item> genericHandler = getItemHandler(parentItem);

                genericHandler.addChild(parentItem, pItem);
            }
        }

        // Storing happens after addChild so the parent relation is part of the first write.
        T storedItem = getDaoInstance().store(pItem);

        // Save the _pageId
        if (storedItem instanceof Page && storedItem.getId() != null) {
            storedItem.setPageId(storedItem.getId());
        }

        // Create a Security (ACL related) record for an item.
        securityHelper.secureItem(storedItem);

        // add security profile to the returned item
        storedItem.setSecurityProfile(securityHelper.getSecurityProfileForUser(storedItem));

        return storedItem;
    }

    // Every item created outside [BBHOST] must name the item it extends. Links and content
    // repositories are the only exempt types.
    private void assertExtendedItemNamePresent(String contextItemName, T pItem) {
        if ("[BBHOST]".equals(contextItemName) || "[BBHOST]".equals(pItem.getContextItemName())) {
            // not applicable
            return;
        }
        
        // Item types in this set may be created without an extended item.
        if (itemTypesNotRequiringExtendedItem.contains(pItem.getItemType())) {
            return;
        }
        
        if (StringUtils.isEmpty(pItem.getExtendedItemName())) {
            LOGGER.error(LogEvents.ERROR.EXTENDED_ITEM_NAME_NOT_PROVIDED, pItem.getId(), String.valueOf(pItem.getItemType()));
            throw new ExtendedItemNotSetException(pItem);
        }
    }

    /**
     * Update an item in the global model or the user model
     * @param pContextItemName the context item name
     * @param pItemName the item name
     * @param pItem the delta to be applied to the item
     * @return the updated item
     * @throws FoundationException the foundation exception
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public T updateItem(final String pContextItemName, final String pItemName, final T pItem) throws FoundationException {
        return this.updateItem(pContextItemName, pItemName, pItem, true);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean hasExtensions(String pContextItemName, String pItemName) throws ItemNotFoundException {
        // User-specific extensions are ignored here, so the method returns true only when at least
        // one non-user extension exists.
        boolean hasExtensions = false;

        final List<T> extensions = getExtensions(pContextItemName, pItemName);
        if (extensions != null) {
            for (T extension : extensions) {
                if (!ItemStateHelper.isUserItem(extension)) {
                    hasExtensions = true;
                    break;
                }
            }
        }
        return hasExtensions;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getExtensions(String pContextItemName, String pItemName) throws ItemNotFoundException {
        final T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        return (List<T>) itemDao.getExtensions(item);
    }


    // Updates are done in one of two ways. In the global model the stored item is changed, and a
    // missing name that parses as an extension becomes a create. In the user model the user's own
    // specialized copy is updated or created instead. checkContext is false when the caller has
    // already checked the context.
    private T updateItem(final String pContextItemName, final String pItemName, final T pItem, boolean checkContext) throws FoundationException {
        if (checkContext) assertContextExists(pContextItemName);

        boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();

        T existing = null;
        boolean create = false;
        VirtualExtensionData virtualExtensionData = null;

        try {
            existing = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        } catch (ItemNotFoundException e) {
            virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
            // A missing item is created only in the global model, and only when its name parses as
            // a virtual extension.
            if (!isUsingGlobalModel || virtualExtensionData == null) {
                // In the user model we never create a virtual extension, we fail in this case.
                // In the global model we fail if this item is not an extension (name does not follow the pattern)
                throw e;
            }

            create = true;
            LOGGER.debug("Virtual extension create item {} {}", pContextItemName, pItemName);
        }

        boolean parentItemNameChange = false;
        // The parent comparison needs the existing item, so it is skipped when the item is about
        // to be created.
        if (!create) {
            parentItemNameChange = willParentItemNameChange(pItem, existing);
        }

        T updatedItem;
        if (isUsingGlobalModel) {
            if (create) {
                // Create if it does not exist.
                pItem.setName(pItemName);
                if (!StringUtils.hasText(pItem.getParentItemName())) {
                    pItem.setParentItemName(virtualExtensionData.getPageName());
                }
                pItem.setExtendedItemName(virtualExtensionData.getExtendedItemName());
                // The isFromMasterPage property is removed from the delta before the virtual
                // extension is created, so it is never stored on the new item.
                pItem.getPropertyDefinitions().remove("isFromMasterPage");
                // Send creation event when user saves in design mode
                CreateItemEvent event = new CreateItemEvent(pContextItemName, pItem, securityHelper.getCurrentUser().getUsername());
                eventDispatcher.dispatchEvent(event);
                // The create event is sent before createItem runs, so listeners receive it even if
                // the create then fails and rolls back.
                return createItem(pContextItemName, pItem);
            } else {
                updatedItem = updateGlobalModelItem(existing, pItem);
            }
        } else {
            // The rights check is only made in the user model. In the global model the handlers
            // and transaction rules decide.
            securityHelper.assertUserHasRightsToUpdateItem(existing);
            updatedItem = updateUserItem(existing, pItem, securityHelper.getCurrentUser() );
        }

        // The child is moved under its new parent using the same parent rules as createItem. The
        // delta pItem is added as the child, not updatedItem.
        if (parentItemNameChange) {
            String parentItemContextItemName = pContextItemName;
            String parentItemName = updatedItem.getParentItemName();
            if (updatedItem instanceof Page) {
                final Page page = (Page) updatedItem;
                if (page.isMasterPage()) {
                    parentItemName = null;
                } else if (StringUtils.isEmpty(parentItemName)) {
                    parentItemName = pContextItemName; // default
                }
            }
            
            if (updatedItem instanceof Link && updatedItem.getContextItemName().equals(updatedItem.getParentItemName()) ) {
                parentItemContextItemName = "[BBHOST]";
                parentItemName = pContextItemName;
            }
            
            if (StringUtils.hasText(parentItemName)) {
                final Item parentItem = itemDao.getByContextItemNameItemName(parentItemContextItemName, parentItemName);
                final ItemHandler genericHandler = getItemHandler(parentItem);

                // adding child
                genericHandler.addChild(parentItem, pItem);
            }
        }

        return updatedItem;
    }

    // This is true only when the delta names a parent that differs from the stored one. A blank
    // parent name in the delta never counts as a move.
    private boolean willParentItemNameChange(T pItem, T existing) {
        // Check if the parent item name changes compared to the current item in the tree.
        return StringUtils.hasText(pItem.getParentItemName()) && !pItem.getParentItemName().equals(existing.getParentItemName());
    }

    // With the ITEM overrule strategy every property on the updated item is marked for deletion in
    // a delta. That delta is then applied to all extensions, recursively, so they take the item's
    // values again.
    private T updateGlobalModelItem(T existing, T pItem) throws FoundationException {
        final T updatedItem = doUpdateItem(existing, pItem);

        //Check for overrule strategy
        UpdateOverruleStrategy updateOverruleStrategy = pItem.getUpdateOverruleStrategy();
        //Act on overrule strategy
        if (updateOverruleStrategy == UpdateOverruleStrategy.ITEM) {
            // The delta is a copy that keeps only cache metadata, so the properties marked for
            // deletion below are the only changes it carries.
            final T deltaForOverrule = updatedItem.newInstanceWithCacheMetaData();
            deltaForOverrule.setUpdateOverruleStrategy(updateOverruleStrategy);

            final Map<String, PropertyDefinition> propertyDefinitions = updatedItem.getPropertyDefinitions();
            final Map<String, PropertyDefinition> propertyDefinitionsToDelete = new HashMap<>();

            // set all properties for deletion
            for (String name : propertyDefinitions.keySet()) {
                final PropertyDefinition propertyDefinition = new PropertyDefinition(name);
                propertyDefinition.setMarkedForDeletion(true);
                propertyDefinitionsToDelete.put(name, propertyDefinition);
            }

            deltaForOverrule.setPropertyDefinitions(propertyDefinitionsToDelete);

            final List<? extends Item> extensions = itemDao.getExtensions(updatedItem);
            overruleExtensionsWithItemStrategy(extensions, deltaForOverrule);
        }
        return updatedItem;
    }

    // In the user model the first change on a global item creates a user copy that extends it.
    // Later changes update that copy. A user item that is already specialized is updated directly.
    private T updateUserItem(T existing, T pItemContainingDeltas, User user) throws FoundationException {
        if (ItemStateHelper.isUserItem(existing)) {
            // An item specialized for this user is found
            return doUpdateItem(existing, pItemContainingDeltas);
        } else {
            final T extendedItem = getDaoInstance().getForUser(existing, user);
            if (extendedItem == null) {
                // The new user copy extends the global item and takes the global item's parent
                // when the delta names none.
                pItemContainingDeltas.setExtendedItemName(existing.getName());
                if (!StringUtils.hasText(pItemContainingDeltas.getParentItemName())) {
                    // Take over the parent ID from existing item
                    pItemContainingDeltas.setParentItemName(existing.getParentItemName());
                }

                return doExtendItem(existing.getContextItemName(), pItemContainingDeltas);
            } else {
                // The delta is renamed to the existing user copy so the handler treats this as an
                // update of that copy, not as a rename.
                pItemContainingDeltas.setName(extendedItem.getName());

                if (extendedItem.getExtendedItem() != null) {
                    pItemContainingDeltas.setExtendedItemName(extendedItem.getExtendedItem().getName());
                }

                return doUpdateItem(extendedItem, pItemContainingDeltas);
            }
        }
    }

    private T doExtendItem(String pContextItemName, T pItem) throws FoundationException {
        final ItemHandler<T> itemHandler = getItemHandler(pItem);
        itemHandler.create(pContextItemName, pItem);

        T storedItem = getDaoInstance().store(pItem);
        securityHelper.secureItem(storedItem);

        return storedItem;
    }

    private T doUpdateItem(T pOriginal, T pItem) throws FoundationException {
        final ItemHandler<T> itemHandler = getItemHandler(pOriginal);
        T updatedItem = itemHandler.update(pOriginal, pItem);
        securityHelper.secureUpdatedItem(updatedItem);
        return updatedItem;
    }

    /**
     * Overrule the extending items in the same way as the original item.
     *
     * @param extensions      The list of extending items
     * @param deltaForOverrule Delta change.
     */
    @SuppressWarnings("unchecked")
    private void overruleExtensionsWithItemStrategy(List<? extends Item> extensions, final T deltaForOverrule) throws FoundationException {
        // Each extension is updated with the same delta before its own extensions are handled, so
        // the change spreads through the whole extension tree depth first.
        for (Item extension : extensions) {
            doUpdateItem((T) extension, deltaForOverrule);

            // recursively update all the extensions for the extensions
            List<? extends Item> extensionsOfExtension = itemDao.getExtensions(extension);
            overruleExtensionsWithItemStrategy(extensionsOfExtension, deltaForOverrule);
        }
    }

    /**
     * Returns the item handler.
     *
     * @param pOriginal the original
     * @return the item handler
     */
    protected <TT extends Item> ItemHandler<TT> getItemHandler(Item pOriginal) {
        return (ItemHandler<TT>) itemHelper.getHandler(pOriginal);
    }

    /**
     * Returns the transformation helper.
     *
     * @return the transformation helper
     */
    protected TransformationHelper getTransformer() {
        return transformationHelper;
    }

    /**
     * Sets the transformation helper.
     *
     * @param pTransformationHelper the transformation helper
     */
    public void setTransformationHelper(TransformationHelper pTransformationHelper) {
        transformationHelper = pTransformationHelper;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateItems(String pContextItemName, List<T> items) throws FoundationException {
        assertContextExists(pContextItemName);
        for (T item : items) {
            // The context was checked once above, so each item skips that check.
            this.updateItem(pContextItemName, item.getName(), item, false);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(final String pContextItemName, final String pItemName) throws FoundationException {
        assertContextExists(pContextItemName);

        final boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();

        try {
            final T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
            this.deleteItem(item);
        } catch (ItemNotFoundException e) {
            // Deleting a virtual extension that does not exist yet stores a hidden extension, so
            // the item disappears in design mode.
            VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName);
            if (!isUsingGlobalModel || virtualExtensionData == null) {
                // In the user model we never create a virtual extension, we fail in this case.
                // In the global model we fail if this item is not an extension (name does not follow the pattern)
                throw e;
            }

            LOGGER.debug("Trying to delete virtual extension {} {}", pContextItemName, pItemName);

            try {
                T item = (T) getGenericClass().newInstance();
                item.setName(pItemName);
                item.setParentItemName(virtualExtensionData.getPageName());
                item.setExtendedItemName(virtualExtensionData.getExtendedItemName());

                // Make it hidden, it is deleted.
                item.setHidden(true);

                // Send creation event as when user deletes in design mode
                CreateItemEvent event = new CreateItemEvent(pContextItemName, item, securityHelper.getCurrentUser().getUsername());
                eventDispatcher.dispatchEvent(event);

                // Instantiation failures below are only logged, so the delete then returns without
                // an error and nothing is hidden.
                createItem(pContextItemName, item);
            } catch (InstantiationException e1) {
                LOGGER.info("Creating virtual extension failed. [contextName={}, itemName={}]", pContextItemName, pItemName);
            } catch (IllegalAccessException e2) {
                LOGGER.info("Creating virtual extension failed. [contextName={}, itemName={}]", pContextItemName, pItemName);
            }
        }
    }

    /**
     * Delete an item.
     *
     * @param item the item
     * @throws ItemNotFoundException the item not found exception
     * @throws ItemLockedException   the item locked exception
     * @throws ItemCannotBeDeletedException the item cannot be deleted exception
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(final T item) throws ItemCannotBeDeletedException, ItemLockedException, ItemNotFoundException {

        if (securityHelper.isUsingGlobalModel()) {
            deleteFromGlobalModel(item);
        } else {
            deleteFromUserModel(item);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItems(String pContextItemName, List<T> pItems) throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {

        //Use a linked hashset to preserve JPA returned ordering.
        Set<Item> itemsToDelete = new LinkedHashSet<>();
        assertContextExists(pContextItemName);
        for (Item item : pItems) {
            T rootItemToDelete = getDaoInstance().getByContextItemNameItemName(pContextItemName, item.getName());

            // An item that is already user-owned, or any item in the global model, is deleted for
            // real. A global item seen from the user model is hidden or replaced by deleting the
            // user's copy.
            if (securityHelper.isUsingGlobalModel() || rootItemToDelete.getUserId() != null) {
                // Deleting from global model OR deleting an item already in the user model: add to the itemsToDelete to be deleted later
                itemsToDelete.addAll(getDaoInstance().getItemsToDelete(rootItemToDelete));

            } else {
                // Deleting from user model but item not yet in user model
                User user = securityHelper.getCurrentUser();
                T userItem = getDaoInstance().getForUser(rootItemToDelete, user);
                if (userItem == null) {
                    // User item does not exist yet, hide global model item for this user
                    hideGlobalModelItemForUser(rootItemToDelete, user);
                } else {
                    // Specialized item for this user found, so delete all items based on this one
                    itemsToDelete.addAll(getDaoInstance().getItemsToDelete(userItem));
                }
            }
        }
        // The published check runs over the whole set before any delete, so one published item
        // stops the whole batch. Global items already hidden for a user in the loop above are
        // still hidden.
        checkIfItemsHavePublishedChildren(itemsToDelete);
        deleteItemsAndSecurity(itemsToDelete);
    }


    /**
     * Fails if any of the items to delete is published.
     * @param itemsToDelete the items to delete
     * @throws ItemCannotBeDeletedException if one of the items is published
     */
    private void checkIfItemsHavePublishedChildren(Set<Item> itemsToDelete) throws ItemCannotBeDeletedException {
        for(Item item : itemsToDelete) {
            PublicationStatus publicationStatus = item.getPublicationStatus();
            // The != null check is redundant, because equals already returns false for null.
            if (publicationStatus != null && PublicationStatus.PUBLISHED.equals(publicationStatus)) {
                throw new ItemCannotBeDeletedException("Item cannot be deleted because it's child with name " + item.getName() + " is published");
            }
        }
    }

    protected void deleteFromGlobalModel(final T pItem) throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {
        // Only published pages and links are blocked here. Other published types can still be
        // deleted from the global model.
        if (pItem.getPublicationStatus() == PublicationStatus.PUBLISHED && (pItem instanceof Page || pItem instanceof Link)) {
            throw new ItemCannotBeDeletedException("Item " + pItem.getName() + " of type " + pItem.getType() + " is published and can not be deleted.");
        }

        deleteItemFromModel(pItem);
    }

    protected void deleteFromUserModel(final T pItem) throws ItemLockedException, ItemNotFoundException {
        if (pItem.getUserId() == null) {
            // We are running in User Model but this item is from the Global Model

            User user = securityHelper.getCurrentUser();
            T userItem = getDaoInstance().getForUser(pItem, user);
            if (userItem == null) {
                // UserItem does not exist, hide global model item for this user
                hideGlobalModelItemForUser(pItem, user);
            } else {
                // Specialized item for this user found
                deleteItemFromModel(userItem);
            }
        } else {
            // We are running in User Model and this item is already from the User Model
            deleteItemFromModel(pItem);
        }
    }

    // A user without DELETE permission is refused. Otherwise the global item is hidden by storing
    // a hidden, personalized copy owned by this user that extends it.
    private void hideGlobalModelItemForUser(T pItem, User user) {
        if (!securityHelper.hasPermissionBoolean(pItem, BasePermission.DELETE)) {
            throw new AccessDeniedException("Access is denied");
        }
        try {
            final T newUserItem = (T) getGenericClass().newInstance();
            newUserItem.setUuid(uuidGenerationService.getRandomUUID());
            newUserItem.setContextItemName(pItem.getContextItemName());
            newUserItem.setParentItemName(pItem.getParentItemName());
            newUserItem.setPageId(pItem.getPageId());

            // Users with the USER role are keyed by id, anonymous users by username. If neither
            // role matches, the copy gets no name and no user id.
            if (securityHelper.checkRoleInAuthorities(Role.USER)) {
                newUserItem.setName("_user_" + UUID.randomUUID().toString());
                newUserItem.setUserId(user.getId().toString());
            } else if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
                newUserItem.setName("_anonymous_" + UUID.randomUUID().toString());
                // anonymous users are identified by their username instead of their id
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
            final Date date = new Date();
            newUserItem.setState(State.PERSONALIZED);
            newUserItem.setPublicationStatus(PublicationStatus.PUBLISHED);
            newUserItem.setHidden(true);
            newUserItem.setCreatedTimestamp(date);
            newUserItem.setLastModifiedTimestamp(date);

            getDaoInstance().store(newUserItem);
            securityHelper.secureItem(newUserItem);
        } catch (InstantiationException e) {
            // as we're creating a instance of a valid type, this shouldn't really happen
            LOGGER.info("Creating a userItem failed. [contextName={}, itemName={}, username={}]",
                    new Object[]{pItem.getContextItemName(), pItem.getName(), user.getUsername()});
        } catch (IllegalAccessException e) {
            LOGGER.info("Creating a userItem failed. [contextName={}, itemName={}, username={}]",
                    new Object[]{pItem.getContextItemName(), pItem.getName(), user.getUsername()});
        } catch (ItemAlreadyExistsException e) {
            // The ItemAlreadyExistsException comes from a freshly generated random UUID clashing
            // with one already stored, which is not expected to happen, so it is rethrown
            // unchecked.
            throw new RuntimeException("UUID was the same as a previously generated one, which should be impossible", e);
        }
    }

    // A customized instance is deleted alone. A global item takes with it every item the DAO
    // returns as depending on it, and for a page, the deleted-page records it references.
    private void deleteItemFromModel(final T pItem) throws ItemLockedException, ItemNotFoundException {
        // check if item is customized instance of global model, delete item only
        // check if item is a global model, delete all items that points to this item
        if (pItem.isCustomizedInstance()) {
            deleteItemAndSecurity(pItem);
        } else {
            final Set<Item> itemsToDelete = getDaoInstance().getItemsToDelete(pItem);
            deleteItemsAndSecurity(itemsToDelete);

            if (pItem.getItemType() == ItemType.PAGE) {
                deletedPageItemDao.removeAllReferencedByParentPage((Page) pItem);
            }
        }
    }

    private void deleteItemsAndSecurity(final Set<Item> pItems) throws ItemNotFoundException, ItemLockedException {
        for (Item item : pItems) {
            deleteItemAndSecurity(item);
        }
    }

    // The handler clean-up runs first, then the item row is deleted, then its security records.
    // Security is removed last, after the item itself.
    private void deleteItemAndSecurity(Item item) throws ItemLockedException, ItemNotFoundException {
        ItemHandler itemHandler = getItemHandler(item);
        itemHandler.hardDelete(item);
        itemDao.delete(item);
        securityHelper.deleteSecurity(item);
    }

    /**
     * @param pContextItemName is the contextName of the portal
     * @param pItemName is the name of the item (within a portal)
     * @return the list of rights that control the security of this item
     * @see com.galdalor.portal.foundation
     *      .business.service.ItemBusinessService#getRightsForItem(java.lang.String, java.lang.String)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Right<? extends Sid>> getRightsForItem(String pContextItemName, String pItemName) throws ItemNotFoundException {
        assertContextExists(pContextItemName);

        final boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();

        List<Right<? extends Sid>> rights = new ArrayList<>();
        try {
            final T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);

            rights = securityHelper.getRightsForItem(item);
        } catch (ItemNotFoundException e) {
            // A virtual extension has no stored rights, so an empty list is returned for it.
            if (!isUsingGlobalModel || DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, pItemName) == null) {
                // In the user model we never create a virtual extension, thus no permissions available
                // In the global model we fail if this item is not an extension (name does not follow the pattern)
                throw e;
            }

            // a virtual extension has no rights yet, an empty list is returned
            LOGGER.debug("Trying to get permissions on virtual extension {} {}", pContextItemName, pItemName);
        }

        return rights;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.galdalor.portal.foundation.business.service.ItemBusinessService#updateRightsForPublishingItem(java.lang.String,
     * java.lang.String, java.util.List)
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void updateRightsForPublishingItem(String pContextItemName, String itemName, List<Right<? extends Sid>> rights)
            throws FoundationException {
        // The rights are validated before the context is checked, so a right without a security
        // profile fails even when the context does not exist.
        validateRights(pContextItemName, itemName, rights);
        assertContextExists(pContextItemName);

        final T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, itemName);
        updateRightsInternal(item, rights);
    }

    /**
     * @param pContextItemName is the contextName of the portal
     * @param itemName         is the name of the item (within a portal)
     * @param rights           is the list of rights for the portal item
     * @see com.galdalor.portal.foundation
     *      .business.service.ItemBusinessService#updateRightsForItem(java.lang.String, java.lang.String,
     *      java.util.List)
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void updateRightsForItem(String pContextItemName, String itemName, List<Right<? extends Sid>> rights)
            throws FoundationException {
        validateRights(pContextItemName, itemName, rights);
        assertContextExists(pContextItemName);

        final boolean isUsingGlobalModel = securityHelper.isUsingGlobalModel();

        try {
            final T item = getDaoInstance().getByContextItemNameItemName(pContextItemName, itemName);
            // A locked item is refused here. Publishing rights above skip this check.
            if (item.isLocked()) {
                throw new ItemLockedException("The item with contextItemName: " + item.getContextItemName() + " and name " + item.getName() + " cannot be updated because it is locked");
            }

            updateRightsInternal(item, rights);
        } catch (ItemNotFoundException e) {
            if (!isUsingGlobalModel || DesignModeModelTransformationUtils.parseItemNameOfExtension(pContextItemName, itemName) == null) {
                // In the user model we never create a virtual extension, we fail in this case.
                // In the global model we fail if this item is not an extension (name does not follow the pattern)
                throw e;
            }

            // rights on a virtual extension are not stored
            LOGGER.debug("Trying to set permissions on virtual extension {} {}", pContextItemName, itemName);
        }
    }

    // The group rights are added first. The item is then updated with a delta made from itself, so
    // the changed security profile is stored.
    protected void updateRightsInternal(Item item, List<Right<? extends Sid>> rights) throws FoundationException {
        // add group rights
        securityHelper.updateRightsDuringCreation(item, rights);

        // update the item  to persist the changed securityprofile
        getItemHandler(item).update(item, itemHelper.createDeltaForT(item));
    }


    /**
     * Returns the class of the generic type.
     *
     * @return The class of the generic type used
     */
    protected abstract Class getGenericClass();

    /**
     * At this level this method returns the DAO that is used.
     *
     * @return The used DAO by this service.
     */
    protected abstract ItemDao<T> getDaoInstance();

    /**
     * Gets the item with specific state.
     *
     * @param pPortalName try to retrieve an item inside this context
     * @param pItemName       the name of the item to retrieve
     * @param processChildren to load the children
     * @param state           the state of the item to retrieve
     * @return the item
     * @throws ItemNotFoundException the item not found exception
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public T getItemWithSpecificState(final String pPortalName, final String pItemName, boolean processChildren,
                                      final State state) throws ItemNotFoundException { //NOSONAR

        final T globalModel = getDaoInstance().getContextItemNameItemName(pPortalName, pItemName, state);

        // transform model for clients
        return getTransformer().transform(globalModel, processChildren);
    }

    /**
     * Gets all untransformed items of the given context with the given state.
     *
     * @param pPortalName the context item name
     * @param state the state of the items
     * @return the untransformed items
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getUntransformedItemsWithSpecificState(final String pPortalName, State state) throws ItemNotFoundException {
        return getDaoInstance().getByContextItemNameAndState(pPortalName, state);
    }

    @Override
    public List<? extends Item> getUntransformedGlobalModelChildren(String pPortalName, final String pItemName) {
        return itemDao.getChildrenForGlobalModel(pItemName, pPortalName);
    }

    /**
     * Checks that the contextItemName is an actually present context.
     *
     * @param pContextItemName the context item name to check
     * @throws ContextNotFoundException This exception is thrown when contextItemName passed to
     *                                  {@link ItemBusinessService} is not available.
     */
    @Override
    public void assertContextExists(final String pContextItemName) throws ContextNotFoundException {

        // [BBHOST] is always accepted as a context. Any other name must be a portal under
        // [BBHOST]. A null name throws a NullPointerException.
        if (!pContextItemName.equals("[BBHOST]") &&
                !portalDao.exists("[BBHOST]", pContextItemName)) {
            throw new ContextNotFoundException("No context with name: " + pContextItemName + " was found on the server");
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void publish(T pItem, final PublishResultItem pPublishResultItem) {
        // Runtime failures are logged into the publish result instead of being thrown. No
        // rollbackFor is set, so only the default rollback-on-runtime rule applies.
        try {
            if (itemExists(pItem)) {
                publishExistingItem(pItem, pPublishResultItem);
            } else {
                publishNewItem(pItem, pPublishResultItem);
            }
            // Once published, any deleted-page record with the same UUID is removed so the item no
            // longer counts as deleted.
            undeleteItem(pItem);
        } catch (RuntimeException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL,
                    PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "Error publishing " + pItem.getType() + " "
                    + getItemTitleOrName(pItem)));
            logUnexpectedError(e);
        }
    }

    private void undeleteItem(T pItem) {
        DeletedPageItem deletedPageItem = deletedPageItemDao.getByUuid(pItem.getUuid());
        if(deletedPageItem!=null) {
            deletedPageItemDao.delete(deletedPageItem);
        }
    }

    protected void logUnexpectedError(final Exception exception) {
        if (LOGGER.isErrorEnabled()) {
            String cause;
            if (exception.getCause() == null) {
                cause = "";
            } else {
                cause = exception.getCause().getMessage();
            }
            LOGGER.error(LogEvents.ERROR.GENERIC_BUSINESS_SERVICE_UNEXPECTED_EXCEPTION,
                    exception.getClass().getSimpleName(), exception.getMessage(), cause);
        }
    }

    private void publishExistingItem(T pItem, PublishResultItem pPublishResultItem) {
        try {
            T itemToUpdate = getPersistedItem(pItem);

            // Check if new item has an extended item
            if (StringUtils.hasText(pItem.getExtendedItemName())) {
                final ItemExtension itemExtension = new ItemExtension(pItem);
                Item parentExtensionItem;

                try {
                    parentExtensionItem = itemDao.getByContextItemNameItemName(itemExtension.getContextName(), itemExtension.getItemName());
                } catch (ItemNotFoundException e) {
                    LOGGER.warn(LogEvents.WARN.GENERIC_BUSINESS_SERVICE_ITEM_NOT_FOUND_OF_TYPE, itemExtension.getItemName(), pItem.getType());
                    throw new ItemNotFoundException("The extension item for the item with the given name and type does not exist: "
                            + itemExtension.getItemName() + " , " + pItem.getType());
                }

                itemToUpdate.setExtendedItem(parentExtensionItem);
            } else {
                itemToUpdate.setExtendedItem(null);
            }


            // the timestamp and publication status need to be set
            pItem.setLastPublicationTimestamp(new Date());
            pItem.setPublicationStatus(PublicationStatus.PUBLISHED);
            itemHelper.mergeForItemPublish(itemToUpdate, pItem);
            final ItemHandler<T> itemHandler = getItemHandler(itemToUpdate);
            itemHandler.validateAndSetTemplate(itemToUpdate);
            itemHandler.setDefaultValueForManageable(itemToUpdate);
            itemDao.update(itemToUpdate);
            // A rename leaves the natural-id cache out of date, so the cache is cleared.
            if ((pItem.getName() != null) && (!pItem.getName().equals(itemToUpdate.getName()))) {
                // Invalidate the natural id cache
                itemDao.clearNaturalIdCache();
            }
            // Orphaned ACL object identities are removed once the merged item has been written.
            securityHelper.deleteOrphanAclObjectIdentities(itemToUpdate);
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.INFO,
                    PublishResultItemLogType.EXISTING_ITEM_PUBLISH, pItem + " replaced."));
        } catch (ItemNotFoundException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                    PublishResultItemLogType.ITEM_PUBLISH_FAILURE, "publishing " + pItem.getType() + " "
                    + getItemTitleOrName(pItem) + " failed"));
        } catch (FoundationException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(
                    PublishResultItemLogLevel.ERROR, PublishResultItemLogType.UNKNOWN_BUSINESS_ERROR, "server error"));
            logUnexpectedError(e);
        }
    }

    // Every failure during the create, checked or not, is reported in the publish result and never
    // thrown to the caller.
    private void publishNewItem(T pItem, PublishResultItem pPublishResultItem) {
        try {
            createItem(pItem.getContextItemName(), pItem);
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.INFO,
                    PublishResultItemLogType.NEW_ITEM_PUBLISH, pItem.toShortString() + " created"));
        } catch (Exception e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                    PublishResultItemLogType.ITEM_PUBLISH_FAILURE, "publishing " + pItem.getType() + " "
                    + getItemTitleOrName(pItem) + " failed"));
            logUnexpectedError(e);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void unpublish(final T pItem, final PublishResultItem pPublishResultItem)
            throws ItemNotFoundException, ItemLockedException {

        final String uuid = pItem.getUuid();
        final String itemType = pItem.getType();

        T itemToDelete;

        try {
            itemToDelete = (T) itemDao.getByUUID(uuid);

            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.ITEM_FOUND, itemType + " (uuid: " + uuid + " is found to unpublish"));

            // A link with global-model children cannot be unpublished.
            if (itemToDelete.getItemType() == ItemType.LINK) {
                Link linkToUnpublish = (Link) itemToDelete;
                final List<? extends Item> linkChildren = this.itemDao.getChildrenForGlobalModel(linkToUnpublish.getName(),
                        linkToUnpublish.getContextItemName());
                if ((linkChildren != null) && linkChildren.size() > 0) {
                    throw new ItemCannotBeDeletedException("Link has children");
                }
            }

            // an assigned item can only be deleted when it has no extensions
            if (itemToDelete.getState().equals(State.ASSIGNED)) {
                final List<Item> extensions = this.itemDao.getExtensions(itemToDelete);
                // if there are extensions that you can't delete it otherwise you will get orphaned extensions
                if ((extensions != null) && (!extensions.isEmpty())) {
                    throw new ItemCannotBeDeletedException("Item still has extensions");
                }
                this.itemDao.cascadingDelete(itemToDelete);
            } else {
                this.itemDao.cascadingDelete(itemToDelete);
            }
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.DEBUG,
                    PublishResultItemLogType.UNPUBLISH_SUCCESSFUL, itemType + " (uuid: " + uuid
                    + " is unpublished successfully"));
        } catch (ItemNotFoundException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.WARN,
                    PublishResultItemLogType.ITEM_NOT_FOUND, e.getMessage()));
        } catch (ItemLockedException e) {
            // A locked item is the only failure passed back to the caller. All other failures go
            // into the publish result.
            throw e; // Re-throw to the caller
        } catch (ItemCannotBeDeletedException e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                    PublishResultItemLogType.DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR,
                    "Can not delete an item which is being used on other pages"));
        } catch (Exception e) {
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.FATAL,
                    PublishResultItemLogType.UNKNOWN_SERVER_ERROR, "Server error while trying to unpublish an item"));
            logUnexpectedError(e);
        }
    }

    // The item is looked up by UUID first and by context and name second. ItemNotFoundException is
    // thrown only when both lookups fail.
    @SuppressWarnings("unchecked")
    private T getPersistedItem(T item) throws ItemNotFoundException {
        T persistedItem = null;

        final String uuid = item.getUuid();
        // Try to get item by UUID
        try {
            persistedItem = (T) itemDao.getByUUID(uuid);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Item could not be found with, uuid: {}.", uuid);
        }

        // Try to get item by name
        if (persistedItem == null) {
            persistedItem = (T) itemDao.getByContextItemNameItemName(item.getContextItemName(), item.getName());
        }

        return persistedItem;
    }

    // The loaded item is not kept, so a later publish step has to look it up again.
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

    protected void validateRights(String pContextItemName, String itemName, List<Right<? extends Sid>> rights)
            throws FoundationIllegalArgumentException {
        // An empty list passes. Any right without a security profile fails the whole call.
        for (Right<? extends Sid> right : rights) {
            if (right.getSecurityProfile() == null) {
                throw new FoundationIllegalArgumentException("Security profile should not be empty! contextItemName: "
                        + pContextItemName + " itemName: " + itemName);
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
     * Returns title of item if exists, otherwise returns name if item.
     *
     * @param pItem item
     * @return item title or name
     */
    protected String getItemTitleOrName(final Item pItem) {
        // An empty title counts as present here. Only a null title falls back to the name.
        final String title = pItem.getTitle();
        if (title != null) {
            return title;
        } else {
            return pItem.getName();
        }
    }

    @Override
    public long count(String portalName, Filter filter) {
        return getDaoInstance().count(portalName, filter);
    }
}
