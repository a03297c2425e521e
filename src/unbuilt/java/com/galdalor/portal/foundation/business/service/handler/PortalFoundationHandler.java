/*
 * Handles PortalFoundation items by accepting children of only eight listed item types, and leaves
 * defaults and both validation hooks empty. The accepted types live in a static set that the
 * constructor fills, so the set is empty until the first instance is built and is shared by all
 * instances. getKeys reports one fixed key.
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
 * A handler for {@link PortalFoundation} objects; only accepts children of known item types.
 */
public class PortalFoundationHandler extends AbstractItemHandler<PortalFoundation> {
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(PortalFoundationHandler.class);
    /**
     * A static, mutable set that starts empty and is filled only by the constructor. Building a
     * second handler re-adds the same eight types, and the set ignores them as duplicates.
     */
    private static final Set<ItemType> KNOWN_ITEM_TYPES = new HashSet<ItemType>();
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("portalFoundationHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public PortalFoundationHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenService,
            DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao,
                pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
        // Lists PORTAL, PAGE, WIDGET, CONTAINER, TEMPLATE, CONTENTTYPE, CONTENTREPOSITORY and
        // FEATURE. LINK is not among them.
        KNOWN_ITEM_TYPES.addAll(Arrays.asList(new ItemType[] {ItemType.PORTAL, ItemType.PAGE,
                ItemType.WIDGET, ItemType.CONTAINER, ItemType.TEMPLATE, ItemType.CONTENTTYPE,
                ItemType.CONTENTREPOSITORY, ItemType.FEATURE }));
    }

    @Override
    protected void onBeforeAddChild(PortalFoundation pParent, Item pItem)
            throws FoundationStructureException {
        // For example, a PAGE child passes, while a LINK child is rejected. The warning and the
        // exception message both include the item's toString form rather than just its name.
        if (!KNOWN_ITEM_TYPES.contains(pItem.getItemType())) {
            LOGGER.warn(LogEvents.WARN.FOUNDATION_HANDLER_UNKNOWN_OBJECT, pItem);

            throw new FoundationStructureException(
                    "Undefined object type for Portalfoundation: Object " + pItem);
        }
    }

    /**
     * No defaults are added to PortalFoundation items.
     */
    @Override
    protected void addDefaults(PortalFoundation pItem) {

    }

    /**
     * PortalFoundation items get no data checks specific to their type.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {

    }

    /**
     * PortalFoundation items get no structure checks specific to their type.
     */
    @Override
    protected void validateStructureForType(PortalFoundation pItem)
            throws FoundationStructureException {

    }

    /**
     * Returns the shared unmodifiable KEYS set, whose only element is "portalFoundationHandler".
     */
    public Set<String> getKeys() {
        return KEYS;
    }

}
