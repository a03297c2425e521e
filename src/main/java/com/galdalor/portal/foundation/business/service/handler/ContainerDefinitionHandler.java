/*
 * Validates and prepares container definitions: a check on the container's own place in the tree,
 * defaults merged from a Spring bean, and a rule on which item types may be added beneath it.
 * validateStructureForType runs the inherited cycle check first, then template validation, then
 * the parent checks through getParentItem. It finishes with the manageable-area walk in
 * validateManageableArea, which also resolves parents through getParentItem. The handler is
 * identified by the single key containerDefinitionHandler that getKeys returns.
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

public class ContainerDefinitionHandler extends AbstractBaseContainerHandler<Container> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContainerDefinitionHandler.class);

    /**
     * Wrapped as unmodifiable, so callers of getKeys cannot alter the registration key.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("containerDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public ContainerDefinitionHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("itemDao") ItemDao itemDao,
                                      final TemplateDao templateDao, @Qualifier("itemHelper") ItemHelper itemHelper,
                                      @Qualifier("securityHelper") SecurityHelper securityHelper, TagDao pTagDao,
                                      final UUIDGenerationService pUuidGenService, final DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * This is specific for containers
     * <p>
     * Validate its parent and check the cycle
     * too.
     */
    @Override
    public void validateStructureForType(final Container pItem) throws FoundationStructureException {

        LOGGER.debug("validateStructureForType({},{})", pItem.getContextItemName(), pItem.getName());

        // Running the cycle check first keeps the later upward walk in validateManageableArea from
        // looping forever on a cyclic chain.
        super.validateStructureForType(pItem);

        validateAndSetTemplate(pItem);

        // A container with no parent name skips these parent checks but still goes through the
        // manageable-area check below.
        if (pItem.getParentItemName() != null) {
            // Catches a direct self-reference by name before any lookup; longer loops are left to
            // the inherited cycle check.
            if (pItem.getParentItemName().equals(pItem.getName())) {
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_CYCLIC_PARENT_FOUND,
                        new Object[]{pItem.getContextItemName(), pItem.getName()});
                throw new FoundationStructureException("Cyclic parent found for item " + pItem.getName());
            }

            final Item parentItem = getParentItem(pItem);

            // Check if the Parent item is of type Page or Container type, if not throw Exception
            if (!parentItem.getItemType().equals(ItemType.PAGE) && !parentItem.getItemType().equals(ItemType.CONTAINER)) {
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_PARENT_TYPE_MISMATCH,
                        new Object[]{pItem.getContextItemName(), pItem.getName()});
                throw new FoundationStructureException(MessageFormat.format(
                        "Parent Item of [{0}-{1}] must be of type PAGE or CONTAINER",
                        pItem.getContextItemName(), pItem.getName()));
            }
        }

        // Check manageable area validity - Can't be nested
        if (pItem.isManageableArea()) {
            validateManageableArea(pItem);
        }
    }

    @Override
    protected void addDefaults(final Container pItem) {
        // The defaults container is fetched from the Spring application context on each call and
        // merged into pItem through itemHelper.
        final Container withDefaults = (Container) applicationContext.getBean("containerDefaults");

        itemHelper.mergeOnlyCreateMissingProperties(pItem, withDefaults);
    }

    @Override
    protected void onBeforeAddChild(final Container pParent, final Item pItem) throws FoundationStructureException {
    	// Any child type other than CONTAINER or WIDGET, such as a PAGE, is logged and refused
    	// before it is attached.
    	if(pItem.getItemType()!=ItemType.CONTAINER && pItem.getItemType()!=ItemType.WIDGET ){
    		LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_CHILD_HIERARCHY_VIOLATED,
    				new Object[]{pItem.getName(), pItem.getItemType()});
    		throw new FoundationStructureException("A Container " + pItem.getName() + " can only contain another Container or Widget as a child");
    	}

    }

    @Override
    protected void validateDataTypeSpecific(final Item pItem) throws FoundationDataException {
        // No specific validation
    }

    public Set<String> getKeys() {
        return KEYS;
    }

    private void validateManageableArea(final Container pContainer) throws FoundationStructureException {
        if (pContainer.getParentItemName() != null) {
            Item parentItem = getParentItem(pContainer);
            // Walks upward only while ancestors are Containers, so the first non-container
            // ancestor, such as a Page, ends the walk. Example: Page P > Container A (manageable)
            // > Container B (manageable); validating B loads A, sees that A is manageable and
            // throws. If A were not manageable, its parent P would end the loop.
            while (parentItem instanceof Container) {
                Container parentContainer = (Container) parentItem;
                if (parentContainer.isManageableArea()) {
                    throw new FoundationStructureException("Manageable areas cannot be nested");
                }
                // A container without a parent name is the top of the chain, so the walk stops
                // there.
                if (parentContainer.getParentItemName() != null) {
                    parentItem = getParentItem(parentContainer);
                } else {
                    break;
                }
            }
        }
    }

    private Item getParentItem(final Container pItem) throws FoundationStructureException {
        Item parentItem;

        // Check if the parent item exists
        if (pItem.getParentItem() == null) {
            try {
                parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());
            } catch (final ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.CONTAINER_DEFINITION_PARENT_ITEM_NOT_FOUND,
                        new Object[]{pItem.getParentItemName(), pItem.getName()});
                throw new FoundationStructureException("Parent Item does not exist: " + pItem.getParentItemName());
            }
        } else {
            parentItem = pItem.getParentItem();
        }
        return parentItem;
    }

}
