/*
 * Handles content repository items. Their only structural rule is on children: a child may be
 * added only if its item type is CONTENTTYPE. No defaults are added and there are no type-specific
 * structure or data checks, so those hooks are left empty.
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

/**
 * Takes care of the validation and default properties of all types of ContentRepository items.
 */
public class ContentRepositoryHandler extends AbstractItemHandler<ContentRepository> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentRepositoryHandler.class);

    /**
     * Holds exactly one key, "contentRepositoryHandler", in an unmodifiable single-entry set that
     * every getKeys call shares.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<>(
                1);
        tmpKeys.add("contentRepositoryHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Forwards all collaborators unchanged to the generic item handler base and keeps none of them
     * here; the qualifiers bind four parameters to beans by name.
     */
    @Autowired
    public ContentRepositoryHandler(@Qualifier(value = "portalDao") PortalDao pPortalDao,
            @Qualifier(value = "itemDao") ItemDao pItemDao,
            TemplateDao pTemplateDao,
            @Qualifier(value = "itemHelper") ItemHelper pItemHelper,
            @Qualifier(value = "securityHelper") SecurityHelper pSecurityHelper,
            TagDao pTagDao, UUIDGenerationService pUuidGenerationService, DeletedPageItemDao pDeletedPageItemDao,
            ApplicationConfiguration pApplicationConfiguration) {

        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenerationService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Leaves the item as given, so content repositories get no default properties.
     */
    @Override
    protected void addDefaults(ContentRepository pItem) {
    }

    @Override
    protected void onBeforeAddChild(ContentRepository pParent, Item pItem) throws FoundationStructureException {
        // Validate type of the child being added
        if (pItem.getItemType() != ItemType.CONTENTTYPE) {
            LOGGER.warn(LogEvents.WARN.CONTENT_REPOSITORY_CHILD_NOT_ALLOWED, pItem.getType());
            throw new FoundationStructureException(
                    "ContentRepository [" + pParent.getContextItemName() + "-" + pParent.getName()
                            + "] can not contain items of type " + pItem.getType());
        }
    }

    /**
     * No data checks are made for content repositories.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {
    }
    
    /**
     * No structure checks are made; the only structural rule is the child type test above.
     */
    @Override
    public void validateStructureForType(ContentRepository pItem) throws FoundationStructureException {
    }

    @Override
    public Set<String> getKeys() {
        // Returns the shared unmodifiable set, so callers cannot add or remove keys.
        return KEYS;
    }

}
