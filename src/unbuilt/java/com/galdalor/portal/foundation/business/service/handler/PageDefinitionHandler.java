/*
 * Handles page definitions, which carry no parent. On create, the parent name is cleared after the
 * inherited pre-create step, and missing properties are filled from a "pageDefaults" bean. Adding
 * a portal, page or portal foundation as a child is refused with a logged warning; any other child
 * type is accepted. Structure validation only validates and sets the template, and the data-type
 * hook is empty.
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

public class PageDefinitionHandler extends AbstractItemHandler<Page> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PageDefinitionHandler.class);
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("pageDefinitionHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public PageDefinitionHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("itemDao") ItemDao itemDao,
            TemplateDao templateDao, @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }
    
    @Override
    protected void preCreate(String pContextItemName, Page pItem) throws ItemNotFoundException, ItemLockedException {
        // Clearing runs after the inherited step, so whatever parent the caller or the base class
        // left on the item is overwritten with null. A subclass that needs a parent must set it
        // after calling this method.
        super.preCreate(pContextItemName, pItem);
        // pd. context items cannot have parents.
        pItem.setParentItemName(null);
    }

    @Override
    protected void addDefaults(Page pItem) {
        // The cast throws ClassCastException if the bean under this name is not a Page. pItem
        // receives the merged values, while the bean serves only as their source.
        final Page pageDefaults = (Page) applicationContext.getBean("pageDefaults");
        itemHelper.mergeOnlyCreateMissingProperties(pItem, pageDefaults);
    }

    @Override
    protected void onBeforeAddChild(Page pParent, Item pItem) throws FoundationStructureException {
        // Only these three types are rejected. A container, a widget or any other type, for
        // example a link or a template, is allowed through.
        if ((pItem.getItemType() == ItemType.PORTAL) || (pItem.getItemType() == ItemType.PAGE)
                || (pItem.getItemType() == ItemType.PORTALFOUNDATION)) {
            LOGGER.warn(LogEvents.WARN.PAGE_CHILD_HIERARCHY_VIOLATED, pParent.getContextItemName(), pParent.getName());
            throw new FoundationStructureException("A Page [" + pParent.getContextItemName() + "-" + pParent.getName()
                    + "] can only contain another Container or Widget as a child. ");
        }
    }

    @Override
    public void validateStructureForType(Page pItem) throws FoundationStructureException {
        // Unlike the link handler, this does not call the inherited structure validation. Only the
        // template check applies to pages, and the page instance subclass adds its parent check
        // after it.
        validateAndSetTemplate(pItem);
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // nothing for now
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
