/*
 * Extends the link definition rules for links used as instances. Creation still runs every
 * inherited link check, and afterwards a link with no parent name gets the context name as its
 * parent. Structure validation additionally refuses a link whose parent name is null. getKeys is
 * overridden so this handler reports only linkInstanceHandler rather than its parent's key.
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
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * Item Handler for a {@link Link}.
 */
public class LinkInstanceHandler extends LinkDefinitionHandler {

    /**
     * Separate from LinkDefinitionHandler's private logger, so warnings raised here are logged
     * under this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkInstanceHandler.class);

    @Autowired
    public LinkInstanceHandler(@Qualifier("portalDao") final PortalDao portalDao,
                               @Qualifier("linkDao") final LinkDao pLinkDao,
                               final TemplateDao pTemplateDao,
                               @Qualifier("itemHelper") final ItemHelper pItemHelper,
                               @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
                               final TagDao pTagDao,
                               final UUIDGenerationService pUuidGenService,
                               final DeletedPageItemDao pDeletedPageItemDao,
                               final ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, pLinkDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    protected void preCreate(final String pContext, final Link pItem)
            throws ItemNotFoundException, ItemLockedException {
        // The inherited pre-create checks run first, and the parent fallback is applied only after
        // they pass. Example: creating in context portalA with a null, empty or whitespace parent
        // name sets parentItemName to portalA, while a parent name that is already given is kept.
        super.preCreate(pContext, pItem);
        if (!StringUtils.hasText(pItem.getParentItemName())) {
            pItem.setParentItemName(pContext);
        }
    }

    @Override
    public void validateStructureForType(Link pItem) throws FoundationStructureException {
        super.validateStructureForType(pItem);
        // Only null is refused here; an empty or whitespace parent name passes this test. The
        // warning and the exception both name the link by its context item name and name.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.LINK_INSTANCE_SHOULD_HAVE_PARENT, pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format("Link instance [{0}-{1}] must have a parent", pItem.getContextItemName(), pItem.getName()));
        }
    }

    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("linkInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Overrides the inherited keys, so the set holds only linkInstanceHandler and not
     * linkDefinitionHandler.
     */
    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
