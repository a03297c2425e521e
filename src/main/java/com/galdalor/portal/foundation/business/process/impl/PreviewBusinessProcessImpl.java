package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.caching.VersionBundleCache;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.integration.PreviewItemDao;
import com.galdalor.portal.foundation.business.integration.VersionDao;
import com.galdalor.portal.foundation.business.process.PreviewBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.transformers.TransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.impl.PreviewTransformationHelperImpl;
import com.galdalor.portal.foundation.business.utils.VersioningUtils;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.versioning.RestoreWarning;
import com.galdalor.portal.foundation.domain.versioning.RestoreWarnings;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business service for rendering preview.
 */
@Service("previewService")
public class PreviewBusinessProcessImpl implements PreviewBusinessProcess {
    private final transient VersionDao versionDao;
    private final transient PreviewItemDao previewItemDao;
    private final transient TransformationHelper previewTransformationHelper;
    private final transient ItemBusinessService<Template> templateBusinessService;
    private final transient LinkDao linkDao;
    private final transient VersionBundleCache versionBundleCache;
    private final transient ItemDao itemDao;

    /**
     * Constructor.
     *
     * @param pVersionDao
     *            The version dao.
     * @param pPreviewItemDao
     *            The preview item dao.
     * @param pPreviewTransformationHelper
     *            The preview transformation helper.
     * @param pTemplateBusinessService
     *            The template business service.
     * @param pLinkDao
     *            The link dao
     * @param pVersionBundleCache
     *            the version bundle cache
     * @param pItemDao
     *            the item dao
     */
    @Autowired
    public PreviewBusinessProcessImpl(final VersionDao pVersionDao, final PreviewItemDao pPreviewItemDao,
                                      final PreviewTransformationHelperImpl pPreviewTransformationHelper,
                                      @Qualifier("templateBusinessService")
                                              final ItemBusinessService<Template> pTemplateBusinessService,
                                      final LinkDao pLinkDao,
                                      final VersionBundleCache pVersionBundleCache,
                                      @Qualifier("itemDao")
                                              final ItemDao pItemDao) {
        versionDao = pVersionDao;
        previewItemDao = pPreviewItemDao;
        previewTransformationHelper = pPreviewTransformationHelper;
        templateBusinessService = pTemplateBusinessService;
        linkDao = pLinkDao;
        versionBundleCache = pVersionBundleCache;
        itemDao = pItemDao;
    }

    /**
     * Binds the link on the thread-local request context before anything else, so the link stays
     * there after return. The finally block clears only the preview context in the preview item
     * dao, never this link.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Page buildPageAtVersion(final String linkUuid, final String versionUuid)
            throws ItemNotFoundException, VersionNotFoundException, VersioningException {
        try {
            // Put the link on the thread-local request context.
            Link link = linkDao.getByUUID(linkUuid);
            ThreadLocalRequestContext.getContext().setCurrentLink(link);
            String pageUuid = link.getItemRef();
            // The bundle is looked up by page uuid and version uuid through the cache. A second
            // call with the same pair reuses the cached bundle, including extension items added to
            // it below.
            final VersionBundle pageBundle = getVersionBundle(versionUuid, pageUuid);
            Map<String, Item> mapItemsByName = VersioningUtils.bundleToMapOfItemsByName(pageBundle);

            Map<String, Item> mapExtensionItems = new HashMap<>();
            // Collect extension items first, so the bundle is not modified during iteration:
            for (Item item : mapItemsByName.values()) {
                // Extension items go into a separate map during this loop. Adding them to the
                // bundle while iterating its items would change the collection being walked.
                VersioningUtils.bottomUpSetExtensionHierarchy(item, previewItemDao, mapExtensionItems);
            }

            // check if we are previewing a page that has an extension or not:
            Page previewPage = pageBundle.getPages().get(0);
            boolean previewingExtendedPage = VersioningUtils.extendsSomeMasterPage(previewPage);

            // if so, add all extension items from the map
            if (previewingExtendedPage) {
                // Extension items are merged only when the previewed page extends a master page.
                // Otherwise the collected map is discarded.
                for (Item extendedItem : mapExtensionItems.values()) {
                    pageBundle.addItem(extendedItem);
                }
            }

            // Must run before the preview item dao's getByUUID below, which resolves items from
            // this bundle. The finally block undoes it, even when a step throws.
            previewItemDao.setPreviewContext(pageBundle, previewingExtendedPage);

            // Now rebuild preview item's using the preview item dao:
            Page flatPageRootItem = (Page) previewItemDao.getByUUID(pageBundle.getBundleItemUuid());

            // The flag passed to the transformation helper is always true here. Templates,
            // read-only security and cache metadata are applied to the transformed graph, in that
            // order.
            Page fullPageObjectGraph = previewTransformationHelper.transform(flatPageRootItem, true);

            VersioningUtils.lookupAndApplyTemplatesRecursively(fullPageObjectGraph, templateBusinessService);

            VersioningUtils.setReadOnlySecurityProfileRecursively(fullPageObjectGraph);
            VersioningUtils.addCacheMetadata(fullPageObjectGraph);

            return fullPageObjectGraph;
        } catch (ItemNotFoundException e) {
            // A missing item is rethrown as a VersioningException, so callers never see
            // ItemNotFoundException from this method despite the declared throws clause.
            throw new VersioningException(e.getMessage(), e);
        } catch (BackbaseConfigurationException e) {
            throw new VersioningException(e.getMessage(), e);
        } finally {
            // clear the preview context in the preview item dao again
            previewItemDao.clearPreviewContext();
        }
    }

    /**
     * Returns a version bundle that is identified by a linkUuid/versionUuid pair. If first checks if it
     * exist in the cache. If it exists then it is retrieved. If it does not exist then it retrieves it
     * from the version dao and caches it for later retrieving.
     *
     * @param versionUuid
     *            The version uuid.
     * @param linkUuid
     *            The link uuid.
     * @return A version bundle that is identified by a linkUuid/versionUuid pair
     * @throws BackbaseConfigurationException
     *             The backbase configuration exception
     */
    private VersionBundle getVersionBundle(final String versionUuid, final String linkUuid)
            throws BackbaseConfigurationException {
        // On a miss the bundle loaded from the version dao is cached as returned, with no null
        // check before the put.
        VersionBundle pageBundle = versionBundleCache.get(linkUuid, versionUuid);
        if (pageBundle == null) {
            pageBundle = versionDao.getVersionedBundle(linkUuid, versionUuid);
            versionBundleCache.put(linkUuid, versionUuid, pageBundle);
        }
        return pageBundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Link buildLinkAtVersion(final String linkUuid, final String versionUuid)
            throws VersionNotFoundException, VersioningException {
        try {
            final VersionBundle linkBundle = versionDao.getVersionedBundle(linkUuid, versionUuid);

            Map<String, Item> links = VersioningUtils.bundleToMapOfItemsByUuid(linkBundle);
            final Link versionedLink = (Link) links.get(linkUuid);
            // The bundle at that version may exist yet not contain the requested link. That case
            // is reported as a missing version, not a missing item.
            if (versionedLink == null) {
                throw new VersionNotFoundException("No version with uuid=" + versionUuid
                        + " could be found for link with uuid=" + linkUuid
                        + " although there did exist a versioned link bundle at that version.");
            }
            return versionedLink;
        } catch (BackbaseConfigurationException e) {

            throw new VersioningException(e.getMessage(), e);
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public RestoreWarnings getRestoreWarnings(final String pPageUuid,
                                              final String pVersionUuid) throws VersioningException,
            ItemNotFoundException {
        // Builds the full preview page, so this call also sets the current link on the
        // thread-local request context. Each missing catalog item becomes one MISSING warning. A
        // null or empty result yields an empty warnings object.
        Page previewPage = buildPageAtVersion(pPageUuid, pVersionUuid);
        List<VersioningUtils.PortalCatalogValidationContext.MissingItemInfo> missingItems =
                VersioningUtils.validateTreeAgainstPortalCatalog(previewPage, itemDao);

        RestoreWarnings warnings = new RestoreWarnings();
        if (missingItems != null && missingItems.size() > 0) {
            for (VersioningUtils.PortalCatalogValidationContext.MissingItemInfo item : missingItems) {
                warnings.add(new RestoreWarning(RestoreWarning.Reasons.MISSING.name(),
                        item.itemName, item.itemType, item.extendedItemName));
            }
        }
        return warnings;
    }

}
