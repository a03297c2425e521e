/*
 * Handles portal items by supplying their defaults, limiting which item types may be added beneath
 * a portal, and reporting a fixed key set. Defaults come from the "portalDefaults" bean in the
 * application context and are merged through itemHelper. The context item name is then forced to a
 * fixed value. Children are checked in onBeforeAddChild, which logs and throws for anything other
 * than a page or link. The two validation hooks are empty, so portals get only the checks the base
 * class performs.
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
import com.galdalor.portal.foundation.domain.model.Portal;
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
 * Handler implementation used for items of type {@link ItemType#PORTAL}
 * 
 * 
 */
public class PortalHandler extends AbstractItemHandler<Portal> {

    /**
     * Static logger, used only for the warning written when a child type is rejected.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalHandler.class);

    /**
     * Read-only key set built once in the static block, so every getKeys call returns the same
     * instance.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("portalHandler");
        // The wrapper makes the shared constant read-only, so a caller that tries to add or remove
        // a key gets an UnsupportedOperationException.
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * PortalHandler constructor
     * 
     * @param portalDao
     *            PortalDao implementation
     * @param itemDao
     *            ItemDao implementation
     * @param itemHelper
     *            ItemHelper implementation
     * @param securityHelper
     *            SecurityHelper implementation
     * @param pUuidGenService
     *            UUIDGenerationService implementation
     */
    @Autowired
    public PortalHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, final TagDao pTagDao,
            final UUIDGenerationService pUuidGenService,
            final DeletedPageItemDao pDeletedPageItemDao,
            final ApplicationConfiguration pApplicationConfiguration) {
        // Every collaborator is passed straight to the base class, and this handler keeps no state
        // of its own.
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    protected void addDefaults(Portal pItem) {
        // The bean is fetched from the application context on each call, and the cast fails with a
        // ClassCastException if it is not a Portal.
        final Portal portalWithDefaults = (Portal) applicationContext.getBean("portalDefaults");
        // The returned item replaces the local reference, so the context item name below is set on
        // the merge result.
        pItem = (Portal) itemHelper.mergeOnlyCreateMissingProperties(pItem, portalWithDefaults);

        // overwrite context item name always with default
        pItem.setContextItemName("[BBHOST]");
    }

    /**
     * Only PAGE and LINK are allowed as children. For example, adding a WIDGET child logs the
     * hierarchy warning with the portal and child names and throws FoundationStructureException
     * naming both.
     */
    @Override
    protected void onBeforeAddChild(final Portal pParent, final Item pItem)
            throws FoundationStructureException {
        // only pages or links can be added to a portal.
        if (!(pItem.getItemType() == ItemType.PAGE || pItem.getItemType() == ItemType.LINK)) {
            LOGGER.warn(LogEvents.WARN.PORTAL_CHILD_HIERARCHY_VIOLATED, pParent.getName(),
                    pItem.getName());
            throw new FoundationStructureException("A Portal can only contain a Page or Link as a "
                    + "child." + " (portal:" + pParent.getName() + ", child: " + pItem.getName()
                    + ")");
        }
    }

    @Override
    protected void validateStructureForType(Portal pItem) throws FoundationStructureException {
        // no validations specific to portal
    }

    @Override
    protected void validateDataTypeSpecific(final Item pItem) throws FoundationDataException {
        // no validations specific to portal
    }

    /**
     * Returns the shared KEYS constant, whose only entry is "portalHandler".
     */
    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
