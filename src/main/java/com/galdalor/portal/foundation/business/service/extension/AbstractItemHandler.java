package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.security.ExternalUser;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.StringUtils;

/**
 * Common base class for ItemHandler implementations. In here all the shared functionality is implemented, such as validation logic, state and metadata fields
 * validation (whenever not overwritten), and other necessary steps before of after performing data manipulation, all of this in order to already initialize and configure
 * the Item before working with it.
 *
 * @param <T>
 *            specific {@link Item} type
 *
 */
public abstract class AbstractItemHandler<T extends Item> implements ItemHandler<T>, ApplicationContextAware {

    /**
     * Logger
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractItemHandler.class);

    /**
     * Handles the state validation of the items for every crud operation
     */
    private final ItemStatemachine itemStatemachine;
    /**
     * Portal data access object
     */
    protected final PortalDao      portalDao;
    /**
     * Item data access object
     */
    protected final ItemDao<T>     itemDao;
    /**
     * Tag data access object
     */
    private final TagDao           tagDao;
    /**
     * Template data access object
     */
    private final TemplateDao      templateDao;
    /**
     * Item helper service
     */
    protected final ItemHelper itemHelper;

    /**
     * Service providing security related information
     */
    final SecurityHelper securityHelper;
    /**
     * UUID generation service
     */
    protected final UUIDGenerationService                uuidGenerationService;

    protected ApplicationContext          applicationContext;

    /**
     * Suffix added by client to a property key so that value is treated as URL2State.
     */
    private static final String URL2STATE = "_url2state";

    private         DeletedPageItemDao deletedPageItemDao;

    private final ApplicationConfiguration applicationConfiguration;

    /**
     * Name validation error message
     */
    private static final String PARTIAL_VALIDATION_ERROR_MESSAGE = "may not contain the following characters: \\<>#/?;&%= and may not be more than 150 characters in length for the item ";

    /**
     * Constructor
     *
     * @param pPortalDao
     *            portal data access object
     * @param pItemDao
     *            item data access object
     * @param pTemplateDao
     *            template data access object
     * @param pItemHelper
     *            item helper service
     * @param pSecurityHelper
     *            security helper service
     * @param pTagDao
     *            tag data access object
     * @param pUuidGenerationService
     *            uuid generation service
     * @param pDeletedPageItemDao
     *            deleted page item dao
     */
    protected AbstractItemHandler(final PortalDao pPortalDao, final ItemDao pItemDao, final TemplateDao pTemplateDao, final ItemHelper pItemHelper, final SecurityHelper pSecurityHelper,
            final TagDao pTagDao, final UUIDGenerationService pUuidGenerationService, final DeletedPageItemDao pDeletedPageItemDao,
            final ApplicationConfiguration pApplicationConfiguration) {
        portalDao = pPortalDao;
        itemDao = pItemDao;
        templateDao = pTemplateDao;
        itemHelper = pItemHelper;
        securityHelper = pSecurityHelper;
        tagDao = pTagDao;
        uuidGenerationService = pUuidGenerationService;
        itemStatemachine = new ItemStatemachine();
        deletedPageItemDao = pDeletedPageItemDao;
        applicationConfiguration = pApplicationConfiguration;
    }

    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        applicationContext = pApplicationContext;
    }

    @Override
    public final void create(final String pContextItemName, final T pItem) throws FoundationException {
        if (pItem == null) {
            throw new FoundationRuntimeException("Item to create should not be null!");
        }

        // Names are normalised before anything else, so that preCreate, the existence checks and
        // the name validation all work on the trimmed values.
        preprocessInputItem(pItem);

        LOGGER.debug("create({},{})", pContextItemName, pItem.getName());

        // Do the preCreate
        preCreate(pContextItemName, pItem);

        // Structure validation
        validateStructureForCreate(pItem);
        // Generic structure checks run first. They resolve the UUID, the extended item and the
        // parent before the type-specific checks see the item.
        validateStructureForType(pItem);

        // extract item tags from properties, if there are any
        processItemTagsForItemCreateAndUpdate(pItem, pItem.getContextItemName());

        // And validate the item's data
        validateData(pItem);
        validateDataTypeSpecific(pItem);

        // do the addDefaults
        if (pItem.getExtendedItemName() == null || pItem.getExtendedItemName().length() == 0) {
            addDefaults(pItem);
        }

        // State is checked after setState in validateStructureForCreate has assigned it, and after
        // the data has been validated.
        validateState(pItem);

        // These checks need the extended item resolved and the state set. Both happen during the
        // structure validation above.
        validatePropertySecurity(pItem);
        validateTagManageability(pItem);

        // User items skip this step and keep whatever manageable value they carry.
        if (!ItemStateHelper.isUserItem(pItem)) {
            setManageabilityOnItem(pItem);
        }

        // Do the actual create
        doCreate(pItem);

        // postCreate runs after doCreate, so creation metadata and the default publication status
        // are applied after the type-specific create.
        postCreate(pContextItemName, pItem);
    }

    private void setManageabilityOnItem(T pItem) throws ItemNotFoundException{
        // This only applies when the page is known and manageable has not been set explicitly. An
        // existing value is never overwritten.
        if (pItem.getPageId() != null && pItem.getManageable() == null) {
            Page page = (Page) itemDao.getById(pItem.getPageId());
            // The flag is only derived for items on master pages. On other pages it stays null.
            if (page.isMasterPage()) {
                boolean  insideManageableArea = false;
                // check for manageable area
                if (pItem instanceof Container) {
                    Container container = (Container) pItem;
                    // A container that is itself a manageable area returns early and leaves its
                    // own manageable flag null.
                    if (container.isManageableArea()) {
                        return;
                    }
                }
                Item parentItem = null;
                String contextItemName = pItem.getContextItemName();
                String parentItemName = pItem.getParentItemName();

                // The walk climbs ancestors by name until a Page is reached. It stops early at the
                // first container that is a manageable area. If there is none, the item is marked
                // non-manageable.
                while (!(parentItem instanceof Page)) {
                    parentItem = itemDao.getByContextItemNameItemName(contextItemName, parentItemName);
                    if (parentItem instanceof Container) {
                        insideManageableArea = ((Container) parentItem).isManageableArea();
                        if (insideManageableArea) {
                            break;
                        }
                    }
                    // Each step needs the parent's parent name. An ancestor missing from the store
                    // makes getByContextItemNameItemName throw ItemNotFoundException.
                    parentItemName = parentItem.getParentItemName();
                }
                pItem.setManageable(insideManageableArea);
            }
        }
    }
    private void validatePropertySecurity(T pItem) throws FoundationDataException {
        // if extends, validate property definitions against the manageable flag
        if (pItem.getExtendedItem() != null) {
            for (Map.Entry<String, PropertyDefinition> property : pItem.getPropertyDefinitions().entrySet()) {
                // also check that property is not virtual
                if (property.getValue().getId() == null) {
                    Item superItem = pItem.getExtendedItem();
                    // The loop walks up the extension chain until some ancestor defines the
                    // property or the chain ends. It then applies the security rule exactly once,
                    // at that level.
                    while (true) {
                        PropertyDefinition superdef = superItem.getPropertyDefinition(property.getKey());
                        if (superdef != null || superItem.getExtendedItemName() == null) {
                            // only if this is not a new property
                            if (securityHelper.isUsingGlobalModel()) {
                                // In the global model, overriding is refused only when the
                                // inherited definition is non-manageable, this item is
                                // INSTANTIATED, the ancestor is ASSIGNED, and the ancestor belongs
                                // to a page. A property that is new anywhere in the chain is
                                // allowed.
                                if (!(superdef == null || superdef.getManageable() || !(pItem.getState().equals(State.INSTANTIATED) && superItem.getState().equals(State.ASSIGNED))
                                        || superItem.getPageId() == null)) {
                                    throw new AccessDeniedException("Overwriting of " + property.getKey() + " is not allowed");
                                }
                            } else {
                                // Outside the global model, an extending item may only override
                                // properties it inherits, and only when they are not read-only on
                                // the ancestor.
                                if (superdef == null) {
                                    throw new FoundationDataException("Not allowed to introduce new properties");
                                } else {
                                    if (securityHelper.isPropertyReadonly(superItem, property.getKey())) {
                                        throw new AccessDeniedException("Overwriting of " + property.getKey() + " is not allowed");
                                    }
                                }
                            }
                            break;
                        } else if (superdef == null) {
                            superItem = superItem.getExtendedItem();
                        }
                    }
                }
            }
        }
    }

    private void validateTagManageability(T pItem) throws FoundationDataException {
        // The tag check only runs for extending items that have tags, and only in the global
        // model.
        if (pItem.getExtendedItem() != null && pItem.getItemTags().size() > 0 && securityHelper.isUsingGlobalModel()) {
            Item extendedItem = pItem.getExtendedItem();
            Map<String, Set<ItemTag>> itemTagsPerType = pItem.getItemTagPerType();
            Map<String, Set<ItemTag>> extendedItemTagsPerType = extendedItem.getItemTagPerType();
            for (String type : itemTagsPerType.keySet()) {
                Set<ItemTag> extendedItemTags = extendedItemTagsPerType.get(type);
                // only if there are tags oF superitem
                if (extendedItemTags != null && extendedItemTags.size() > 0
                        && extendedItemTags.iterator().next().getManageable().equals(Boolean.FALSE)
                        && pItem.getState().equals(State.INSTANTIATED)
                        && extendedItem.getState().equals(State.ASSIGNED)) {
                    if (extendedItem.getPageId() != null)
                        throw new AccessDeniedException("Adding or removing tags is not allowed");
                }
            }
        }
    }
    
    private void validateState(T pItem) throws FoundationStructureException {
        itemStatemachine.validateState(pItem);
    }

    protected void setState(T pItem) throws FoundationStructureException {
        itemStatemachine.setState(pItem);
    }

    @Override
    public final void addChild(final T pParent, final Item pItemToBeAdded) throws FoundationStructureException {
        if (pParent == null) {
            throw new FoundationRuntimeException("pParent expected not to be null");
        }

        if (pItemToBeAdded == null) {
            throw new FoundationRuntimeException("pItemToBeAdded expected not to be null");
        }

        this.onBeforeAddChild(pParent, pItemToBeAdded);

        // Only the parent name and timestamp are set here. Persisting the child is left to the
        // caller.
        pItemToBeAdded.setParentItemName(pParent.getName());
        // we set the lastModifiedTimestamp
        pItemToBeAdded.setLastModifiedTimestamp(Calendar.getInstance().getTime());
    }

    @Override
    public final T update(final T originalItem, final T updatesItem) throws FoundationException {
        LOGGER.debug("update({},{})", originalItem.getContextItemName(), originalItem.getName());

        if (originalItem.isLocked()) {
            LOGGER.debug("The Item with name: {} and type: {} is locked and cannot be modified or deleted.", originalItem.getName(), originalItem.getType());
            throw new ItemLockedException("The item with the name " + originalItem.getName() + "  and type " + originalItem.getType() + " is locked and cannot be modified");
        }

        // The UUID is fixed for an item's lifetime, so a different UUID in the update is silently
        // replaced rather than rejected.
        if (!originalItem.getUuid().equals(updatesItem.getUuid())) {
            LOGGER.debug("An attempt at overriding the UUID field for the item {} of the type {} during update", originalItem.getName(), originalItem.getType());
            updatesItem.setUuid(originalItem.getUuid());
        }

        preprocessInputItem(updatesItem);

        // Templates skip the delta check.
        if (!(originalItem instanceof Template)) {
            itemHelper.checkForDelta(originalItem, updatesItem);
        }

        // The original name and parent name are captured before the merge overwrites them. The
        // rename and move validations and doUpdate need the stored values.
        String originalItemName = originalItem.getName();
        String originalParentItemName = originalItem.getParentItemName();

        itemDao.detach(originalItem);

        // extract item tags from properties, if there are any
        processItemTagsForItemCreateAndUpdate(updatesItem, originalItem.getContextItemName());

        // From here on the original item carries the merged state, and all validation runs against
        // it rather than against updatesItem.
        itemHelper.mergeForItemUpdate(originalItem, updatesItem);

        // Do the preUpdate
        preUpdate(originalItem);

        // First do general structure validation and the validation
        // provided by the item type
        // specific item handler
        validateStructureForUpdate(originalItem, originalItemName);
        // The parent name from before the merge is passed so a subclass can detect a move, for
        // example through validateParentItemNameChange.
        validateStructureForUpdateForType(originalItem, originalParentItemName);

        // Validate the item data (general)
        validateDataForUpdate(originalItem);
        validateDataTypeSpecific(originalItem);

        validateState(originalItem);
        validatePropertySecurity(originalItem);
        validateTagManageability(originalItem);

        // The rename cascade in doUpdate compares against the name from before the merge.
        final T updatedItem = doUpdate(originalItem, updatesItem, originalItemName);

        return updatedItem;
    }

    @Override
    public void hardDelete(T pItem) throws ItemNotFoundException, ItemLockedException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("hardDelete({}({}))", pItem.getUuid(), pItem.getItemType());
        }

        // Deletion is refused when any ancestor up to the context is locked. This check only
        // applies in editorial mode.
        recursivelyCheckParentHierarchyForLocked(pItem);

        if (pItem.isLocked()) {
            LOGGER.debug("The Item with name: {} and type: {} is locked and cannot be modified or deleted.", pItem.getName(), pItem.getType());
            throw new ItemLockedException("The item with the name " + pItem.getName() + "  and type " + pItem.getType() + " is locked and cannot be hard-deleted");
        }

        // For items on a page, the deletion is recorded against the page's UUID and the page's
        // last-modified data is touched.
        if (pItem.getPageId() != null) {
            final T page = itemDao.getById(pItem.getPageId());
            DeletedPageItem deletedPageItem = new DeletedPageItem(pItem.getUuid(), page.getUuid(), pItem.getName(), null, pItem.getType());
            deletedPageItemDao.create(deletedPageItem);
            updateLastModified(page);
        }

        // Items directly under their context have no separate parent to touch.
        if (pItem.getParentItemName() != null && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            final T parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());

            updateLastModified(parentItem);
        }
    }

    @Override
    public void updateLastModified(final T pItem) {
        final User user = securityHelper.getCurrentUser();
        // Anonymous users are recorded by username, and all other users by numeric id.
        if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
            pItem.setLastModifiedBy(user.getUsername());
        } else {
            pItem.setLastModifiedBy(String.valueOf(user.getId()));
        }
        // we set the lastModifiedTimestamp
        pItem.setLastModifiedTimestamp(Calendar.getInstance().getTime());
    }

    /**
     * <p>
     * Perform pre-creation steps, for example generation of a unique name.
     * </p>
     *
     * @param pContextItemName
     *            The context item name
     * @param pItem
     *            The new item
     * @throws ItemNotFoundException
     *             In case of errors occurring within the item handler
     * @throws ItemLockedException
     */
    protected void preCreate(final String pContextItemName, final T pItem) throws ItemNotFoundException, ItemLockedException {
        LOGGER.debug("preCreate({},{})", pContextItemName, pItem.getItemType());

        // This first assignment only fills a missing context name. The block further down always
        // sets the context name again, either to the given value or to "[BBHOST]".
        if (pItem.getContextItemName() == null && StringUtils.hasText(pContextItemName)) {
            pItem.setContextItemName(pContextItemName);
        }
        final User user = securityHelper.getCurrentUser();
        // Items created by users or anonymous visitors get a generated name, replacing any
        // requested name, so they cannot collide with shared items. The user id is set from the
        // username for external and anonymous users, and from the numeric id otherwise.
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

        if (StringUtils.hasText(pContextItemName)) {
            pItem.setContextItemName(pContextItemName);
        } else {
            pItem.setContextItemName("[BBHOST]");
        }

        // Property and tag manageable flags are defaulted before validation, so the security
        // checks later never see null values.
        setDefaultValueForManageable(pItem);
    }

    /**
     * <p>
     * Perform post-creation steps, for example setting the creation metadata.
     * </p>
     *
     * @param pContextItemName
     *            The context item name
     * @param pItem
     *            The new item
     */
    protected void postCreate(final String pContextItemName, final T pItem) {
        final User user = securityHelper.getCurrentUser();
        if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
            pItem.setCreatedBy(user.getUsername());
        } else {
            pItem.setCreatedBy(String.valueOf(user.getId()));
        }
        pItem.setCreatedTimestamp(new Date());
        this.updateLastModified(pItem);

        // An explicit publication status set by the caller or a subclass is kept.
        if (pItem.getPublicationStatus() == null) {
            pItem.setPublicationStatus(PublicationStatus.NOT_PUBLISHED);
        }
    }

    /**
     * <p>
     * Perform generic validations in case of an update
     * </p>
     *
     * @param pItem
     *            The item to update
     * @param originalItemName
     *            The name of the original item
     * @throws ItemNotFoundException
     *             In case the item belongs to a context but cannot be located
     * @throws ItemAlreadyExistsException
     *             In case the item already exists
     * @throws FoundationStructureException
     */
    protected final void validateStructureForUpdate(final T pItem, final String originalItemName) throws ItemNotFoundException, ItemAlreadyExistsException,
            ItemHandlerInterruptException, FoundationStructureException {

        final String contextItemName = pItem.getContextItemName();

        // Check if an item with the given item as it's going to be renamed
        // to
        // already exists, if so we throw an exception
        if (pItem instanceof Portal) {
            // for portals the original name is used as the context
            if (itemDao.exists(originalItemName, pItem.getName())) {
                LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_ALREADY_EXISTS, pItem.getName(), pItem.getContextItemName());
                throw new ItemAlreadyExistsException("An Item with the given name: " + pItem.getName() + " already exists in context: " + pItem.getContextItemName());
            }
        }

        // we check if the item exists (by name + the context name)
        if (!itemDao.exists(contextItemName, originalItemName)) {
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_NOT_FOUND, contextItemName, originalItemName);
            throw new ItemNotFoundException("An Item with the given name: " + originalItemName + " does not exist for context:" + contextItemName);
        }

        String updatedItemName = pItem.getName();

        // Chech the item we are renaming to it not already exists in the
        // context
        if (!originalItemName.equals(updatedItemName) && itemDao.exists(contextItemName, updatedItemName)) {
            throw new ItemAlreadyExistsException("The item: " + updatedItemName + " already exists in context: " + contextItemName);
        }

        // The extension is captured before validateStructure re-resolves it, so the extension
        // rules are only rechecked when the extended item actually changed.
        final Item originalExtendedItem = pItem.getExtendedItem();

        // Check if the item structure is valid
        validateStructure(pItem);

        if (pItem.getExtendedItem() != null && !pItem.getExtendedItem().equals(originalExtendedItem)) {
            validateItemExtension(pItem);
        }
    }

    /**
     * <p>
     * Perform generic validations in case of a new item create
     * </p>
     *
     * @param pItem
     *            The item to create
     * @throws ItemAlreadyExistsException
     *             In case the item already exists
     * @throws ItemNotFoundException
     *             In case the item belongs to a context but cannot be located
     * @throws FoundationStructureException
     * @throws ItemLockedException
     */
    protected final void validateStructureForCreate(final T pItem) throws ItemAlreadyExistsException, ItemHandlerInterruptException, ItemNotFoundException, FoundationStructureException,
            ItemLockedException {
        // An item may neither carry the name of its context nor a name already used in that context
        if (pItem.getContextItemName().equals(pItem.getName()) || itemDao.exists(pItem.getContextItemName(), pItem.getName())) {
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_ALREADY_EXISTS, pItem.getName(), pItem.getContextItemName());
            throw new ItemAlreadyExistsException("An Item with the given name: " + pItem.getName() + " already exists in context: " + pItem.getContextItemName());
        }

        // generate a UUID when none or an invalid one is set
        if (pItem.getUuid() == null || !StringUtils.hasText(pItem.getUuid()) || !ItemUtils.isStringContentValid(pItem.getUuid())) {
            LOGGER.debug("No UUID or incorrect UUID set on the item {} during its creation", pItem.getName());
            pItem.setUuid(uuidGenerationService.getRandomUUID());
        }

        // Check if the item structure is valid
        validateStructure(pItem);
        // State is assigned after the structure is resolved, because the extension checks below
        // compare states.
        setState(pItem);

        // validate the item extension
        validateItemExtension(pItem);

        // validate Locked Item
        recursivelyCheckParentHierarchyForLocked(pItem);
    }

    /**
     * Validates the structure of the item, for example it's parent, children, extension, etc.
     *
     * @param pItem
     *            The item to validate the structure of
     * @throws ItemHandlerInterruptException
     *             In case of interruption of the item handler
     * @throws ItemNotFoundException
     *             In case the item references other items that do not exist
     * @throws FoundationStructureException
     */
    private void validateStructure(final T pItem) throws ItemHandlerInterruptException, ItemNotFoundException, FoundationStructureException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("validateStructure({},{})", pItem.getContextItemName(), pItem.getName());
        }

        // Item extension
        final String extendedItemName = pItem.getExtendedItemName();
        final Item extendedItem = pItem.getExtendedItem();
        if (extendedItemName == null) {
            // if the extendedItem is set, take the extended item name from it
            if (extendedItem != null) {
                if (extendedItem.getState() == State.DEPLOYED) {
                    pItem.setExtendedItemName(extendedItem.getName());
                } else {
                    pItem.setExtendedItemName(extendedItem.getName());
                }
            }
        } else if ((extendedItem != null) && (extendedItem.getState() == State.DEPLOYED)
                && extendedItem.getName().equals(extendedItemName)) {
            pItem.setExtendedItemName(extendedItem.getName());
        }

        // if we have an extended item name, then
        if (StringUtils.hasText(pItem.getExtendedItemName())) {
            final Item newExtendedItem = getExtendedItem(pItem);
            pItem.setExtendedItem(newExtendedItem);

        } else {
            pItem.setExtendedItem(null);
        }

        // Item parent item name (needs to be validated)
        final String parentItemName = pItem.getParentItemName();
        BaseContainer parentItem;

        if (StringUtils.hasText(parentItemName)) {
            String contextItemName = pItem.getContextItemName();

            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("validateStructure get parent item ({},{})", contextItemName, parentItemName);
                }
                // A page's parent, and a link's parent when that parent is its context, is a
                // portal looked up by portal name. Other parents are containers within the
                // context.
                boolean parentIsPage = (pItem instanceof Page) || (pItem instanceof Link && contextItemName.equals(parentItemName));
                if (!parentIsPage) {
                    parentItem = (BaseContainer) itemDao.getByContextItemNameItemName(contextItemName, parentItemName);
                } else {
                    parentItem = portalDao.getByName(parentItemName);
                }
            } catch (ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.HANDLER_PARENT_NOT_FOUND, parentItemName, pItem.getName(), contextItemName);
                throw new ItemNotFoundException("The parent " + parentItemName + " specified in item " + pItem.getName() + " in context " + contextItemName + ", cannot be found");
            }
            pItem.setParentItem(parentItem);
        }

        // For user items, a page takes its page id from the page it extends. Other items must stay
        // on the page of both their parent and the item they extend.
        if (ItemStateHelper.isUserItem(pItem)) {
            if (pItem instanceof Page) {
                if (pItem.getExtendedItem() != null) {
                    pItem.setPageId(pItem.getExtendedItem().getPageId());
                }
            } else {
                Item parentItemOfItem = pItem.getParentItem();

                if (parentItemOfItem != null) {
                    // Parent or 'extended' parent needs to be within same page
                    if (pItem.getExtendedItem() != null) {
                        validatePage(parentItemOfItem, pItem.getExtendedItem());
                    }

                    // The item needs to stay within the page of its parent
                    validatePage(parentItemOfItem, pItem);

                    // set the page id, used to determine the page property model on the client
                    pItem.setPageId(parentItemOfItem.getPageId());
                }
            }
        } else {
            // For shared items, a page keeps its own page id. Any other item is confined to its
            // parent's page and inherits that page id.
            if (!(pItem instanceof Page)) {
                final Item parentItemOfItem = pItem.getParentItem();
                if (parentItemOfItem != null) {
                    // The item needs to stay within the page of its parent
                    validatePage(parentItemOfItem, pItem);
                    pItem.setPageId(parentItemOfItem.getPageId());
                }
            }
        }
    }

    private Item getExtendedItem(final T item) throws ItemNotFoundException {
        // The context and name to look up are derived from the item through ItemExtension.
        final ItemExtension itemExtension = new ItemExtension(item);

        Item extendedItem;
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("validateStructure get extended item ({},{})", itemExtension.getContextName(), itemExtension.getItemName());
            }
            extendedItem = itemDao.getByContextItemNameItemName(itemExtension.getContextName(), itemExtension.getItemName());
            return extendedItem;
        } catch (ItemNotFoundException e) {
            LOGGER.warn(LogEvents.WARN.HANDLER_ITEM_NOT_FOUND_OF_TYPE, itemExtension.getItemName(), item.getType());
            throw new ItemNotFoundException("The extension item for the item with the given name and type does not exist: " + itemExtension.getContextName()
                    + ", " + itemExtension.getItemName() + " , " + item.getType());
        }
        
    }

    @Override
    public void validateAndSetTemplate(final Item pItem) throws FoundationStructureException {

        // Templates reference themselves as templates, so we do not
        // need to run things in this step
        if (pItem instanceof Template) {
            return;
        }

        // A TemplateName with a non-blank value must name an existing template of the item's type.
        // Otherwise an empty TemplateName definition is used, which makes getTemplate fall back to
        // the default template for the type.
        PropertyDefinition templatePropertyDefinition = pItem.getPropertyDefinitions().get("TemplateName");

        if ((templatePropertyDefinition != null)
                && (templatePropertyDefinition.getValue().getValue() != null)
                && StringUtils.hasText(templatePropertyDefinition.getValue().getValue().toString())) {
            String templateName = templatePropertyDefinition.getValue().getValue().toString();
            if (!templateDao.exists(pItem.getItemType(), templateName)) {
                LOGGER.warn(LogEvents.WARN.HANDLER_TEMPLATE_NOT_FOUND, templateName, pItem.getName(), pItem.getType());
                throw new FoundationStructureException("Template " + templateName + " not found");
            }
        } else if (pItem.getProperty("TemplateName") == null) {
            templatePropertyDefinition = new PropertyDefinition("TemplateName", new StringPropertyValue());
        }

        // The template is only cleared when a TemplateName property exists without a definition
        // entry.
        if (templatePropertyDefinition != null) {
            pItem.setTemplate(getTemplate(pItem.getItemType(), templatePropertyDefinition));
        } else {
            pItem.setTemplate(null);
        }

    }

    /**
     * <p>
     * Performs item type specific structural validation tasks. This method does not need to contain any validation tasks that are generic and don't need to be loaded
     * conditionally based on the type of item. This method will only be called if the item type for the item being processed matches the item type that this item handler
     * supports.
     * </p>
     *
     * @param pItem
     *            The item to perform type specific validation on
     * @throws FoundationStructureException
     */
    protected abstract void validateStructureForType(final T pItem) throws FoundationStructureException;

    /**
     * <p>
     * Performs item type specific structural validation tasks in case of an update. This method does not need to contain any validation tasks that are generic and don't
     * need to be loaded conditionally based on the type of item. This method will only be called if the item type for the item being processed matches the item type that
     * this item handler supports.
     * </p>
     *
     * @param pItem
     *            The item to perform type specific validation on
     * @param originalParentItemName
     *            The name of the parent item of the given item, should be equal to the parent name in the pItem
     * @throws ItemNotFoundException
     * @throws FoundationStructureException
     */
    protected void validateStructureForUpdateForType(final T pItem, final String originalParentItemName) throws FoundationStructureException, ItemNotFoundException {

        // By default just call validateStructureForType()
        validateStructureForType(pItem);
    }

    /**
     * <p>
     * Perform generic data validations in case of an update
     * </p>
     *
     * @param pItem
     *            The item to update
     * @throws FoundationDataException
     *             Is thrown when errors occur o the data of the object being updated
     * @throws ItemNotFoundException
     *             Is thrown in case the object points to other missing objects (such as parent)
     */
    protected final void validateDataForUpdate(final T pItem) throws FoundationDataException, ItemNotFoundException {
        // By default call validateData()
        validateData(pItem);
    }

    /**
     * <p>
     * Validate the generic data of the item and its properties
     * </p>
     *
     * @param pItem
     *            The item to validate the data of
     * @throws FoundationDataException
     *             Is thrown if the item is not valid
     */
    protected final void validateData(final T pItem) throws FoundationDataException {
        // Item name
        validateItemName(pItem);
        validateParentItemName(pItem);
        validateExtendedItemName(pItem);
        // Properties are validated after the names, and tags come last.
        validateProperties(pItem);
        validateTags(pItem);
    }

    private void validateTags(T pItem) throws FoundationDataException {
        if (pItem.getItemTags() != null) {
            for (ItemTag tag : pItem.getItemTags()) {
                Tag internalTag = tag.getTag();
                itemHelper.validateTagData(internalTag);
            }
        }
    }

    private void validateItemName(final T pItem) throws FoundationDataException {
        if (StringUtils.hasText(pItem.getName())) {
            // The same name rule applies to the item name, the parent name and the extended name.
            // The message text states its limits: no \<>#/?;&%= and at most 150 characters.
            if (!ItemUtils.isNameStringValid(pItem.getName(), "[BBHOST]")) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Item name may not contain the following characters: {} and may not be more than {} characters in length for the item {}", "\\<>#/?;&%=", ItemUtils.MAX_STRING_LENGTH, pItem.getName());
                }

                throw new FoundationDataException("The name of the item: " + PARTIAL_VALIDATION_ERROR_MESSAGE + pItem.getName());
            }
        } else {
            LOGGER.debug("The item has no name set. uuid={}", pItem.getUuid());
            // A missing name throws a runtime exception rather than a data exception, so it is not
            // covered by callers that only catch FoundationDataException.
            throw new FoundationRuntimeException("The item has no name set!" + ". uuid=" + pItem.getUuid());
        }
    }

    private void validateParentItemName(final T pItem) throws FoundationDataException {
        if (StringUtils.hasText(pItem.getParentItemName())) {
            if (!ItemUtils.isNameStringValid(pItem.getParentItemName(), "[BBHOST]")) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Invalid parent item name! Parent item name may not contain the following characters: {} and may not be more than {} characters in length for the item {}", 
                                 "\\<>#/?;&%=", ItemUtils.MAX_STRING_LENGTH, pItem.getName());
                }
                throw new FoundationDataException("The parent item name " + PARTIAL_VALIDATION_ERROR_MESSAGE + pItem.getName());
            }
        }
    }

    private void validateExtendedItemName(final T pItem) throws FoundationDataException {
        if (StringUtils.hasText(pItem.getExtendedItemName())) {
            if (!ItemUtils.isNameStringValid(pItem.getExtendedItemName(), "[BBHOST]")) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Invalid extended item name! Extended item name may not contain the following characters: {} and may not be more than {} characters in length for the item {}", 
                                 "\\<>#/?;&%=", ItemUtils.MAX_STRING_LENGTH, pItem.getName());
                }
                throw new FoundationDataException("The extended item name " + PARTIAL_VALIDATION_ERROR_MESSAGE + pItem.getName());
            }
        }
    }

    private void validateProperties(final T pItem) throws FoundationDataException {
        // Do the properties validations
        if ((pItem.getPropertyDefinitions() != null) && (pItem.getPropertyDefinitions().size() > 0)) {

            Iterator<Map.Entry<String, PropertyDefinition>> it = pItem.getPropertyDefinitions().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PropertyDefinition> entry = it.next();
                final PropertyDefinition definition = entry.getValue();

                validateTitle(definition);
                validateOrder(pItem.getName(), definition);

                // The read-only flag from the client is always cleared.
                definition.setReadonly(null);
                final BasePropertyValue propertyValue = definition.getValue();

                // Only non-null string values are checked for length and url2state content.
                if (propertyValue instanceof StringPropertyValue && propertyValue.getValue() != null) {
                    String key = entry.getKey();
                    validatePropertyLength(pItem, key, (StringPropertyValue) propertyValue);
                    validateUrlToStateProperty(pItem, key, (StringPropertyValue) propertyValue);
                }
            }
        }
    }

    private void validateUrlToStateProperty(final T pItem, String key, StringPropertyValue propertyValue) throws FoundationDataException {
        if (Url2StateUtil.isUrl2StateProperty(propertyValue.getValue())) {

            String url2StateEntry = propertyValue.getValue();
            // A url2state value is rejected as soon as the blacklist pattern occurs anywhere in
            // it.
            if (Url2StateUtil.URL2STATE_BLACKLIST.matcher(url2StateEntry).find()) {
                LOGGER.debug("The url2state property value {} must not contain \"*,@ ,#\" chars, for the item {}",
                        new Object[]{key, pItem.getName()});
                throw new FoundationDataException(
                        "The url2state property value must not contain \"*,@ ,#\" chars for the item: " + pItem.getName() + " of type: "
                                + pItem.getType());
            }
        }
    }

    private void validatePropertyLength(final T pItem, String key, StringPropertyValue propertyValue) throws FoundationDataException {
        // The limit is exclusive: a value of 1999 characters passes and one of 2000 fails.
        if (propertyValue.getValue().length() >= ItemUtils.MAX_STRING_PROPERTY_LENGTH) {
            LOGGER.debug("The stringPropertyValue {} must be less than {} chars in length for item {}",
                    new Object[]{key, ItemUtils.MAX_STRING_PROPERTY_LENGTH, pItem.getName()});
            throw new FoundationDataException("The stringPropertyValue " + key + " the item must be less than " + ItemUtils.MAX_STRING_PROPERTY_LENGTH
                    + " chars of length for the item " + pItem.getName() + " of type: " + pItem.getType());
        }
    }

    private void validateOrder(final String itemName, final PropertyDefinition definition) throws FoundationDataException {
        // A property named "order" must be typed double, compared case-insensitively.
        if ("order".equals(definition.getName())) {
            final String type = definition.getValue().getType();
            if (!"double".equalsIgnoreCase(type)) {
                LOGGER.error(LogEvents.ERROR.ORDER_MUST_BE_DOUBLE, itemName, type);
                throw new FoundationDataException("Order property for " + itemName + " must be of type double, was: " + type);
            }
        }
    }

    private void validateTitle(PropertyDefinition definition) throws FoundationDataException {
        if ("title".equals(definition.getName())) {
            final String titleValue = definition.getValue().getInternalValue();
            if (!ItemUtils.isTitleNameValid(titleValue)) {
                LOGGER.debug("User attempted to create title with {} characters. Maximum allowed {}", titleValue.length(), ItemUtils.MAX_TITLE_LENGTH);
                throw new FoundationDataException("Title must be less than 255 characters in length");
            }
        }
    }

    /**
     * <p>
     * Validate if entire hierarchy of parents is not locked
     * </p>
     *
     * @param pItem
     *            The item to validate
     * @throws ItemNotFoundException
     *             In case an element being part of the hierarchy cannot be located
     * @throws ItemLockedException
     *             In case any of the elements or any of its parents cannot be modified or deleted
     */
    protected final void recursivelyCheckParentHierarchyForLocked(final Item pItem) throws ItemNotFoundException, ItemLockedException {

        // Lock checks are skipped entirely outside editorial mode.
        if (!applicationConfiguration.isEditorial()) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("recursivelyCheckParentHierarchyForLocked({})", pItem.toShortString());
        }

        // The recursion stops at the context or at an item without a parent name, one ancestor per
        // call.
        if (StringUtils.hasText(pItem.getParentItemName()) && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            final Item parentItem;

            if (pItem.getParentItem() != null) {
                parentItem = (Item) pItem.getParentItem();
            } else {
                parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());

                // A parent loaded from the store is stored on the item, so later checks on the
                // same item do not load it again.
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
                throw new ItemLockedException(String.format("The Item with name: %s and type: %s is locked and therefore any of its descendants cannot be modified",
                        parentItem.getName(), parentItem.getType()));
            }
            recursivelyCheckParentHierarchyForLocked(parentItem);
        }
    }

    private void processItemTagsForItemCreateAndUpdate(T pItem, String pContextItemName) {
        pItem.processTagsForCreateAndUpdate(pContextItemName);
        for (ItemTag itemTag : pItem.getItemTags()) {
            // Tags with no stored counterpart keep their new Tag, which is stored with the item (the
            // mapping cascades to it). Only a debug message is logged.
            Tag tag = tagDao.getByName(itemTag.getContextItemName(), itemTag.getName(), itemTag.getType());
            if (tag == null) {
                LOGGER.debug("Tag not found with contextItemName: {} and name: {} and type: {}", itemTag.getContextItemName(), itemTag.getName(), itemTag.getType());
            } else {
                itemTag.setTag(tag);
            }
        }
    }

    /**
     * <p>
     * Performs item type specific data validation tasks. This method does not need to contain any validation tasks that are generic and don't need to be loaded
     * conditionally based on the type of item. This method will only be called if the item type for the item being processed matches the item type that this item handler
     * supports.
     * </p>
     *
     * @param pItem
     *            The item to perform type specific validation on
     * @throws FoundationDataException
     */
    protected abstract void validateDataTypeSpecific(final Item pItem) throws FoundationDataException;

    /**
     * <p>
     * Creates a new item. The standard implementation only updates the last modified data of the page the item belongs to.
     * </p>
     *
     * @param pItem
     *            The item to create
     * @throws ItemHandlerInterruptException
     * @throws ItemAlreadyExistsException
     * @throws ItemNotFoundException
     */
    protected void doCreate(final T pItem) throws ItemAlreadyExistsException, ItemHandlerInterruptException, ItemNotFoundException {
        // The default create only touches the page's last-modified data. Persisting the item is
        // left to subclasses.
        updatePageLastModified(pItem);
    }

    /**
     * <p>
     * Adding defaults to the given item
     * </p>
     */
    protected abstract void addDefaults(final T pItem);

    /**
     * <p>
     * Perform pre-update validation
     * </p>
     *
     * @param pItem
     *            The item to perform pre-update tasks for
     * @throws ItemNotFoundException
     * @throws ItemLockedException
     */
    protected void preUpdate(final T pItem) throws ItemNotFoundException, ItemLockedException {
        LOGGER.debug("preUpdate({})", pItem.getItemType());

        // Url2state entries are folded into their base properties before the lock check and the
        // manageable defaults run, so those steps see the final property set.
        filterOutUrl2StateProperties(pItem);

        //We can't update an item if its owner is locked(hierarchically)
        recursivelyCheckParentHierarchyForLocked(pItem);

        // clear the security profile
        pItem.setSecurityProfile(null);
        this.updateLastModified(pItem);

        setDefaultValueForManageable(pItem);
    }

    /**
     * <p>
     * Update the item, handles all required steps in order to store the data in the repository.
     * </p>
     *
     * @param originalItem
     *            The original item including all changes
     * @param updatesItem
     *            The updates item
     * @param originalItemName
     *            The original item name (before any modifications in the persistent data store have been applied)
     * @throws ItemAlreadyExistsException
     * @throws ItemNotFoundException
     */
    protected T doUpdate(final T originalItem, final T updatesItem, final String originalItemName) throws ItemAlreadyExistsException, ItemNotFoundException, ItemLockedException {
        final T updatedItem = itemDao.update(originalItem);

        // After a rename, the natural-id cache is cleared and child items that referred to the old
        // name are updated to the new one.
        if (StringUtils.hasText(updatesItem.getName()) && !updatesItem.getName().equals(originalItemName)) {
            itemDao.clearNaturalIdCache();
            itemDao.updateChildItemReferences(originalItem, originalItemName);
        }

        updatePageLastModified(updatedItem);

        return updatedItem;
    }

    /**
     * <p>
     * Perform an item type specific add child validation step, validates if the child can be added to the given parent.
     * </p>
     *
     * @param pParent
     *            The parent
     * @param pItemToBeAdded
     *            The child
     * @throws FoundationStructureException
     */
    protected abstract void onBeforeAddChild(final T pParent, final Item pItemToBeAdded) throws FoundationStructureException;

    /**
     * <p>
     * Gets the template with the given name for the given item type based on the 'TemplateName' setting
     * </p>
     *
     * @param itemType
     *            The type of the item being processed
     * @param templateNameProperty
     *            The property that contains the template name for the given item, can be null
     * @return The resolved template
     * @throws FoundationStructureException
     */
    protected Template getTemplate(final ItemType itemType, final PropertyDefinition templateNameProperty) throws FoundationStructureException {
        if (itemType == null) {
            throw new FoundationRuntimeException("itemType is null!");
        }

        // Get's the virtual property value with the template name for the item
        String templateName;

        // In case there is no template name set, get the default card based on the item type
        if ((templateNameProperty == null) || (templateNameProperty.getValue() == null) || (templateNameProperty.getValue().getValue() == null)
                || (((String) templateNameProperty.getValue().getValue()).trim().length() < 1)) {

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

            LOGGER.debug("Template name set to default [{}] while no templateName property is found for item.", templateName);
        } else {
            templateName = (String) templateNameProperty.getValue().getValue();
            LOGGER.debug("A Template name is found: {}", templateName);
        }

        // A name that does not resolve to a template is an error; there is no fallback to the
        // default.
        Template result = templateDao.get(itemType, templateName);

        //if no template found - throw exception
        if (result == null) {
            LOGGER.error(LogEvents.ERROR.HANDLER_TEMPLATE_NOT_FOUND, templateName, itemType.name());
            throw new FoundationStructureException("No Template found for contextName: [BBHOST], type: " + itemType.name() + " and templateName: "
                    + templateName);
        }

        return result;
    }

    /**
     * <p>
     * Check if the child can be attached to the given parent. Throws an Exception if item can not be attached.
     * </p>
     *
     * @param parentItem
     *            The parent to attach the child to
     * @param item
     *            The item to attach to the parent
     *
     * @throws FoundationStructureException
     */
    private void validatePage(final Item parentItem, final Item item) throws FoundationStructureException {
        // A move is only blocked when both page ids are known and they differ.
        if (((parentItem.getPageId() != null) && (item.getPageId() != null) && !item.getPageId().equals(parentItem.getPageId()))) {
            throw new FoundationStructureException("Cannot move an item to a different page (or from master page to the regular page)");
        }
    }

    /**
     * <p>
     * Preprocess the item data to remove things like leading and trailing white space
     * </p>
     *
     * @param pItem
     *            The item to pre-process
     */
    private void preprocessInputItem(Item pItem) {
        pItem.setName(ItemUtils.preProcessString(pItem.getName()));
        pItem.setParentItemName(ItemUtils.preProcessString(pItem.getParentItemName()));
        pItem.setContextItemName(ItemUtils.preProcessString(pItem.getContextItemName()));
        pItem.setExtendedItemName(ItemUtils.preProcessString(pItem.getExtendedItemName()));

        for (ItemTag tag : pItem.getItemTags()) {
            // Tags with no blacklist flag default to false.
            if (tag.isBlacklist() == null) {
                tag.setBlacklist(false);
            }
            tag.stripWhitespaces();
        }
    }

    /**
     * Check if the the extension of an item can work.
     *
     * @param pItem
     *            child Item
     * @throws FoundationStructureException
     */
    private void validateItemExtension(final Item pItem) throws FoundationStructureException {
        if (pItem.getExtendedItem() != null) {
            Item pExtendedItem = pItem.getExtendedItem();
            // The extended item must have the same type, compared case-insensitively.
            if (!pExtendedItem.getType().equalsIgnoreCase(pItem.getType())) {
                throw new FoundationStructureException("Wrong item type used for extension. Expected : " + pExtendedItem.getType() + " but found " + pItem.getType());
            }
            // A non-manageable ASSIGNED item on a page cannot be extended by an INSTANTIATED item.
            if (Boolean.FALSE.equals(pExtendedItem.getManageable())) {
                if (pItem.getState().equals(State.INSTANTIATED) && pExtendedItem.getState().equals(State.ASSIGNED)) {
                    if (pExtendedItem.getPageId() != null) {
                        throw new FoundationStructureException("Extending item " + pExtendedItem.getContextItemName() + " " + pExtendedItem.getName() + " is not allowed");
                    }
                }
            }
        }
    }

    /**
     * Check if it's allowed to change the parent of the item.
     *
     * @param pItem
     *            The item
     * @param originalParentItemName
     *            The original name of the parent item
     * @throws FoundationStructureException,
     *             ItemNotFoundException
     */
    protected final void validateParentItemNameChange(T pItem, String originalParentItemName) throws FoundationStructureException, ItemNotFoundException {
        // An unchanged parent needs no check.
        if (StringUtils.hasText(pItem.getParentItemName()) && pItem.getParentItemName().equals(originalParentItemName)) {
            return;
        }

        Item parentItem = pItem.getParentItem();

        // The walk finds the page containing the new parent, loading any ancestors that are not
        // attached.
        while (!(parentItem instanceof Page)) {
            if (parentItem.getParentItem() == null) {
                parentItem = itemDao.getByContextItemNameItemName(parentItem.getContextItemName(), parentItem.getParentItemName());
            } else {
                parentItem = parentItem.getParentItem();
            }
        }

        Page page = (Page) parentItem;

        // Manageable areas only matter on pages that extend another page.
        if (page.getExtendedItem() != null) {
            boolean isInsideManageableArea = false;
            parentItem = pItem.getParentItem();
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
            // The old position is resolved from the store by the original parent name, because the
            // item already carries the new parent.
            while (true) {
                parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), parentItemName);
                Container container;

                if ((parentItem instanceof Container) && (container = (Container) parentItem).isManageableArea()) {
                    wasInsideManageableArea = true;
                    break;
                } else if (parentItem instanceof Page) {
                    break;
                }
                parentItemName = parentItem.getParentItemName();
            }

            // An item may move between parents, but it may not cross into or out of a manageable
            // area.
            if (isInsideManageableArea != wasInsideManageableArea) {
                if (isInsideManageableArea) {
                    throw new FoundationStructureException("Cannot move " + pItem.getContextItemName() + " - " + pItem.getName() + " inside a manageable: ");
                } else {
                    throw new FoundationStructureException("Cannot move " + pItem.getContextItemName() + " - " + pItem.getName() + " outside a manageable: ");
                }
            }


        }
    }

    private void updatePageLastModified(Item pItem) throws ItemNotFoundException {
        // update last modified date of the page (only for Global Model)
        if (securityHelper.isUsingGlobalModel() && pItem.getPageId() != null) {
            final T page = itemDao.getById(pItem.getPageId());
            updateLastModified(page);
            itemDao.update(page);
        }
    }

    @Override
    public void setDefaultValueForManageable(Item item) {

        // Property definitions with no manageable flag default to manageable. Explicit TRUE or
        // FALSE values are left as they are.
        for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
            if (property.getManageable() == null) {
                property.setManageable(Boolean.TRUE);
            }
        }

        // set the new tags to manageable of its type set by its peers
        Map<String, Boolean> itemTagManageablePerType = new HashMap<String, Boolean>();
        for (ItemTag itemTag : item.getItemTags()) {
            // Once a type has been marked non-manageable it stays that way, so later tags of that
            // type are skipped. For example, tags of type "a" with manageable values null, FALSE,
            // TRUE give TRUE, then FALSE, then skip, and all three end up FALSE.
            if (Boolean.FALSE.equals(itemTagManageablePerType.get(itemTag.getType()))) {
                continue; // if at least one tag is marked non manageable, all are.
            }

            // An explicit value overrides an earlier default TRUE. A null tag only seeds TRUE when
            // the type has not been seen yet, so null followed by FALSE gives FALSE, and TRUE
            // followed by null stays TRUE.
            if (itemTag.getManageable() != null) {
                itemTagManageablePerType.put(itemTag.getType(), itemTag.getManageable());
            } else if (!itemTagManageablePerType.containsKey(itemTag.getType())) {
                itemTagManageablePerType.put(itemTag.getType(), Boolean.TRUE);
            }
        }
        // This second pass writes the per-type result back onto every tag, including tags that
        // already carried an explicit value. Tags of one type therefore always share one
        // manageable flag.
        for (ItemTag itemTag : item.getItemTags()) {
            itemTag.setManageable(itemTagManageablePerType.get(itemTag.getType()));
        }
    }
    
    /**
     * This method will filter-out placeholder url2state properties.
     * Valued url2state properties are moved into property defs map and placeholders are removed form map altogether.
     * @param pItem item to have it's url2state properties filtered out.
     */
    private void filterOutUrl2StateProperties(Item pItem) {
        // Renamed entries are collected first and applied in a second loop, because putting into
        // or removing from the map while iterating its entry set would fail.
        Map<String, PropertyDefinition> changedPropertyDefinitionMap = new HashMap<String, PropertyDefinition>();
        for (Map.Entry<String, PropertyDefinition> entry : pItem.getPropertyDefinitions().entrySet()) {
            // A key such as "foo_url2state" is filed under "foo". The replace removes every
            // occurrence of the suffix text in the key, not just the trailing one.
            if (entry.getKey().endsWith(URL2STATE)) {
                changedPropertyDefinitionMap.put(entry.getKey().replace(URL2STATE, ""), entry.getValue());
            }
        }

        for (Map.Entry<String, PropertyDefinition> entry : changedPropertyDefinitionMap.entrySet()) {
            // If the base property already exists, only its value is replaced, so its other
            // settings such as manageable are kept. Otherwise the whole definition moves over
            // under the base key.
            if (pItem.getPropertyDefinitions().get(entry.getKey()) != null) {
                pItem.getPropertyDefinitions().get(entry.getKey())
                        .setValue(entry.getValue().getValue());
            } else {
                pItem.getPropertyDefinitions().put(entry.getKey(), entry.getValue());
            }
            // The suffixed entry is always dropped, so after this method no key ending in the
            // suffix remains for those entries.
            pItem.getPropertyDefinitions().remove(entry.getKey()+ URL2STATE);
        }
    }

    @Override
    public void validateOrderProperty(T pItem) {
        //Default - do nothing
    }
}
