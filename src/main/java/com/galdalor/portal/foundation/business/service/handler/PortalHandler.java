/*
 * Supplies the Portal-specific hooks of the generic item handler: it fills in defaults from a
 * prototype bean, limits which children a portal may take, and reports one fixed key through
 * getKeys. The constructor passes every collaborator to AbstractItemHandler, and the class keeps
 * no state of its own beyond two static constants. Defaults are merged first, and the context name
 * is then forced on the merged item. The two validation hooks add no checks of their own.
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
 * A handler for {@link Portal} objects.
 *
 */
public class PortalHandler extends AbstractItemHandler<Portal> {
    /**
     * Used only to log a warning when a child of the wrong type is offered to a portal.
     */
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(PortalHandler.class);
    /**
     * A one-element unmodifiable set built once in the static block. getKeys hands out this same
     * instance on every call, so callers cannot change it.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("portalHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Forwards all collaborators unchanged to the base class and adds nothing else.
     */
    @Autowired
    public PortalHandler(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
            @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao,
                pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    protected void addDefaults(Portal pItem) {
        // The defaults come from the "portalDefaults" bean in the application context held by the
        // base class. The local variable is rebound to the item the merge returns, so the context
        // name below is set on that result.
        Portal portalWithDefaults =
                (Portal) applicationContext.getBean("portalDefaults");
        pItem = (Portal) itemHelper.mergeOnlyCreateMissingProperties(pItem, portalWithDefaults);

        // Context name of portal always [BBHOST].
        pItem.setContextItemName("[BBHOST]");
    }

    @Override
    protected void onBeforeAddChild(Portal pParent, Item pItem)
            throws FoundationStructureException {
        // Only PAGE and LINK children pass. For example, a WIDGET child causes a warning naming
        // the portal and the child, and then an exception that propagates out of this hook.
        if (pItem.getItemType() != ItemType.PAGE && pItem.getItemType() != ItemType.LINK) {
            LOGGER.warn(LogEvents.WARN.PORTAL_CHILD_HIERARCHY_VIOLATED,
                    pParent.getName(), pItem.getName());

            throw new FoundationStructureException(
                    "A Portal can only contain a Page or Link as a child."
                            + " (portal:" + pParent.getName()
                            + ", child: " + pItem.getName() + ")");
        }
    }

    /**
     * The empty body means portals get no structure check specific to their type.
     */
    @Override
    protected void validateStructureForType(Portal pItem) throws FoundationStructureException {
        // there is no need to do further validation.
    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
        // there is no need to do further validation.
    }

    /**
     * Returns the shared unmodifiable KEYS set, whose only element is "portalHandler".
     */
    public Set<String> getKeys() {
        return KEYS;
    }

}
