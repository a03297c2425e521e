/*
 * Turns the page definition rules into rules for page instances. After the definition's pre-create
 * steps clear the parent, the context name given to preCreate becomes both the page's context item
 * and its parent. Structure validation adds a non-null parent check to the inherited template
 * step. Defaults, child rules and data validation come unchanged from PageDefinitionHandler, while
 * getKeys is overridden to report pageInstanceHandler.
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

/**
 * Item Handler for a {@link Page}.
 */
public class PageInstanceHandler extends PageDefinitionHandler {

    /**
     * Separate from PageDefinitionHandler's private logger, so warnings raised here are logged
     * under this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(PageInstanceHandler.class);

    @Autowired
    public PageInstanceHandler(@Qualifier("portalDao") final PortalDao portalDao,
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
        // This call must run before the assignments below, because the parent's preCreate sets
        // parentItemName to null; calling it afterwards would wipe the parent set here. Example:
        // preCreate(home, page) leaves both the context and the parent equal to home, whatever the
        // page held before.
        super.preCreate(pContextItemName, pItem);
        // If a page is of type page instance,it's context and parent items should be automatically set accordingly.
        pItem.setContextItemName(pContextItemName);
        // When we create a page instance, the parent of the page instance is the context
        pItem.setParentItemName(pContextItemName);
    }

    @Override
    public void validateStructureForType(final Page pItem) throws FoundationStructureException {
        super.validateStructureForType(pItem);
        // Template validation from the parent runs first. A page whose parent name is null is then
        // logged as a warning and rejected with FoundationStructureException, while an empty
        // string is not caught by this test.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.PAGE_INSTANCE_SHOULD_HAVE_PARENT,
                    pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format("Page instance [{0}-{1}]" +
                    " must have a parent", pItem.getContextItemName(), pItem.getName()));
        }
    }

    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("pageInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Replaces the inherited set, so this handler reports only pageInstanceHandler and not
     * pageDefinitionHandler.
     */
    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
