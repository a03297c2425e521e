package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.integration.PreviewItemDao;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.helper.GlobalModelHelper;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.business.service.resolvers.LinkResolver;
import com.galdalor.portal.foundation.business.service.transformers.DesignModeModelTransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.UserModelTransformationHelper;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The transformation of items for the preview of a version: the same steps as {@link TransformationHelperImpl}, but
 * the global model is built from the items of the version (the preview item dao), without the global model cache and
 * with the preview security helper and without the user model; every item of a version counts as published.
 */
@Component("previewTransformationHelper")
public class PreviewTransformationHelperImpl extends TransformationHelperImpl {

    /**
     * The qualifiers pick the preview variants of the dao, cache manager and security helper. The
     * design mode helper, link resolver and document resolver are injected by their ordinary
     * names.
     */
    @Autowired
    public PreviewTransformationHelperImpl(@Qualifier("previewItemDao") PreviewItemDao aPreviewItemDao,
                                           @Qualifier("previewGlobalModelCacheManager")
                                           GlobalModelCacheManager aPreviewGlobalModelCacheManager,
                                           UrlLevelCacheManager anUrlLevelCacheManager,
                                           GlobalModelHelper aGlobalModelHelper,
                                           @Qualifier("previewSecurityHelper") SecurityHelper aPreviewSecurityHelper,
                                           UserDao aUserDao,
                                           ApplicationConfiguration anApplicationConfiguration,
                                           @Qualifier("designModeModelTransformationHelper")
                                           DesignModeModelTransformationHelper aDesignModeModelTransformationHelper,
                                           @Qualifier("linkResolver") LinkResolver pLinkResolver,
                                           @Qualifier("documentResolver") DocumentResolver pDocumentResolver) {
        // The global model helper is built here with the preview dao and the preview cache
        // manager. It is therefore a separate instance from any bean of that type, and its
        // override applies to preview only.
        super(aPreviewItemDao,
                new GlobalModelTransformationHelperImpl(aPreviewItemDao, aPreviewGlobalModelCacheManager,
                        anUrlLevelCacheManager, aGlobalModelHelper, aPreviewSecurityHelper, aUserDao,
                        anApplicationConfiguration) {
                    /** A stored version keeps no publication status: it shows the items as they were published. */
                    @Override
                    protected PublishState setPublishState(Item pItem) {
                        // The state is written onto the item as well as returned, replacing
                        // whatever state the item carried.
                        pItem.setPublishState(PublishState.PUBLISHED);
                        return PublishState.PUBLISHED;
                    }
                },
                new UserModelTransformationHelper() {
                    /** The preview security helper gives no user rights: a version is shown as it was, read only. */
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T extends Item> T transformUserModel(GlobalModelCacheEntity<T> pGlobalModelCacheEntity) {
                        // Returns the item the entity holds, with no user-specific transformation
                        // applied. The unchecked cast relies on the entity's type parameter
                        // matching T.
                        return (T) pGlobalModelCacheEntity.getCachedItem();
                    }
                },
                aDesignModeModelTransformationHelper, pLinkResolver, pDocumentResolver);
    }
}
