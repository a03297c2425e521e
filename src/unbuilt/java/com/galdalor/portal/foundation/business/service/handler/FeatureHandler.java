/*
 * Handles feature items without adding any rules of its own. The structure check, data check,
 * defaults and child-addition hooks are all empty, so whatever the generic item handler base does
 * is the only handling a feature gets. Its one piece of state is the key set it reports.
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
 * Takes care of validating and adding default properties to all types of feature instances.
 *
 */
public class FeatureHandler extends AbstractItemHandler<Feature> {

    /**
     * Holds exactly one key, "featureInstanceHandler", which is set once in the static block and
     * then made unmodifiable.
     */
    private static final Set<String> KEYS;

    /**
     * KEYS defines the keys of {@link FeatureHandler}
     */
    static {
        Set<String> tmpKeys = new HashSet<>(
                1);
        tmpKeys.add("featureInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }


    /**
     * The suppression silences a static-analysis rule on this constructor; all nine parameters are
     * forwarded unchanged to the base.
     */
    @SuppressWarnings("squid:S00107")
    @Autowired
    public FeatureHandler(@Qualifier(value = "portalDao") PortalDao pPortalDao,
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
     * No structure checks are made for features.
     */
    @Override
    protected void validateStructureForType(Feature pItem) throws FoundationStructureException {

    }

    /**
     * No data checks are made for features.
     */
    @Override
    protected void validateDataTypeSpecific(Item pItem) throws FoundationDataException {

    }

    /**
     * Leaves the item as given, so features get no default properties.
     */
    @Override
    protected void addDefaults(Feature pItem) {

    }

    /**
     * Accepts any child without a type check, unlike the container and content repository
     * handlers, so this hook never blocks an item from being added beneath a feature.
     */
    @Override
    protected void onBeforeAddChild(Feature pParent, Item pItem) throws FoundationStructureException {
    }

    @Override
    public Set<String> getKeys() {
        // Returns the shared unmodifiable set, so callers cannot change the keys.
        return KEYS;
    }
}
