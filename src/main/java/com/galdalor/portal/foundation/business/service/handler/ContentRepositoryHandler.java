/*
 * Handles content repository items, whose only enforced rule is on children: onBeforeAddChild
 * accepts a child only when its item type is CONTENTTYPE, and otherwise logs a warning and throws.
 * The hooks for defaults, type-specific data validation and structure validation are empty, so
 * this handler adds nothing in those steps. getKeys exposes the single key
 * contentRepositoryHandler.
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
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ItemType;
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

public class ContentRepositoryHandler extends AbstractItemHandler<ContentRepository> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentRepositoryHandler.class);

    /**
     * Holds one key and is wrapped as unmodifiable, so the set returned by getKeys cannot change.
     */
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("contentRepositoryHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }


    /**
     * Spring injects the collaborators, by qualifier where one is given, and every one of them
     * goes unchanged to AbstractItemHandler.
     */
    @Autowired
    public ContentRepositoryHandler(@Qualifier("portalDao") PortalDao pPortalDao, @Qualifier("itemDao") ItemDao pItemDao,
                                    TemplateDao pTemplateDao, @Qualifier("itemHelper") ItemHelper pItemHelper,
                                    @Qualifier("securityHelper") SecurityHelper pSecurityHelper, TagDao pTagDao,
                                    UUIDGenerationService pUuidGenerationService, final DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenerationService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }


    @Override
    protected void addDefaults(ContentRepository item) {
        // Not implemented
    }


    @Override
    protected void onBeforeAddChild(ContentRepository parent, Item child)
            throws FoundationStructureException {
        // The check compares getItemType with CONTENTTYPE, while the warning and the message
        // report getType. A repository receiving a ContentType passes; adding a Container to a
        // repository is refused, with the repository's context and name in the message.
        if (child.getItemType() != ItemType.CONTENTTYPE) {
            LOGGER.warn(LogEvents.WARN.CONTENT_REPOSITORY_CHILD_NOT_ALLOWED, new Object[]{child.getType()});
            throw new FoundationStructureException("ContentRepository [" + parent.getContextItemName() + "-" + parent.getName()
                    + "] can not contain items of type " + child.getType());
        }
    }


    @Override
    protected void validateDataTypeSpecific(Item item) throws FoundationDataException {
        // Not implemented

    }

    @Override
    public void validateStructureForType(final ContentRepository pItem) throws FoundationStructureException {
        // Not implemented
    }

    public Set<String> getKeys() {
        return KEYS;
    }

}
