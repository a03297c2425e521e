/*
 * Runs the shared create, update, hard-delete and add-child flows for portal items of one type,
 * and leaves type-specific structure checks, data checks, defaults and child vetoes to subclasses
 * through abstract and overridable hooks. create and update are final and run their steps in a
 * fixed order. Input names are normalised first, then the item gets context and naming, then
 * structure and extension are resolved and tags linked. Data, state, property-security and
 * tag-manageability checks follow, and the persistence hook comes last. Every step reads and
 * changes the item it is passed and reaches storage through the injected DAOs. The security helper
 * decides between the global permission model and the per-property model.
 */
package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemHandlerInterruptException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.commons.utils.Url2StateUtil;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ExternalUser;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.StringUtils;

/**
 * Generic over the handled item type. The Spring application context arrives after construction
 * through setApplicationContext and is kept for subclasses; no code in this class reads it.
 */
public abstract class AbstractItemHandler<T extends Item> implements ItemHandler<T>, ApplicationContextAware {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractItemHandler.class);

    /**
     * Each handler builds its own state machine in the constructor. It is used to assign a state
     * during create and to check the state during both create and update.
     */
    private final ItemStatemachine itemStatemachine;
    protected final PortalDao portalDao;
    protected final ItemDao<T> itemDao;
    private final TagDao tagDao;
    private final TemplateDao templateDao;
    protected final ItemHelper itemHelper;
    final SecurityHelper securityHelper;
    protected final UUIDGenerationService uuidGenerationService;
    protected ApplicationContext applicationContext;
    /**
     * Suffix that marks a property carrying a url2state value. During preUpdate such a property is
     * folded into the property of the same base name. For example, key "link_url2state" is folded
     * into "link".
     */
    private static final String URL2STATE = "_url2state";
    /**
     * Used only by hardDelete, which records each removed item that belongs to a page.
     */
    private DeletedPageItemDao deletedPageItemDao;
    private final ApplicationConfiguration applicationConfiguration;

    /**
     * Shared tail of the name-validation messages. Callers put the name that failed in front of it
     * ("The name of the item: ", "The parent item name ") and append the item's name after it.
     */
    private static final String PARTIAL_VALIDATION_ERROR_MESSAGE = "may not contain the following characters: \\<>#/?;&%="
            + " and may not be more than 150"
            + " characters in length for the item ";

    /**
     * The item DAO arrives as a raw type and is assigned to the typed field. The caller must pass
     * a DAO for the same item type T, or the casts in getById and update results fail at run time.
     */
    protected AbstractItemHandler(PortalDao pPortalDao, ItemDao pItemDao,
            TemplateDao pTemplateDao, ItemHelper pItemHelper, SecurityHelper pSecurityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenerationService,
            DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {
        this.portalDao = pPortalDao;
        this.itemDao = pItemDao;
        this.templateDao = pTemplateDao;
        this.itemHelper = pItemHelper;
        this.securityHelper = pSecurityHelper;
        this.tagDao = pTagDao;
        this.uuidGenerationService = pUuidGenerationService;

        itemStatemachine = new ItemStatemachine();

        this.deletedPageItemDao = pDeletedPageItemDao;       
        this.applicationConfiguration = pApplicationConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        this.applicationContext = pApplicationContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void create(final String pContextItemName, final T pItem)
            throws FoundationException {

        // Final, so subclasses cannot reorder the pipeline and can only plug into its hooks. A
        // null item fails fast with a runtime exception, before any normalisation or lookup.
        if (pItem == null) {
            throw new FoundationRuntimeException("Item to create should not be null!");
        }

        // Names are normalised first so that every later existence check, lookup and validation
        // sees the processed values rather than the raw input.
        preprocessInputItem(pItem);
        
        LOGGER.debug("create({},{})", pContextItemName, pItem.getName());
        // preCreate must run before structural validation. It sets the context item name, and for
        // user or anonymous callers a generated item name, and the existence check in
        // validateStructureForCreate depends on both.
        preCreate(pContextItemName, pItem);
        validateStructureForCreate(pItem);
        validateStructureForType(pItem);
        
        // Tags are linked to stored Tag records using the context that preCreate has just fixed.
        // validateData then checks those linked Tags.
        processItemTagsForItemCreateAndUpdate(pItem,pItem.getContextItemName());
        validateData(pItem);
        validateDataTypeSpecific(pItem);

        // Type defaults are added only when no extended item name is given, because an extending
        // item gets its values from the item it extends. A null name and an empty name both count
        // as absent.
        if (!(pItem.getExtendedItemName() != null && pItem.getExtendedItemName().length() != 0)) {
            addDefaults(pItem);
        }
        // validateState runs after validateStructureForCreate has assigned a state through
        // setState, so it checks the value the state machine produced.
        validateState(pItem);
        // Both security checks rely on the extended item that validateStructure has just
        // re-fetched from storage, not on any object supplied by the caller.
        validatePropertySecurity(pItem);
        validateTagManageability(pItem);
        // user items get no manageability set
        if (!ItemStateHelper.isUserItem(pItem)) {
            setManageabilityOnItem(pItem);
        }
        // doCreate runs before postCreate, so creator, timestamps and the default publication
        // status are stamped after the base hook has refreshed the page timestamp.
        doCreate(pItem);
        postCreate(pContextItemName, pItem);
    }

    private void setManageabilityOnItem(T pItem) throws ItemNotFoundException {
        // Sets manageable only for an item on a master page that has no value yet. A container
        // that is itself a manageable area returns early and its value stays null. Otherwise the
        // walk loads each ancestor by context and name, starting from the parent. It stops at the
        // first container that is a manageable area, which gives true. Reaching the page ends the
        // walk with the value from the last container checked, or false if there was none.
        // Example: widget W in manageable container C on master page P; the first lookup returns
        // C, the flag becomes true, the loop breaks and W gets true.
        boolean insideManageableArea = false;
        // manageable attribute is only set on items in a master page, depending on whether
        // they are inside a manageable area
        if (pItem.getPageId() != null && pItem.getManageable() == null) {
            Page page = (Page) itemDao.getById(pItem.getPageId());
            if (page.isMasterPage()) {
                if (pItem instanceof Container) {
                    Container container = (Container) pItem;
                    if (container.isManageableArea()) {
                        return;
                    }
                }
                Item parentItem = null;
                String contextItemName = pItem.getContextItemName();
                String parentItemName = pItem.getParentItemName();
                while (!(parentItem instanceof Page)) {
                    parentItem = itemDao.getByContextItemNameItemName(contextItemName,
                            parentItemName);
                    if (parentItem instanceof Container) {
                        insideManageableArea = ((Container) parentItem).isManageableArea();
                        if (insideManageableArea) {
                            break;
                        }
                    }
                    parentItemName = parentItem.getParentItemName();
                }
                pItem.setManageable(insideManageableArea);
            }
        }

    }

    private void validatePropertySecurity(T pItem) throws FoundationDataException {
        // Applies only to items that extend another item. For each property without an id, meaning
        // one newly added on this item, it walks up the extension chain. The walk stops at the
        // nearest ancestor that defines the same key, or at the end of the chain, and superItem is
        // left at the ancestor where it stopped.
        if (pItem.getExtendedItem() != null) {
            for (Map.Entry<String, PropertyDefinition> property : pItem.getPropertyDefinitions()
                    .entrySet()) {
                // only properties without an id are new to this item
                if (property.getValue().getId() == null) {
                    Item superItem = pItem.getExtendedItem();
                    PropertyDefinition superDefinition;
                    do {
                        superDefinition = superItem.getPropertyDefinition(property.getKey());
                        if (superDefinition != null || superItem.getExtendedItemName() == null) {
                            break;
                        } else {
                            superItem = superItem.getExtendedItem();
                        }
                    } while (true);

                    // Global model: the override is refused only when the item is instantiated and
                    // the defining ancestor is assigned, sits on a page and marks the property as
                    // not manageable. Other model: the key must exist somewhere up the chain and
                    // must not be read-only on that ancestor according to the security helper.
                    // AccessDeniedException is unchecked, so it escapes even though only
                    // FoundationDataException is declared.
                    if (securityHelper.isUsingGlobalModel()) {
                        if (superDefinition != null
                                && !superDefinition.getManageable()
                                && pItem.getState().equals(State.INSTANTIATED)
                                && superItem.getState().equals(State.ASSIGNED)
                                && superItem.getPageId() != null) {
                            throw new AccessDeniedException("Overwriting of " + property.getKey()
                                    + " is not allowed");
                        }
                    } else {
                        if (superDefinition == null) {
                            throw new FoundationDataException("Not allowed to introduce new properties");
                        }
                        if (securityHelper.isPropertyReadonly(superItem, property.getKey())) {
                            throw new AccessDeniedException("Overwriting of " + property.getKey()
                                    + " is not allowed");
                        }

                    }
                }
            }
        }
    }

    private void validateTagManageability(T pItem) throws FoundationDataException {
        // Checked only for extending items that carry tags, and only under the global model. For
        // each tag type on the item, the first tag of that type on the extended item stands for
        // the whole type. If that tag is FALSE, and an instantiated item extends an assigned
        // extended item that sits on a page, any tags of that type on the item are refused.
        if (pItem.getExtendedItem() != null && pItem.getItemTags().size() > 0) {
            if (securityHelper.isUsingGlobalModel()) {
                Item extendedItem = pItem.getExtendedItem();
                Map<String, Set<ItemTag>> itemTagsPerType = pItem.getItemTagPerType();
                Map<String, Set<ItemTag>> extendedItemTagsPerType = extendedItem.getItemTagPerType();
                for (String type : itemTagsPerType.keySet()) {
                    Set<ItemTag> extendedItemTags = extendedItemTagsPerType.get(type);
                    if (extendedItemTags != null && extendedItemTags.size() > 0
                            && extendedItemTags.iterator().next().getManageable().equals(Boolean.FALSE)) {
                        if (pItem.getState().equals(State.INSTANTIATED)
                                && extendedItem.getState().equals(State.ASSIGNED)
                                && extendedItem.getPageId() != null) {
                            throw new AccessDeniedException("Adding or removing tags is not allowed");
                        }
                    }
                }
            }

        }
    }

    private void validateState(T pItem) throws FoundationStructureException {
        itemStatemachine.validateState(pItem);
    }

    /***
     * Note: This method is not exposed in the ItemHandler interface.
     */
    protected void setState(T pItem) throws FoundationStructureException {
        // Assigns a state through the handler's state machine. validateStructureForCreate calls it
        // before validateItemExtension, which reads the state it sets.
        itemStatemachine.setState(pItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addChild(final T pParent, final Item pItemToBeAdded)
            throws FoundationStructureException {

        // Null arguments fail as runtime exceptions. The subclass hook can veto the child with a
        // structural exception before the child is linked to the parent by name and stamped as
        // modified. Nothing is persisted here.
        if (pParent == null) {
            throw new FoundationRuntimeException("pParent expected not to be null");
        }
        if (pItemToBeAdded == null) {
            throw new FoundationRuntimeException("pItemToBeAdded expected not to be null");
        }

        onBeforeAddChild(pParent, pItemToBeAdded);

        pItemToBeAdded.setParentItemName(pParent.getName());
        pItemToBeAdded.setLastModifiedTimestamp(Calendar.getInstance().getTime());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final T update(final T originalItem, final T updatesItem) throws FoundationException {
        // Final for the same reason as create. Only the original item's own lock is checked at
        // this point; locked ancestors are checked later in preUpdate through
        // recursivelyCheckParentHierarchyForLocked.
        LOGGER.debug("update({},{})", originalItem.getContextItemName(), originalItem.getName());

        if (originalItem.isLocked()) {
            LOGGER.debug("The Item with name: {} and type: {} is locked and cannot be modified or deleted.", originalItem.getName(), originalItem.getType());
            throw new ItemLockedException("The item with the name " + originalItem.getName() + "  and type " + originalItem.getType() + " is locked and cannot be modified");
        }

        // do NOT allow UUID change
        if (!originalItem.getUuid().equals(updatesItem.getUuid())) {
            LOGGER.debug("An attempt at overriding the UUID field for the item {} of the type {} during update", originalItem.getName(), originalItem.getType());
            updatesItem.setUuid(originalItem.getUuid());
        }

        // The incoming item is normalised before the delta check and the merge, so name
        // comparisons use processed values.
        preprocessInputItem(updatesItem);

        // Templates are not checked for deltas.
        if (!(originalItem instanceof Template)) {
            // The item helper checks the incoming values against the original before anything is
            // merged. Templates skip this check.
            itemHelper.checkForDelta(originalItem, updatesItem);
        }
        // The original name and parent are captured before the merge overwrites them. The
        // structural checks and doUpdate compare the new values against these.
        String originalItemName =  originalItem.getName();
        String originalParentItemName = originalItem.getParentItemName();
        // Make sure its detached (e.g. for update)
        itemDao.detach(originalItem);

        // Tags are resolved in the original item's context, because the incoming item may carry no
        // context of its own.
        processItemTagsForItemCreateAndUpdate(updatesItem, originalItem.getContextItemName());
        // From here on, every step works on originalItem, which now holds the merged values.
        // updatesItem is only used again by doUpdate to detect a rename.
        itemHelper.mergeForItemUpdate(originalItem, updatesItem);
        preUpdate(originalItem);
        // Receives the pre-merge name, so renames and missing items are detected against the
        // stored name.
        validateStructureForUpdate(originalItem,originalItemName);
        validateStructureForUpdateForType(originalItem,originalParentItemName);
        validateDataForUpdate(originalItem);
        validateDataTypeSpecific(originalItem);
        validateState(originalItem);

        validatePropertySecurity(originalItem);
        validateTagManageability(originalItem);

        // Returns the instance given back by the DAO's update, which may be a different object
        // from originalItem.
        T updatedItem = doUpdate(originalItem, updatesItem, originalItemName);
        return updatedItem;
    }

    @Override
    public void hardDelete(T pItem) throws ItemNotFoundException, ItemLockedException {
        // Refused when any ancestor is locked (checked in editorial mode only) or when the item
        // itself is locked. The removal itself does not happen in this method. It records a
        // DeletedPageItem for the item's page and refreshes last-modified on the page and the
        // parent.
        LOGGER.debug("hardDelete({}({}))", pItem.getUuid(), pItem.getItemType());
        recursivelyCheckParentHierarchyForLocked(pItem);

        if (pItem.isLocked()) {
            LOGGER.debug("The Item with name: {} and type: {} is locked and cannot be modified or deleted.", pItem.getName(), pItem.getType());
            throw new ItemLockedException("The item with the name " + pItem.getName() + "  and type " + pItem.getType() + " is locked and cannot be hard-deleted");
        }

        // record the deleted item for its page
        if (pItem.getPageId() != null) {
            // The page is loaded by id, and its UUID is stored next to the item's UUID, name and
            // type in the deletion record.
            T page = (T) itemDao.getById(pItem.getPageId());
            DeletedPageItem deletedPageItem = new DeletedPageItem(pItem.getUuid(), page.getUuid(), pItem.getName(), null, pItem.getType());
            deletedPageItemDao.create(deletedPageItem);
            updateLastModified(page);
        }
        // also update parent last modified
        if (pItem.getParentItemName() != null && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            T parentItem = (T) itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());
            updateLastModified(parentItem);
        }
    }

    @Override
    public void updateLastModified(T pItem) {
        // Stamps the current user's username and the current time on the item in memory only.
        // Callers that need it stored persist it afterwards, as updatePageLastModified does.
        User user = securityHelper.getCurrentUser();
        pItem.setLastModifiedBy(user.getUsername());
        pItem.setLastModifiedTimestamp(Calendar.getInstance().getTime());
    }

    protected void preCreate(final String pContextItemName, final T pItem)
            throws ItemNotFoundException, ItemLockedException {
        LOGGER.debug("preCreate({},{})", pContextItemName, pItem.getItemType());

        if (pItem.getContextItemName() == null && StringUtils.hasText(pContextItemName)) {
            pItem.setContextItemName(pContextItemName);
        }

        // Only override the item name.
        User user = securityHelper.getCurrentUser();
        
        // A caller with the user role gets the name "_user_" plus a random UUID and a user id: the
        // username for external users, the id otherwise. An anonymous caller gets "_anonymous_"
        // plus a UUID, and the username as user id. Other roles keep the supplied name. The user
        // role is tested first.
        if (securityHelper.checkRoleInAuthorities(Role.USER)) {
            pItem.setName("_user_" + UUID.randomUUID().toString());
            if (user instanceof ExternalUser) {
                pItem.setUserId(user.getUsername());
            } else {
                pItem.setUserId(user.getId().toString());
            }
        } else if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
            pItem.setName("_anonymous_" + UUID.randomUUID().toString());
            pItem.setUserId(user.getUsername());
        }

        // Replaces whatever context the item carried. A non-blank argument is used; otherwise the
        // item gets the fixed "[BBHOST]" context.
        if (StringUtils.hasText(pContextItemName)) {
            pItem.setContextItemName(pContextItemName);
        } else {
            pItem.setContextItemName("[BBHOST]");
        }

        // Fills in missing manageability on properties and tags before validation reads them.
        setDefaultValueForManageable(pItem);
    }

    protected void postCreate(final String pContextItemName, final T pItem) {
        // A null publication status becomes NOT_PUBLISHED; an explicit status is kept. Creator and
        // timestamps come from the current user and the current time.
        User user = securityHelper.getCurrentUser();

        pItem.setCreatedBy(user.getUsername());
        pItem.setCreatedTimestamp(new Date());
        updateLastModified(pItem);
        if (pItem.getPublicationStatus() == null) {
            pItem.setPublicationStatus(PublicationStatus.NOT_PUBLISHED);
        }
    }

    protected final void validateStructureForUpdate(final T pItem, String originalItemName)
            throws ItemNotFoundException, ItemAlreadyExistsException, ItemHandlerInterruptException, FoundationStructureException {
        // Works on the merged item, whose name may already be the new one, while originalItemName
        // is the stored name.
        String contextItemName = pItem.getContextItemName();

        // Do not allow changing the name or the context for a Portal Item to a
        // name that already exists:
        if (pItem instanceof Portal && itemDao.exists(originalItemName, pItem.getName())) {
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_ALREADY_EXISTS, new Object[] { pItem.getName(), pItem.getContextItemName() });
            throw new ItemAlreadyExistsException("An Item with the given name: " + pItem.getName() + " already exists in context: "
                    + pItem.getContextItemName());
        }

        // An Item with the given itemName does not exist at the given
        // contextItemName (e.g. the context name is changed for the Item).
        if (!itemDao.exists(contextItemName, originalItemName)) {
            // Strange case and should not be able to happen unless its
            // attempted to update a non existing item.
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_NOT_FOUND, new Object[] { contextItemName, originalItemName });
            throw new ItemNotFoundException("An Item with the given name: " + originalItemName + " does not exist for context:"
                    + contextItemName);
        }
        // Do not change to an itemName which already exists in the given
        // contextItemName.
        String updatedItemName = pItem.getName();
        // Runs only on an actual rename. For example, renaming "a" to "b" in context X fails when
        // "b" already exists in X.
        if (!originalItemName.equals(updatedItemName) && itemDao.exists(contextItemName, updatedItemName)) {
            throw new ItemAlreadyExistsException("The item: " + updatedItemName + " already exists in context: " + contextItemName);
        }
        // The extended item is captured before validateStructure re-fetches it. The type and
        // manageability check for the extension runs only when the extension has changed.
        Item originalExtendedItem = pItem.getExtendedItem();
        validateStructure(pItem);
        if (pItem.getExtendedItem() != null && !pItem.getExtendedItem().equals(originalExtendedItem)) {
            validateItemExtension(pItem);
        }
    }

    /**
     * Validates the structure of a new item: the item must not exist yet, a
     * UUID is assigned when missing or invalid, the extended item and parent
     * item are resolved, the state is set and the extension and locked
     * parents are checked.
     */
    protected final void validateStructureForCreate(final T pItem)
            throws ItemAlreadyExistsException, ItemHandlerInterruptException, ItemNotFoundException, FoundationStructureException,
            ItemLockedException {

        // If this is a completely NEW Item...
        if (!(pItem.getContextItemName().equals(pItem.getName()))
                && !itemDao.exists(pItem.getContextItemName(), pItem.getName())) {
            
            // Reached only for new items: the name must differ from the context name and must not
            // exist in that context. A null, blank or content-invalid UUID is replaced with a
            // generated one; a valid supplied UUID is kept.
            if(pItem.getUuid() == null 
                    || !StringUtils.hasText(pItem.getUuid()) 
                    || !ItemUtils.isStringContentValid(pItem.getUuid()))
            {
                LOGGER.debug("No UUID or incorrect UUID set on the item {} during its creation", pItem.getName());
                pItem.setUuid(uuidGenerationService.getRandomUUID());
            }
            
            // ..validate the structure.
            validateStructure(pItem);

            // The state is set before the extension check because validateItemExtension reads it.
            // The lock walk comes last and reuses the parent that validateStructure has resolved.
            setState(pItem);
            validateItemExtension(pItem);
            recursivelyCheckParentHierarchyForLocked(pItem);

        } else {
            // Also reached when the item's name equals its context name, not only when the item
            // already exists.
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_ALREADY_EXISTS, new Object[] { pItem.getName(), pItem.getContextItemName() });
            throw new ItemAlreadyExistsException("An Item with the given name: " + pItem.getName() + " already exists in context: "
                    + pItem.getContextItemName());
        }
    }

    /**
     * Validate the structure for the fields: extendedItem and parentItem
     * throughout the Item
     * 
     * @param pItem
     * @throws ItemHandlerInterruptException
     * @throws ItemNotFoundException
     * @throws FoundationStructureException
     */
    private void validateStructure(final T pItem)
            throws ItemHandlerInterruptException, ItemNotFoundException, FoundationStructureException {
        LOGGER.debug("validateStructure({},{})", pItem.getContextItemName(), pItem.getName());
        String extendedItemName = pItem.getExtendedItemName();
        Item extendedItem = pItem.getExtendedItem();
        
        // When only the extended item object is supplied, its name is copied onto the item so that
        // the re-fetch below can find it. A name given in the request is left unchanged.
        if (extendedItemName == null) {
            if (extendedItem != null) {
                if (extendedItem.getState() == State.DEPLOYED) {
                    // i.e. leave the extended item
                    pItem.setExtendedItemName(extendedItem.getName());
                } else {
                    pItem.setExtendedItemName(extendedItem.getName());
                }
            }
        } else {
            // the extendedItemName is set in the incoming request
            if (extendedItem != null && extendedItem.getState() == State.DEPLOYED) {
                if (extendedItem.getName().equals(extendedItemName)) {
                    // do nothing, just leave it as is.
                    pItem.setExtendedItemName(extendedItem.getName());
                }
            } 
        }
        
        // The extended item is always re-fetched by name rather than taken from the supplied
        // object. A blank name clears it.
        if(StringUtils.hasText(pItem.getExtendedItemName())) {
            Item newExtendedItem = getExtendedItem(pItem);
            pItem.setExtendedItem(newExtendedItem);
        } else {
           pItem.setExtendedItem(null);
        }
        
        String parentItemName = pItem.getParentItemName();
        if (StringUtils.hasText(parentItemName)) {
            BaseContainer parentItem;
            String contextItemName = pItem.getContextItemName();
            try {
                LOGGER.debug("validateStructure get parent item ({},{})", contextItemName, parentItemName);
                // Pages, and links whose parent is the context item itself, resolve the parent by
                // name through the portal DAO. All other items resolve it in their own context
                // through the item DAO. A missing parent is rethrown with a message that names the
                // parent, the item and the context.
                if (pItem instanceof Page || (pItem instanceof Link && contextItemName.equals(parentItemName))) {
                    parentItem = (BaseContainer) portalDao.getByName(parentItemName);
                } else {
                    parentItem = (BaseContainer) itemDao.getByContextItemNameItemName(contextItemName,
                            parentItemName);
                }
            } catch (ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.HANDLER_PARENT_NOT_FOUND, new Object[] { parentItemName,
                        pItem.getName(), contextItemName });
                throw new ItemNotFoundException("The parent " + parentItemName
                        + " specified in item " + pItem.getName() + " in context " + contextItemName
                        + ", cannot be found");
            }
            pItem.setParentItem(parentItem);

        }
        /*
         * if it is a user page,
         * - set item's pageId to the extended item's pageId
         * otherwise, for non-page items,
         * - set item's pageId to the parent's pageId
         */
        if (ItemStateHelper.isUserItem(pItem)) {
            if (pItem instanceof Page) {
                if (pItem.getExtendedItem() != null) {
                    pItem.setPageId(pItem.getExtendedItem().getPageId());
                }
            } else {
                // A user item that is not a page checks both its extended item and itself against
                // the parent's page before taking the parent's page id. Example: parent on page 10
                // and item on page 12 throws; an item with no page id passes and gets 10.
                Item parentItemOfItem = pItem.getParentItem();
                // only user items can have null parents.
                if (parentItemOfItem != null) {
                    if (pItem.getExtendedItem() != null) {
                        validatePage(parentItemOfItem, pItem.getExtendedItem());
                    }
                    validatePage(parentItemOfItem, pItem);
                    pItem.setPageId(parentItemOfItem.getPageId());
                }
            }
        } else if (!(pItem instanceof Page)) {
            // Non-user items that are not pages get the same page check and inherit the parent's
            // page id. Pages keep their own id.
            Item parentItemOfItem = pItem.getParentItem();
            // only user items can have null parents.
            if (parentItemOfItem != null) {
                validatePage(parentItemOfItem, pItem);
                pItem.setPageId(parentItemOfItem.getPageId());
            }
        }
    }

    private Item getExtendedItem(T item)
            throws ItemNotFoundException {
        // ItemExtension derives the context and name to look up from the item. A miss is rethrown
        // with that context, that name and the item's type.
        ItemExtension itemExtension = new ItemExtension(item);
        Item extendedItem;
        try {
            LOGGER.debug("validateStructure get extended item ({},{})",
                    itemExtension.getContextName(), itemExtension.getItemName());
            extendedItem = itemDao.getByContextItemNameItemName(itemExtension
                    .getContextName(), itemExtension.getItemName());

        } catch (ItemNotFoundException e) {
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_NOT_FOUND_OF_TYPE, new Object[] {
                    itemExtension.getItemName(), item.getType() });
            throw new ItemNotFoundException(
                    "The extension item for the item with the given name and type does not exist: "
                            + itemExtension.getContextName() + ", " + itemExtension.getItemName()
                            + " , " + item.getType());
        }
        return extendedItem;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void validateAndSetTemplate(Item pItem) throws FoundationStructureException {
        // If the item is instance of Template it should not have a default template.
        if (pItem instanceof Template) {
            return;
        }
            // Only the "TemplateName" entry in the property-definition map is consulted. A
            // non-blank value must name an existing template of the item's type, or a structural
            // exception is thrown.
            PropertyDefinition templatePropertyDefinition = (PropertyDefinition) pItem
                    .getPropertyDefinitions().get("TemplateName");
            if (templatePropertyDefinition != null
                    && templatePropertyDefinition.getValue().getValue() != null
                    && StringUtils.hasText(templatePropertyDefinition.getValue().getValue().toString())) {
                String templateName = templatePropertyDefinition.getValue().getValue().toString();
                if (!templateDao.exists(pItem.getItemType(), templateName)) {
                    LOGGER.warn(LogEvents.WARN.HANDLER_TEMPLATE_NOT_FOUND, new Object[] {
                            templateName, pItem.getName(), pItem.getType() });
                    throw new FoundationStructureException("Template " + templateName
                            + " not found");
                }
            } else {
                // no template property found, either due to creation or template name deletion in
                // update case.
                if (pItem.getProperty("TemplateName") == null) {
                    templatePropertyDefinition = new PropertyDefinition("TemplateName",
                            new StringPropertyValue());
                }
            }
            // Outcomes: a named template gives that template. A blank or missing definition with
            // no property gives the type's default. A missing definition while getProperty still
            // returns a value clears the template to null.
            if (templatePropertyDefinition != null) {
                pItem.setTemplate(getTemplate(pItem.getItemType(), templatePropertyDefinition));
            } else {
                pItem.setTemplate(null);
            }
    }

    /**
     * Performs validation related to the specific type being handled. This
     * method should NOT take the availability of the extended item into account
     * since during the deployment case the extended item may not yet have been
     * deployed as yet.
     * 
     * @param pItem
     * @throws FoundationStructureException
     */
    protected abstract void validateStructureForType(final T pItem)
            throws FoundationStructureException;

    /**
     * Performs validation related to the specific type being handled during
     * update case.
     * 
     * @param pItem
     * @param originalParentItemName 
     * @throws ItemNotFoundException 
     * @throws FoundationStructureException
     *             thrown when the validation fails
     */
    protected void validateStructureForUpdateForType(final T pItem, String originalParentItemName)
            throws FoundationStructureException, ItemNotFoundException {
        // By default this reruns the create-time type check and ignores the original parent name.
        // Subclasses that need the old parent can override it.
        validateStructureForType(pItem);
    }

    /**
     * Checks if the item is valid based on the rules for the type that is being
     * handled.
     * 
     * @param pItem
     * @throws ItemNotFoundException
     * @throws FoundationDataException
     */
    protected final void validateDataForUpdate(final T pItem) throws FoundationDataException,
            ItemNotFoundException {
        validateData(pItem);
    }

    /**
     * Checks if the item is valid based on the rules for the type that is being
     * handled.
     * 
     * @param pItem
     * @throws FoundationDataException
     */
    protected final void validateData(final T pItem) throws FoundationDataException {
        // Checks run in this order: name, parent name, extended name, properties, tags; the first
        // failure stops the rest. The property step also clears each definition's readonly flag,
        // so this check changes the item.
        validateItemName(pItem);
        validateParentItemName(pItem);
        validateExtendedItemName(pItem);
        validateProperties(pItem);
        validateTags(pItem);
    }

    private void validateTags(final T pItem) throws FoundationDataException {
        // Each tag's linked Tag goes to the item helper. The link is set by
        // processItemTagsForItemCreateAndUpdate and stays unset for tags that were not found.
        if (pItem.getItemTags() != null) {
            for (ItemTag tag : pItem.getItemTags()) {
                Tag internelTag = tag.getTag();
                itemHelper.validateTagData(internelTag);
            }
        }
    }


    private void validateItemName(final T pItem) throws FoundationDataException {
        // A blank name raises an unchecked runtime exception, unlike the other name failures,
        // which raise the checked FoundationDataException. ItemUtils decides validity, with
        // "[BBHOST]" passed as its second argument.
        if (!StringUtils.hasText(pItem.getName())) {
            LOGGER.debug("The item has no name set. uuid={}",pItem.getUuid());
            throw new FoundationRuntimeException("The item has no name set!. uuid=" + pItem.getUuid());
        } else if ( !ItemUtils.isNameStringValid(pItem.getName(), "[BBHOST]")) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Item name may not contain the following characters: {} "
                                + "and may not be more than {} characters in length for the item {}",
                        "\\<>#/?;&%=", 150,
                        pItem.getName());
            }
            throw new FoundationDataException("The name of the item: "
                    + PARTIAL_VALIDATION_ERROR_MESSAGE + pItem.getName());
        }
    }

    private void validateParentItemName(T pItem) throws FoundationDataException {

        // The parent name is optional: a blank value passes, and only a non-blank invalid value
        // fails.
        if ( StringUtils.hasText(pItem.getParentItemName()) &&
                !ItemUtils.isNameStringValid(pItem.getParentItemName(), "[BBHOST]")) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid parent item name! Parent item name may not contain the "
                        + "following characters: {} and may not be more than {} "
                        + "characters in length for the item {}", "\\<>#/?;&%=",
                        150, pItem.getName());
            }
            throw new FoundationDataException("The parent item name " + PARTIAL_VALIDATION_ERROR_MESSAGE
                    + pItem.getName());
        }
    }

    private void validateExtendedItemName(T pItem) throws FoundationDataException {

        // Same rule as for the parent name: only a non-blank extended item name is checked.
        if ( StringUtils.hasText(pItem.getExtendedItemName()) &&
                !ItemUtils.isNameStringValid(pItem.getExtendedItemName(), "[BBHOST]")) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid extended item name! Extended item name may not contain "
                        + "the following characters: {} and may not be more than {} "
                        + "characters in length for the item {}", "\\<>#/?;&%=",
                        150, pItem.getName());
            }

            throw new FoundationDataException("The extended item name "+ PARTIAL_VALIDATION_ERROR_MESSAGE
                    + pItem.getName());
        }
    }

    private void validateProperties(T pItem) throws FoundationDataException {
        // A null or empty property map skips every property check.
        if ((pItem.getPropertyDefinitions() != null) && (pItem.getPropertyDefinitions().size() > 0) ) {
            for (Map.Entry<String, PropertyDefinition> entry : pItem.getPropertyDefinitions().entrySet()) {
                PropertyDefinition definition = entry.getValue();
                validateTitle(definition);
                validateOrder(pItem.getName(), definition);
                // The readonly flag is cleared on every definition, so any readonly value sent
                // with the item is discarded before it is stored.
                definition.setReadonly(null);

                BasePropertyValue propertyValue = definition.getValue();
                // Only string values that are not null get the length and url2state checks; other
                // value types pass untouched.
                if (propertyValue instanceof StringPropertyValue) {
                    if (propertyValue.getValue() != null) {
                        String key = entry.getKey();
                        validatePropertyLength(pItem, key, (StringPropertyValue) propertyValue);
                        validateUrlToStateProperty(pItem, key, (StringPropertyValue) propertyValue);
                    }
                }
            }
        }
    }

    private void validateUrlToStateProperty(T pItem, String key, StringPropertyValue propertyValue)
            throws FoundationDataException {
        // The blacklist pattern is applied only to values that Url2StateUtil recognises as
        // url2state entries.
        if(Url2StateUtil.isUrl2StateProperty((String) propertyValue.getValue())) {
            String url2StateEntry = (String)propertyValue.getValue();
            // Url2state must not contain blacklisted chars
            if (Url2StateUtil.URL2STATE_BLACKLIST.matcher(url2StateEntry).find()) {
                LOGGER.debug("The url2state property value {} must not contain \"*,@ ,#\" chars, for the item {}", new Object[] { key, pItem.getName() });
                throw new FoundationDataException("The url2state property value must not contain \"*,@ ,#\" chars for the item: "
                        + pItem.getName() + " of type: " + pItem.getType());
            }
        }
    }

    private void validatePropertyLength(T pItem, String key, StringPropertyValue propertyValue)
            throws FoundationDataException {
        // Type of Property & Length
        if ( (((String)propertyValue.getValue()).length() >=
                2000)) {
            LOGGER.debug(
                    "The stringPropertyValue {} must be less than {} chars in length for item {}",
                    key, 2000, pItem.getName());
            throw new FoundationDataException("The stringPropertyValue " + key
                    + " the item must be less than "
                    + 2000
                    + " chars of length for the item " + pItem.getName() + " of type: "
                    + pItem.getType());
        }
    }

    private void validateOrder(String itemName, PropertyDefinition definition) throws FoundationDataException {
        // A property named "order" must have the value type "double", compared case-insensitively.
        // "Double" passes, "int" fails and is logged at error level.
        if ("order".equals(definition.getName())) {
            String type = definition.getValue().getType();
            if(!"double".equalsIgnoreCase(type)) {
                LOGGER.error(LogEvents.ERROR.ORDER_MUST_BE_DOUBLE, new Object[] {itemName, type});
                throw new FoundationDataException("Order property for " + itemName
                        + " must be of type double, was: " + type);
            }
        }
    }

    private void validateTitle(PropertyDefinition definition) throws FoundationDataException {
        // The title's internal value is checked by ItemUtils; the log and the message both state
        // 255 as the maximum.
        if("title".equals(definition.getName())) {
            String titleValue = (String) definition.getValue().getInternalValue();
            if(!ItemUtils.isTitleNameValid(titleValue)) {
                LOGGER.debug("User attempted to create title with {} characters. Maximum allowed {}", titleValue.length(), 255);
                throw new FoundationDataException("Title must be less than 255 characters in length");
            }
        }
    }

    protected final void recursivelyCheckParentHierarchyForLocked(final Item pItem)
            throws ItemNotFoundException, ItemLockedException {
        
        // Enforced only in editorial mode; otherwise it returns without any lookup.
        if(applicationConfiguration.isEditorial() == false) {
            return;
        }
        
        // Take into account that the pItem may be detached (uninitialized)
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("recursivelyCheckParentHierarchyForLocked({})", pItem.toShortString());
        }
        // The recursion stops at an item with no parent, or whose parent is the context item. Each
        // step uses a parent already set on the item, or loads it and caches it there. The first
        // locked ancestor throws, and the starting item's own lock is not checked. Example chain:
        // widget, container, page whose parent is the context; the walk checks the container and
        // the page, then stops.
        if (StringUtils.hasText(pItem.getParentItemName())
                && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            Item parentItem;
            /*
             * Use the parent item when it is already set, so a re-fetch is not necessary.
             */
            if (pItem.getParentItem() != null) {
                parentItem = pItem.getParentItem();
            } else {
                parentItem = itemDao.getByContextItemNameItemName(pItem
                        .getContextItemName(), pItem.getParentItemName());
                pItem.setParentItem((BaseContainer) parentItem);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("checking parent({}')", parentItem.toShortString());
            }
            if (parentItem.isLocked()) {
                LOGGER.debug("The Item with name: {} and type: {} is locked and therefore any of its descendants cannot be modified", parentItem.getName(), parentItem.getType());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Locked item is [{}]", parentItem.toString());
                }
                throw new ItemLockedException(String.format("The Item with name: %s and type: %s is locked and therefore any of its descendants cannot be modified", parentItem.getName(), parentItem.getType()));
            }
            recursivelyCheckParentHierarchyForLocked(parentItem);
        }
    }
    

    private void processItemTagsForItemCreateAndUpdate(T pItem,
            String pContextItemName) { 
        // The item first normalises its tags for the given context. Each tag is then matched to a
        // stored Tag by context, name and type. An unknown tag is only logged and stays unlinked,
        // so this step never fails.
        pItem.processTagsForCreateAndUpdate(pContextItemName);
        
        for (ItemTag itemTag : pItem.getItemTags()) {
            Tag tag = tagDao.getByName(itemTag.getContextItemName(), itemTag
                    .getName(), itemTag.getType());
            if (tag == null) {
                LOGGER.debug("Tag not found with contextItemName: {} and name: {} "
                        + "and type: {}", itemTag.getContextItemName(), itemTag.getName(), itemTag.getType());
            } else {
                itemTag.setTag(tag);
            }
        }
    }

    /**
     * The subclasses have the chance to validate more information (relevant to
     * the type) of the given Item. This method will be called after everything
     * is validated (generic and type specific) so the DataExtension will be
     * initialised at this stage.
     * 
     * @param pItem
     * @throws FoundationDataException
     */
    protected abstract void validateDataTypeSpecific(final Item pItem)
            throws FoundationDataException;

    protected void doCreate(final T pItem) throws ItemAlreadyExistsException,
            ItemHandlerInterruptException, ItemNotFoundException {
        // The base hook only refreshes the page's last-modified; the item itself is not persisted
        // here.
        updatePageLastModified(pItem);
    }

    protected abstract void addDefaults(final T pItem);

    protected void preUpdate(final T pItem) throws ItemNotFoundException, ItemLockedException {
        // url2state values are folded into their base properties before validation sees them.
        // Ancestors are checked for locks, the security profile is cleared, last-modified is
        // stamped, and manageability defaults are filled in.
        LOGGER.debug("preUpdate({})", pItem.getItemType());
        filterOutUrl2StateProperties(pItem);
        recursivelyCheckParentHierarchyForLocked(pItem);
        pItem.setSecurityProfile(null);
        updateLastModified(pItem);

        setDefaultValueForManageable(pItem);
    }

    protected T doUpdate(final T originalItem, final T updatesItem, String originalItemName)
            throws ItemAlreadyExistsException, ItemNotFoundException, ItemLockedException {
        // After saving, a rename clears the natural-id cache and updates the child item
        // references, passing the old name. The page timestamp is then refreshed from the saved
        // instance.
        T updatedItem = itemDao.update(originalItem);
        if (StringUtils.hasText(updatesItem.getName()) && !updatesItem.getName().equals(originalItemName)) {
            itemDao.clearNaturalIdCache();
            itemDao.updateChildItemReferences(originalItem, originalItemName);
        }
        updatePageLastModified(updatedItem);

        return updatedItem;
    }

    protected abstract void onBeforeAddChild(final T pParent, final Item pItemToBeAdded)
            throws FoundationStructureException;

    protected Template getTemplate(ItemType itemType, PropertyDefinition templateNameProperty) throws FoundationStructureException {
        // A null item type is a runtime exception, because the default template cannot be chosen
        // without it.
        if (itemType == null) {
            throw new FoundationRuntimeException("itemType is null!");
        }
        String templateName;
        // A name with at least one non-whitespace character is used as given, without trimming.
        // Otherwise each type has its own default; for example, a WIDGET with no name gets
        // "widget-default". Types other than these five raise a structural exception.
        if (templateNameProperty != null && templateNameProperty.getValue() != null 
                && templateNameProperty.getValue().getValue() != null 
                && ((String)templateNameProperty.getValue().getValue()).trim().length() >= 1)  {
            templateName = (String) templateNameProperty.getValue().getValue();
            LOGGER.debug("A Template name is found: {}", templateName);
        } else {
            switch (itemType) {
                case PORTAL:
                    templateName = "portal-default";
                    break;
                case PAGE:
                    templateName = "page-default";
                    break;
                case CONTAINER:
                    templateName = "container-default";
                    break;
                case WIDGET:
                    templateName = "widget-default";
                    break;
                case LINK:
                    templateName = "link-default";
                    break;
                default:
                    throw new FoundationStructureException("Unsupported itemType");
            }
            LOGGER.debug(
                    "Template name set to default [{}] while no templateName "
                            + "property is found for item.", templateName);
        }
        Template result = templateDao.get(itemType, templateName);
        // Both a named template and a default template must exist for the type; a miss is logged
        // at error level and thrown.
        if (result == null) {
            LOGGER.error(LogEvents.ERROR.HANDLER_TEMPLATE_NOT_FOUND, new Object[] { templateName,
                    itemType.name() });
            throw new FoundationStructureException("No Template found for contextName: [BBHOST], type: "
                    + itemType.name() + " and templateName: " + templateName);
        }
        return result;
    }

    private void validatePage(Item parentItem, Item item) throws FoundationStructureException {
        // Compares only when both page ids are set; a null on either side passes.
        if (parentItem.getPageId() != null && item.getPageId() != null) {
            if (!item.getPageId().equals(parentItem.getPageId())) {
                throw new FoundationStructureException(
                        "Cannot move an item to a different page (or from master page to the regular page)");
            }
        }
    }

    private void preprocessInputItem(final Item pItem) {
        // Each of the four name fields goes through ItemUtils.preProcessString. Each tag gets a
        // blacklist flag of false when it has none, and its whitespace is stripped.
        pItem.setName(ItemUtils.preProcessString(pItem.getName()));
        pItem.setParentItemName(ItemUtils.preProcessString(pItem.getParentItemName()));
        pItem.setContextItemName(ItemUtils.preProcessString(pItem.getContextItemName()));
        pItem.setExtendedItemName(ItemUtils.preProcessString(pItem.getExtendedItemName()));

        //pre-process for tags
        for (ItemTag tag : pItem.getItemTags()) {
            if (tag.isBlacklist() == null) {
                tag.setBlacklist(false);
            }
            tag.stripWhitespaces();
        }
    }

    private void validateItemExtension(final Item pItem) throws FoundationStructureException {
        // Types are compared case-insensitively, so "widget" extending "WIDGET" passes. An
        // instantiated item may not extend an item whose manageable flag is explicitly FALSE when
        // that item is assigned and on a page; a null flag allows it.
        if (pItem.getExtendedItem() != null) {
            Item pExtendedItem = pItem.getExtendedItem();

            /*
             * item and its extended item have the same type
             */
            if (!(pExtendedItem.getType().equalsIgnoreCase(pItem.getType()))) {
                throw new FoundationStructureException("Wrong item type used for extension. Expected : "
                        + pExtendedItem.getType() + " but found " + pItem.getType());

            }
            if (Boolean.FALSE.equals(pExtendedItem.getManageable())) {
                if (pItem.getState().equals(State.INSTANTIATED)
                        && pExtendedItem.getState().equals(State.ASSIGNED)
                        && pExtendedItem.getPageId() != null) {
                    throw new FoundationStructureException("Extending item "
                            + pExtendedItem.getContextItemName() + " " + pExtendedItem.getName()
                            + " is not allowed");
                }
            }

        }
    }

    protected final void validateParentItemNameChange(final T pItem, String originalParentItemName)
            throws FoundationStructureException, ItemNotFoundException {
        // Returns at once when the parent name has not changed. A blank new parent name always
        // goes through the check.
        if (StringUtils.hasText(pItem.getParentItemName()) && pItem.getParentItemName().equals(originalParentItemName)) {
            return;
        }
        // on an extended page, an item may not be moved into or out of a
        // manageable area.
        Item parentItem = pItem.getParentItem();
        while (true) {
            if (parentItem instanceof Page) {
                Page page = (Page) parentItem;
                if (page.getExtendedItem() != null) {
                    boolean isInsideManageableArea = false;
                    parentItem = pItem.getParentItem();
                    // New location: walks the in-memory parents up to the first container that is
                    // a manageable area, or to the page.
                    while (parentItem != null) {
                        if (parentItem instanceof Container) {
                            Container container = (Container) parentItem;
                            if (container.isManageableArea()) {
                                isInsideManageableArea = true;
                                break;
                            }
                        }
                        if (parentItem instanceof Page) {
                            break;
                        }
                        parentItem = parentItem.getParentItem();
                    }
                    boolean wasInsideManageableArea = false;
                    String parentItemName = originalParentItemName;
                    // Old location: loads each ancestor by name in the item's context, starting
                    // from the original parent, with the same stop rules as the walk over the new
                    // location.
                    while (true) {
                        parentItem = itemDao.getByContextItemNameItemName(pItem
                                .getContextItemName(), parentItemName);
                        if (parentItem instanceof Container) {
                            Container container = (Container) parentItem;
                            if (container.isManageableArea()) {
                                wasInsideManageableArea = true;
                                break;
                            }
                        }
                        if (parentItem instanceof Page) {
                            break;
                        }
                        parentItemName = parentItem.getParentItemName();
                    }
                    // Crossing into or out of a manageable area fails either way. Example: moving
                    // from a manageable container to a plain container on the page throws
                    // "outside". A move that stays on the same side returns.
                    if (isInsideManageableArea != wasInsideManageableArea) {
                        if (isInsideManageableArea) {
                            throw new FoundationStructureException("Cannot move "
                                    + pItem.getContextItemName() + " - " + pItem.getName()
                                    + " inside a manageable: ");
                        }
                        throw new FoundationStructureException("Cannot move "
                                + pItem.getContextItemName() + " - " + pItem.getName()
                                + " outside a manageable: ");
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if (parentItem.getParentItem() == null) {
                    parentItem = itemDao.getByContextItemNameItemName(parentItem
                            .getContextItemName(), parentItem.getParentItemName());
                } else {
                    parentItem = parentItem.getParentItem();
                }
            }
        }
    }

    private void updatePageLastModified(Item pItem) throws ItemNotFoundException {
        // Applies only under the global model and only to items on a page. The page is stamped and
        // persisted at once.
        if (securityHelper.isUsingGlobalModel()) {
            if (pItem.getPageId() != null) {
                T page = itemDao.getById(pItem.getPageId());
                updateLastModified(page);
                itemDao.update(page);
            }
        }
    }

    @Override
    public void setDefaultValueForManageable(Item item) {
        for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
            if (property.getManageable() == null) {
                property.setManageable(Boolean.TRUE);
            }
        }

        // One flag is kept per tag type: the type gets FALSE if any of its tags is FALSE,
        // otherwise TRUE, with null counting as TRUE. Example: tags of one type with null, FALSE,
        // TRUE give TRUE, then FALSE, which sticks, so the result is FALSE.
        Map<String, Boolean> itemTagManageablePerType = new HashMap<String, Boolean>();
        for (ItemTag itemTag : item.getItemTags()) {
            if (Boolean.FALSE.equals(itemTagManageablePerType.get(itemTag.getType()))) {
                continue;
            }
            if (itemTag.getManageable() != null) {
                itemTagManageablePerType.put(itemTag.getType(), itemTag.getManageable());
            } else {
                itemTagManageablePerType.put(itemTag.getType(), Boolean.TRUE);
            }
        }
        // The second pass writes each type's flag back onto every tag of that type, so all tags of
        // a type end up with the same value.
        for (ItemTag itemTag : item.getItemTags()) {
            itemTag.setManageable(itemTagManageablePerType.get(itemTag.getType()));
        }
    }
    
    private void filterOutUrl2StateProperties(Item pItem) {
        // Suffixed keys are collected into a separate map first, so the property map is not
        // changed while it is being iterated. The suffix is removed with replace, which removes
        // every occurrence in the key.
        Map<String, PropertyDefinition> changedPropertyDefinitionMap;
        changedPropertyDefinitionMap = new HashMap<String, PropertyDefinition>();
        for (Map.Entry<String, PropertyDefinition> entry : pItem.getPropertyDefinitions().entrySet()){
            if(entry.getKey().endsWith(URL2STATE)){
                changedPropertyDefinitionMap.put(entry.getKey().replace(URL2STATE, ""), entry.getValue());
            }
        }
        for(Map.Entry<String, PropertyDefinition> entry : changedPropertyDefinitionMap.entrySet()){
            
            // If the base property exists, only its value is replaced. Otherwise the whole
            // suffixed definition is stored under the base key. The suffixed entry is then
            // removed.
            if(pItem.getPropertyDefinitions().get(entry.getKey()) != null){
                pItem.getPropertyDefinitions().get(entry.getKey()).setValue(entry.getValue().getValue());
            } else {
                pItem.getPropertyDefinitions().put(entry.getKey(), entry.getValue());
            }
            pItem.getPropertyDefinitions().remove(entry.getKey() + URL2STATE);
        }

    }

    @Override
    public void validateOrderProperty(T pItem) {

    }
}
