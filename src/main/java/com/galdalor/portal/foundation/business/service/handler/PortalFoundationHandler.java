/*
 * Guards the structure of a portal foundation item. Before a child is added, its item type must be
 * one of eight accepted types: portal, page, widget, container, template, content type, content
 * repository or feature. Any other type is logged as a warning and a FoundationStructureException
 * aborts the add. The defaults, data-type and type-specific structure hooks are empty overrides,
 * so they add nothing for this item type. getKeys returns a fixed one-element set naming the
 * handler.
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
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 
 * Handler for a <code>PortalFoundation</code> object.
 * 
 */
public class PortalFoundationHandler extends AbstractItemHandler<PortalFoundation> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalFoundationHandler.class);
    /**
     * Shared by every instance and filled by the constructor, not by a static block.
     * HashSet.addAll ignores duplicates, so building the handler more than once still leaves
     * exactly the eight types.
     */
    private static final Set<ItemType> KNOWN_ITEM_TYPES = new HashSet<ItemType>();

    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("portalFoundationHandler");
        // Built once and wrapped unmodifiable, so code that receives it from getKeys cannot add or
        // remove keys.
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public PortalFoundationHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("itemDao") ItemDao itemDao,
            TemplateDao templateDao, @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
        // Until a handler has been constructed this set is empty, and onBeforeAddChild would
        // reject every child type.
        KNOWN_ITEM_TYPES.addAll(Arrays.asList(ItemType.PORTAL, ItemType.PAGE, ItemType.WIDGET, ItemType.CONTAINER,
                ItemType.TEMPLATE, ItemType.CONTENTTYPE, ItemType.CONTENTREPOSITORY, ItemType.FEATURE));
    }

    @Override
    protected void onBeforeAddChild(PortalFoundation pParent, Item pItem) throws FoundationStructureException {
        // Checks the child's item type, not its class. For example, a LINK or PORTALFOUNDATION
        // child is not in the set, so it is logged and refused before anything is attached.
        if (!KNOWN_ITEM_TYPES.contains(pItem.getItemType())) {
            LOGGER.warn(LogEvents.WARN.FOUNDATION_HANDLER_UNKNOWN_OBJECT, pItem);
            throw new FoundationStructureException("Undefined object type for Portalfoundation: Object " + pItem);
        }
    }

    @Override
    protected void addDefaults(PortalFoundation pItem) {
        // No defaults needed yet
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // nop
    }

    @Override
    protected void validateStructureForType(PortalFoundation pItem) throws FoundationStructureException {

    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
