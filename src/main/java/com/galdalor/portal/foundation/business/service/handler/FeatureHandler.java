/*
 * Plugs Feature items into the shared item handling of AbstractItemHandler without adding rules of
 * its own. Every validation hook, the defaults hook and the child hook are left empty, so a
 * Feature gets no type-specific structure or data checks, receives no merged defaults and accepts
 * any child. The constructor only forwards its injected collaborators, and getKeys reports the
 * single key featureInstanceHandler.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.AbstractItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Feature;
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
 * Item Handler for a {@link Feature}.
 */
public class FeatureHandler extends AbstractItemHandler<Feature> {


    /**
     * Passes all nine collaborators to the base class unchanged and in the same order. The
     * qualifiers pick the portalDao, itemDao, itemHelper and securityHelper beans by name, while
     * the other parameters are matched by type.
     */
    @Autowired
    public FeatureHandler(@Qualifier("portalDao") final PortalDao pPortalDao,
                          @Qualifier("itemDao") final ItemDao pItemDao,
                          final TemplateDao pTemplateDao,
                          @Qualifier("itemHelper") final ItemHelper pItemHelper,
                          @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
                          final TagDao pTagDao,
                          final UUIDGenerationService pUuidGenerationService,
                          final DeletedPageItemDao pDeletedPageItemDao,
                          final ApplicationConfiguration pApplicationConfiguration) {
        super(pPortalDao, pItemDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenerationService, pDeletedPageItemDao, pApplicationConfiguration);
    }

    /**
     * Empty, so a Feature passes structure validation for its type without any check.
     */
    @Override
    protected void validateStructureForType(Feature pItem) throws FoundationStructureException {

    }

    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {

    }

    @Override
    protected void addDefaults(Feature pItem) {
        // Do nothing
    }

    /**
     * Because this is empty, any item of any type may be added under a Feature.
     */
    @Override
    protected void onBeforeAddChild(final Feature pParent, final Item pItem) throws FoundationStructureException {
        // Do nothing
    }

    /**
     * Built once in the static block below and wrapped as unmodifiable, so every getKeys call
     * returns the same instance and any attempt to change it throws UnsupportedOperationException.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("featureInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    public Set<String> getKeys() {
        return KEYS;
    }

}
