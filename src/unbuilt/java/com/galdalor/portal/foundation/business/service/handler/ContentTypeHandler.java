/*
 * Handles content type items, which are leaves in the item tree: every attempt to add a child to
 * one fails with a structure exception. The other hooks do nothing, so content types get no
 * default properties and no extra structure or data checks.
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

/**
 * Takes care of the validation and default properties of all types of ContentType items.
 * 
 *
 */
public class ContentTypeHandler extends AbstractItemHandler<ContentType> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentTypeHandler.class);

    /**
     * Holds exactly one key, "contentTypeHandler", in an unmodifiable single-entry set that every
     * getKeys call shares.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<>(
                1);
        tmpKeys.add("contentTypeHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Forwards all collaborators unchanged to the generic item handler base; the qualifiers bind
     * four parameters to beans by name.
     */
    @Autowired
    public ContentTypeHandler(@Qualifier(value = "portalDao") PortalDao pPortalDao,
            @Qualifier(value = "itemDao") ItemDao pItemDao,
            TemplateDao pTemplateDao,
            @Qualifier(value = "itemHelper") ItemHelper pItemHelper,
            @Qualifier(value = "securityHelper") SecurityHelper pSecurityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenerationService,
            DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenerationService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Leaves the item as given, so content types get no default properties.
     */
    @Override
    protected void addDefaults(ContentType pItem) {
    }

    @Override
    protected void onBeforeAddChild(ContentType pParent, Item pItem) throws FoundationStructureException {
        // No condition is tested, so the child's type does not matter. Every call logs a warning
        // with the parent's context item name and name, then throws. Example: for parent "news" in
        // context "site", the message is "Content Type [site-news] cannot have child items".
        LOGGER.warn(LogEvents.WARN.CONTENTTYPE_CHILD_HIERARCHY_VIOLATED,
                pParent.getContextItemName(), pParent.getName());
        throw new FoundationStructureException(MessageFormat.format("Content Type [{0}-{1}] cannot have child items",
                pParent.getContextItemName(), pParent.getName()));
    }

    /**
     * No data checks are made for content types.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
    }

    /**
     * No structure checks are made; the ban on children above is the only rule.
     */
    @Override
    public void validateStructureForType(ContentType pItem) throws FoundationStructureException {
    }

    @Override
    public Set<String> getKeys() {
        // Returns the shared unmodifiable set, so callers cannot change the keys.
        return KEYS;
    }
}
