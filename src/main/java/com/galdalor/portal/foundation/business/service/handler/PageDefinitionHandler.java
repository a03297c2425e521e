/*
 * Applies the rules for Page items used as definitions. A new page definition always has its
 * parent name cleared after the base pre-create steps, and missing properties are merged in from a
 * pageDefaults bean. Portal, page and portal foundation items are refused as children, and
 * structure validation consists only of validating and setting the template. Data validation for
 * the type is left empty, and getKeys reports pageDefinitionHandler.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.AbstractItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Item Handler for a {@link Page}.
 */
public class PageDefinitionHandler extends AbstractItemHandler<Page> {

    @Autowired
    public PageDefinitionHandler(@Qualifier("portalDao") final PortalDao portalDao,
                                 @Qualifier("itemDao") final ItemDao itemDao,
                                 final TemplateDao templateDao,
                                 @Qualifier("itemHelper") final ItemHelper itemHelper,
                                 @Qualifier("securityHelper") final SecurityHelper securityHelper,
                                 final TagDao pTagDao,
                                 final UUIDGenerationService pUuidGenService,
                                 final DeletedPageItemDao pDeletedPageItemDao,
                                 final ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    protected void preCreate(final String pContextItemName, final Page pItem)
            throws ItemNotFoundException, ItemLockedException {
        // The parent is cleared after the base steps, so whatever they leave in parentItemName, a
        // page definition ends up with none.
        super.preCreate(pContextItemName, pItem);
        // When we create a page definition, the parent of the page definition is always null
        pItem.setParentItemName(null);
    }

    @Override
    protected void addDefaults(final Page pItem) {
        // Fetched from the application context on each call; a bean that is not a Page makes the
        // cast throw ClassCastException.
        final Page pageDefaults = (Page) applicationContext.getBean("pageDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, pageDefaults);
    }

    @Override
    protected void onBeforeAddChild(final Page pParent, final Item pItem)
            throws FoundationStructureException {
        // Blocks only the three listed types, so any other item type, such as a container or
        // widget, may be added. A blocked child is logged as a warning with the parent's context
        // item name and name, then raised as FoundationStructureException.
        if (pItem.getItemType() == ItemType.PORTAL || pItem.getItemType() == ItemType.PAGE
                || pItem.getItemType() == ItemType.PORTALFOUNDATION) {

            LOGGER.warn(LogEvents.WARN.PAGE_CHILD_HIERARCHY_VIOLATED,
                    pParent.getContextItemName(), pParent.getName());
            throw new FoundationStructureException("A Page [" + pParent.getContextItemName() + "-"
                    + pParent.getName() + "] can only contain another Container or Widget as a "
                    + "child. ");
        }

    }

    @Override
    public void validateStructureForType(final Page pItem) throws FoundationStructureException {
        // Does not call the base validateStructureForType, so structure validation for a page is
        // the template step alone. PageInstanceHandler builds on this by adding its parent check.
        validateAndSetTemplate(pItem);
    }

    @Override
    protected void validateDataTypeSpecific(final Item pItem) throws FoundationDataException {
        //do nothing
    }

    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("pageDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Returns the same unmodifiable single-key set on every call.
     */
    public Set<String> getKeys() {
        return KEYS;
    }

    /**
     * Static, so it is ready before any instance method logs, even though it is declared last.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(PageDefinitionHandler.class);

}
