/*
 * Handles page instances, which, unlike page definitions, must sit under a parent. Creation first
 * runs the page-definition step, which clears the parent. It then sets both the context item name
 * and the parent name to the given context item name. Structure validation applies the inherited
 * template check and then rejects a page whose parent name is null.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Page;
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

public class PageInstanceHandler extends PageDefinitionHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PageInstanceHandler.class);
    /**
     * This class's own private key set, so getKeys on an instance handler returns only
     * "pageInstanceHandler" and not the definition handler's key.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("pageInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public PageInstanceHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("itemDao") ItemDao itemDao,
            TemplateDao templateDao, @Qualifier("itemHelper") ItemHelper itemHelper,
            @Qualifier("securityHelper") SecurityHelper securityHelper, TagDao pTagDao,
            UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, itemDao, templateDao, itemHelper, securityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }
    
    @Override
    protected void preCreate(String pContextItemName, Page pItem) throws ItemNotFoundException, ItemLockedException {
        // This call must stay first, because the parent pre-create sets the parent name to null
        // and would undo an earlier assignment. Example: context "shop" leaves the item with
        // context "shop" and parent "shop", whatever it carried before.
        super.preCreate(pContextItemName, pItem);
        pItem.setContextItemName(pContextItemName);
        // page instances get the context item as parent.
        pItem.setParentItemName(pContextItemName);
    }

    @Override
    public void validateStructureForType(Page pItem) throws FoundationStructureException {
        // After preCreate the parent equals the context item name, so this check fails when that
        // name was null or when the item is validated without passing through preCreate. The
        // message names the context item and the page.
        super.validateStructureForType(pItem);
        // a parent is mandatory for PIs.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.PAGE_INSTANCE_SHOULD_HAVE_PARENT, pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format("Page instance [{0}-{1}] must have a parent",
                    pItem.getContextItemName(), pItem.getName()));
        }
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
