/*
 * Validates where container items sit in the item tree and supplies their default properties; the
 * container instance handler extends this class. validateStructureForType runs the inherited
 * checks and the template step first. When a parent name is set, it then rejects a self-parent and
 * any parent that is neither a page nor a container. Finally it rejects a manageable area nested
 * under another area. Both parent checks resolve the parent through getParentItem, which prefers a
 * parent object already attached to the item and otherwise loads it by context item name and
 * parent name. Children added to a container may only be containers or widgets.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Takes care of validating and adding default properties to all types of container definitions.
 *
 */
public class ContainerDefinitionHandler extends AbstractBaseContainerHandler<Container> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContainerDefinitionHandler.class);

    /**
     * Holds exactly one key, "containerDefinitionHandler", in an unmodifiable set, so getKeys can
     * give the same instance to every caller.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<>(
                1);
        tmpKeys.add("containerDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Forwards all nine collaborators unchanged to the base handler; the qualifiers bind four of
     * them to beans by name.
     */
    @Autowired
    public ContainerDefinitionHandler(@Qualifier(value = "portalDao") PortalDao pPortalDao,
            @Qualifier(value = "itemDao") ItemDao pItemDao,
            TemplateDao pTemplateDao,
            @Qualifier(value = "itemHelper") ItemHelper pItemHelper,
            @Qualifier(value = "securityHelper") SecurityHelper pSecurityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);

    }

    @Override
    public void validateStructureForType(Container pItem) throws FoundationStructureException {

        LOGGER.debug("validateStructureForType({},{})", pItem.getContextItemName(), pItem.getName());
        // The inherited checks run before any parent check, so a failure there is reported first
        // and the parent is never looked up.
        super.validateStructureForType(pItem);

        validateAndSetTemplate(pItem);

        // Validate parent item (if it has a parent)
        if (pItem.getParentItemName() != null) {
            // Prevent the parent being the item itself, because then
            // it is a cyclic parent
            if (pItem.getParentItemName().equals(pItem.getName())) {
                // Only a direct self-reference is caught here, by comparing the parent name with
                // the item's own name; for example, item box1 with parent box1 fails before any
                // lookup is made.
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_CYCLIC_PARENT_FOUND,
                        pItem.getContextItemName(), pItem.getName());
                throw new FoundationStructureException("Cyclic parent found for item " + pItem.getName());
            }

            // Get the parent item and validate if it's allowed for
            // container instances to have a container of this type,
            // and if it exists.
            Item parentItem = getParentItem(pItem);
            // Parent item must be a page or container.
            if (!parentItem.getItemType().equals(ItemType.PAGE)
                    && !parentItem.getItemType().equals(ItemType.CONTAINER)) {
                // Any other parent type, such as a widget, ends validation here; a parent that
                // does not exist has already raised its own exception inside getParentItem.
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_PARENT_TYPE_MISMATCH,
                        pItem.getContextItemName(), pItem.getName());
                throw new FoundationStructureException(java.text.MessageFormat.format(
                        "Parent Item of [{0}-{1}] must be of type PAGE or CONTAINER",
                        pItem.getContextItemName(), pItem.getName()));
            }
        }
        // if the container on validation is an area, go through all of the parents and check if there is
        // another area in the parents - if so, the structure validation has failed.
        if (pItem.isManageableArea()) {
            // Runs for every manageable area, including one with no parent name, in which case it
            // returns without any check.
            validateManageableArea(pItem);
        }
    }

    @Override
    protected void addDefaults(Container pItem) {
        // Fetches the containerDefaults bean by name on every call and passes it with the item to
        // the item helper's merge; which values end up on the item is decided by that helper, not
        // here.
        Container withDefaults = (Container) applicationContext.getBean("containerDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, withDefaults);
    }

    @Override
    protected void onBeforeAddChild(Container pParent, Item pItem) throws FoundationStructureException {
        // Uses reference comparison on the enum, so a child with a null item type is also
        // rejected, because it matches neither CONTAINER nor WIDGET; pages and content types fail
        // as well.
        if (pItem.getItemType() != ItemType.CONTAINER && pItem.getItemType() != ItemType.WIDGET) {
            LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_CHILD_HIERARCHY_VIOLATED,
                    pItem.getName(), pItem.getItemType());
            throw new FoundationStructureException("A Container " + pItem.getName()
                    + " can only contain another Container or Widget as a child");
        }
    }

    /**
     * Adds no data checks; container data gets only whatever checking the base handler does.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

    /**
     * Walks upward from the item's parent while each ancestor is a container, and fails at the
     * first ancestor that is itself a manageable area. The walk stops at the first non-container
     * ancestor, such as a page, or at a container with no parent name. Example: area C under
     * container B under area A fails when A is reached; C under B under page P passes once P is
     * reached.
     */
    private void validateManageableArea(Container container) throws FoundationStructureException {
        if (container.getParentItemName() != null) {
            Item parentItem = getParentItem(container);
            while (parentItem instanceof Container) {
                Container parentContainer = (Container) parentItem;
                if (parentContainer.isManageableArea()) {
                    throw new FoundationStructureException("Manageable areas cannot be nested");
                }
                if (parentContainer.getParentItemName() != null) {
                    parentItem = getParentItem(parentContainer);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Both callers invoke this only when a parent name is set. An attached parent object is used
     * as is, without checking that its name matches the parent name. Otherwise the parent is
     * loaded by context item name and parent name, and a missing item becomes a
     * FoundationStructureException that names the parent.
     */
    private Item getParentItem(Container pItem) throws FoundationStructureException {
        Item parentItem;
        if (pItem.getParentItem() == null) {
            try {
                parentItem =
                        itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());
            } catch (ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_PARENT_ITEM_NOT_FOUND,
                        pItem.getParentItemName(), pItem.getName());
                throw new FoundationStructureException("Parent Item does not exist: " + pItem.getParentItemName());
            }
        } else {
            parentItem = pItem.getParentItem();
        }
        return parentItem;
    }

}
