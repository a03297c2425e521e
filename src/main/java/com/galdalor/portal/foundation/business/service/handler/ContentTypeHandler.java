/*
 * Handles content type items as leaves of the tree: onBeforeAddChild refuses every child without
 * looking at it, logging the parent's context and name before throwing. Defaults, type-specific
 * data validation and structure validation are empty hooks, so this handler adds no checks in
 * those steps. getKeys exposes the single key contentTypeHandler, held in an unmodifiable
 * one-element set.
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
import com.galdalor.portal.foundation.domain.model.ContentType;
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

public class ContentTypeHandler extends AbstractItemHandler<ContentType> { //NOSONAR

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentTypeHandler.class);

    /**
     * Unmodifiable, so the set handed out by getKeys cannot be altered by callers.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("contentTypeHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }


    @Autowired
    public ContentTypeHandler(@Qualifier("portalDao") PortalDao pPortalDao, @Qualifier("itemDao") ItemDao pItemDao,
                              TemplateDao pTemplateDao, @Qualifier("itemHelper") ItemHelper pItemHelper,
                              @Qualifier("securityHelper") SecurityHelper pSecurityHelper, TagDao pTagDao,
                              UUIDGenerationService pUuidGenerationService, final DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenerationService,
                pDeletedPageItemDao,pApplicationConfiguration);
    }


    @Override
    protected void addDefaults(ContentType item) {
        // Not implemented
    }


    @Override
    protected void onBeforeAddChild(ContentType parent, Item child)
            throws FoundationStructureException {
        // The child's type is never checked, so even another content type is refused. The message
        // names the parent as [context-name]; for example, adding anything under content type
        // article in context site gives "Content Type [site-article] cannot have child items".
        LOGGER.warn(LogEvents.WARN.CONTENTTYPE_CHILD_HIERARCHY_VIOLATED,
                new Object[]{parent.getContextItemName(), parent.getName()});
        throw new FoundationStructureException(MessageFormat.format("Content Type [{0}-{1}] cannot have child items",
                parent.getContextItemName(), parent.getName()));
    }


    @Override
    protected void validateDataTypeSpecific(Item item) throws FoundationDataException {
    }

    @Override
    public void validateStructureForType(final ContentType pItem) throws FoundationStructureException {
        // Not implemented
    }

    public Set<String> getKeys() {
        return KEYS;
    }

}
