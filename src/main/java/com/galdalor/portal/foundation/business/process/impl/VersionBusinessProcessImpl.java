package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.enums.VersionStatuses;
import com.galdalor.portal.foundation.business.exceptions.ContentVersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.PublishingException;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.exceptions.VersioningRuntimeException;
import com.galdalor.portal.foundation.business.integration.VersionDao;
import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.PublishingBusinessProcess;
import com.galdalor.portal.foundation.business.process.VersionBusinessProcess;
import com.galdalor.portal.foundation.business.process.helper.ImportExportHelper;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.business.utils.ContainerUtils;
import com.galdalor.portal.foundation.business.utils.VersioningUtils;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.PublishResult;
import com.galdalor.portal.foundation.domain.versioning.PackageType;
import com.galdalor.portal.foundation.domain.versioning.PublishBundle;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.domain.versioning.Versions;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.SecurityProfile;
import com.galdalor.portal.manager.versioning.logging.ErrorLogEvents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("versionBusinessService")
public class VersionBusinessProcessImpl implements VersionBusinessProcess {
    /**
     * Local logger instance.
     */
    private static final StrictLogger LOG = LoggerFactory.PM.logger(VersionBusinessProcessImpl.class);

    private final transient VersionDao versionDao;
    private final transient PublishingBusinessProcess publishingBusinessProcess;
    private final transient ItemBusinessService itemBusinessService;
    private final transient Marshaller marshaller;
    private final transient VersioningUtils versioningUtils;
    private final transient LinkDao linkDao;
    private final transient UnsecuredItemDao unsecuredItemDao;
    private final transient CustomLinkBusinessProcess customLinkBusinessProcess;
    private final transient LinkBusinessService linkBusinessService;
    private final transient SecurityHelper securityHelper;
    private final transient GlobalModelCacheManager globalModelCacheManager;
    private final transient UrlLevelCacheManager urlLevelCacheManager;
    private final transient RepositoryResolver repoResolver;

    @Autowired
    public VersionBusinessProcessImpl(
            final PublishingBusinessProcess pPublishingBusinessProcess,
            @Qualifier("itemBusinessService") final ItemBusinessService<Page> pitemBusinessService,
            @Qualifier("jaxb2Marshaller") final Marshaller pMarshaller, final VersionDao pVersionDao,
            final LinkDao pLinkDao, @Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao,
            final CustomLinkBusinessProcess pCustomLinkBusinessProcess,
            final LinkBusinessService pLinkBusinessService,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper, final VersioningUtils pVersioningUtils,
            @Qualifier("globalModelCacheManager") final GlobalModelCacheManager pGlobalModelCacheManager,
            final UrlLevelCacheManager pUrlLevelCacheManager, final RepositoryResolver repoResolver) {
        this.publishingBusinessProcess = pPublishingBusinessProcess;
        this.itemBusinessService = pitemBusinessService;
        this.marshaller = pMarshaller;
        this.versionDao = pVersionDao;
        this.versioningUtils = pVersioningUtils;
        this.linkDao = pLinkDao;
        this.unsecuredItemDao = pUnsecuredItemDao;
        this.customLinkBusinessProcess = pCustomLinkBusinessProcess;
        this.linkBusinessService = pLinkBusinessService;
        this.securityHelper = pSecurityHelper;
        this.globalModelCacheManager = pGlobalModelCacheManager;
        this.urlLevelCacheManager = pUrlLevelCacheManager;
        this.repoResolver = repoResolver;
    }

    /**
     * Create version of publish packages from their items.
     * This is basically a glue layer between PublishBusinessProcess and VersionDao.
     *
     * @param user user who creates the versions
     * @param pItemRefs collection of item reference objects
     * @param versionStatus intended {@link VersionStatuses} for the new version
     * @param approvalMessage the approval message in the version object
     * @throws ItemNotFoundException contextItem of one of the package-item was not found in repository
     * @throws VersioningException other error occurred
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = { RuntimeException.class, Exception.class })
    public void createVersionsFromPublishedPackageItems(final String user, final ItemRefs pItemRefs,
            final VersionStatuses versionStatus, final String approvalMessage) throws ItemNotFoundException,
    VersioningException {

        // Reads the context item name from the first entry of the item refs; it is used below to
        // resolve every content reference to its repository.
        LOG.debug("createVersionsFromPublishedPackageItems({},{} ItemRefs)", user, pItemRefs.size());

        // get context item name.
        final String contextItemName = pItemRefs.get(0).getContextItemName();

        // create a monolithic master bundle from the itemRefs.
        final PublishBundle masterBundle = createPublishBundle(pItemRefs);
        // map all items in the master bundle by name.
        final Map<String, Item> mapAllItemsInMasterBundle = VersioningUtils.bundleToMapOfItemsByName(masterBundle);
        // create grouped bundles to save individually per Page and Link.

        final Map<String, VersionBundle> mapOfPageSubBundle = splitIntoPageLevelBundles(masterBundle,
                mapAllItemsInMasterBundle);

        // Link bundles cover the regular links of the master bundle plus every alias link that
        // refers to the same item, so aliases get their own version entry too.
        final List<VersionBundle> mapOfLinkSubBundle = createLinkBundles(masterBundle);

        // collate the content references of all page sub bundles
        final List<BasePropertyValue> contentReferences = new ArrayList<BasePropertyValue>();
        // Only page-level bundles contribute content references; link bundles are not scanned.
        for (final VersionBundle versionBundle : mapOfPageSubBundle.values()) {
            contentReferences.addAll(VersioningUtils.collateContentReferences(versionBundle));
        }
        // deduplicate references using set.
        final Set<String> deduplicatedReferences = new HashSet<String>();
        for (final BasePropertyValue contentReference : contentReferences) {
            deduplicatedReferences.add(contentReference.getInternalValue());
        }
        final Set<String> resolvedReferences = new HashSet<String>();
        for (final String reference : deduplicatedReferences) {
            final String resolveRepository = repoResolver.resolveRepository(contextItemName, reference);
            resolvedReferences.add(resolveRepository);
        }
        // Asks the content services to version all resolved references in one call; the returned
        // mapping is keyed by the resolved reference without its "cs:" prefix.
        final Map<String, String> mappingInContentServices = versionDao.versionContent(resolvedReferences).getMapping();
        final Map<String, String> headVersionToOldVersion = new HashMap<String, String>();
        final Map<String, String> oldVersionToHeadVersion = new HashMap<String, String>();
        for (String headVersion : deduplicatedReferences) {
            final String resolvedHeadVersion = repoResolver.resolveRepository(contextItemName, headVersion);
            // For example, a resolved reference "cs:r:42" gives the key "r:42".
            final String headReferenceWithoutCs = StringUtils.substringAfter(resolvedHeadVersion, "cs:");
            final String mappingValue = mappingInContentServices.get(headReferenceWithoutCs);
            // substringAfterLast returns null for a null input, so a null here means the content
            // services returned no mapping for this reference.
            String oldVersionId = StringUtils.substringAfterLast(mappingValue, ":");
            if (oldVersionId == null) {
                // Without a mapping, the id after the first ":" of the stripped reference is kept.
                // For example, "r:42" keeps "42", so the old version equals the head.
                oldVersionId = StringUtils.substringAfter(headReferenceWithoutCs, ":");
            }
            // Keeps the original unresolved reference up to its last ":" and swaps in the version
            // id. For example, with mapping value "r:42:7", head "x:y:42" becomes "x:y:7".
            final String oldVersion = StringUtils.substringBeforeLast(headVersion, ":") + ":" + oldVersionId;
            LOG.debug("headVersionToOldVersion.put({},{})", headVersion, oldVersion);
            headVersionToOldVersion.put(headVersion, oldVersion);
            LOG.debug("oldVersionToHeadVersion.put({},{})", oldVersion, headVersion);
            // The inverse map is needed after storing to put every reference back to its head
            // value.
            oldVersionToHeadVersion.put(oldVersion, headVersion);
        }
        // Content references are temporarily pointed at their frozen versions, so the zipped
        // bundles capture the content as it is now, not the moving head.
        versionize(contentReferences, headVersionToOldVersion);
        // a new global "publish"-id is created
        // this id groups the bundles in content-services
        final String publishId = UUID.randomUUID().toString();
        createVersionZipsAndStoreInContentServices(user, publishId, mapOfPageSubBundle.values(), versionStatus,
                approvalMessage);
        createVersionZipsAndStoreInContentServices(user, publishId, mapOfLinkSubBundle, versionStatus, approvalMessage);
        // Runs only if storing did not throw. It puts the in-memory references back to their head
        // values, since these item objects come from the export and are not meant to keep
        // versioned references.
        unversionize(contentReferences, oldVersionToHeadVersion);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void restoreVersion(final String linkItemUuid, final String versionId) throws VersionNotFoundException,
    ContentVersionNotFoundException, ContentItemNotFoundException, VersioningException {
        LOG.debug("restoreVersion({},{})", linkItemUuid, versionId);
        try {
            // Always have to publish the restored version
            final PublishResult results = new PublishResult();

            // Special handling required: page to restore must have its content restored and previous items also
            // removed.
            // STEP1: publish the target link (will be the PAGE bundle lateron, based on itemRef)
            Bundle resoreBundle = versionDao.getVersionedBundle(linkItemUuid, versionId);
            // The versioned link bundle is expected to hold the restored link as its first link.
            Link restoredLink = resoreBundle.getLinks().get(0);

            // check if are not going to introduce a cycle
            final Link link = ContainerUtils.detectCycle(linkDao, restoredLink);
            if (link != null) {
                throw new VersioningException("This restore will result in a cycle, restore " + link.getTitle()
                        + " first");
            }
            // prepare link for publish
            VersioningUtils.setPublishAction(resoreBundle, PublishActionType.PUBLISH);
            // publish link
            versioningUtils.debugBundleToXmlIfEnabled(LOG, "SELF-PUBLISH VERSION OF THE PAGE LINK", resoreBundle);
            publishingBusinessProcess.executePublishingProcess(resoreBundle, results);

            // Re-reads the link after the first publish, so the item ref and context come from the
            // live repository state.
            final Link liveLinkToExport = (Link) unsecuredItemDao.getByUUID(linkItemUuid);
            final String itemRef = liveLinkToExport.getItemRef();

            // only a link referring to a page has a page to restore
            if (itemRef != null) {
                LOG.debug("Link {} is referring page uuid {}, restoring page", linkItemUuid, itemRef);
                // The page bundle is stored under the page uuid, with the same version id as the
                // link.
                resoreBundle = versionDao.getVersionedBundle(itemRef, versionId);

                // point the content references of the bundle at their latest versions
                prepareBundleForRestore(liveLinkToExport.getContextItemName(), resoreBundle);

                // Before doing an actual restore we first delete all items, which are not found in the Bundle.
                deleteRemovedItems(resoreBundle);

                // Tags are not part of the version. We must hide the artificially created tags on
                // restore.
                hideRemovedTags(resoreBundle);

                // STEP2: publish the destination page in the link
                versioningUtils.debugBundleToXmlIfEnabled(LOG, "SELF-PUBLISH VERSION OF THE PAGE", resoreBundle);
                publishingBusinessProcess.executePublishingProcess(resoreBundle, results);

                // Publish done, re-query page bundle
                resoreBundle = versionDao.getVersionedBundle(itemRef, versionId);

                // STEP3: Restore content according to content references found in the destination page bundle.
                final List<BasePropertyValue> versionizedContentReferences = VersioningUtils
                        .collateContentReferences(resoreBundle);
                // Skips the content-services call when the page has no content references.
                if (!versionizedContentReferences.isEmpty()) {
                    revertContent(liveLinkToExport.getContextItemName(), versionizedContentReferences);
                }
                // STEP4: Invalidate cache with page item
                final Page pageRestoredItem = (Page) unsecuredItemDao.getByUUID(itemRef);
                markItemAsDirty(pageRestoredItem);
            }

            // STEP5: Invalidate cache with link item
            markItemAsDirty(liveLinkToExport);

            // STEP6: invalidate cache of the portal
            try {
                // The portal is looked up as an item under the "[BBHOST]" context, by the link's
                // context item name.
                final Portal portal = (Portal) unsecuredItemDao.getByContextItemNameItemName("[BBHOST]",
                        liveLinkToExport.getContextItemName());
                invalidateCacheForItem(portal);
            } catch (final ItemNotFoundException e) {
                LOG.debug("Portal can't be found. Nothing to do");
            }

            // STEP7: Restore right of link as well
            if (securityHelper.hasPermissionBoolean(liveLinkToExport, SecurityProfile.ADMIN.getPermission())
                    || securityHelper.checkRoleInAuthorities(Role.ADMIN)) {
                // update rights
                customLinkBusinessProcess.updateRightsForReference(liveLinkToExport.getContextItemName(),
                        liveLinkToExport.getName());
                // get the updated rights
                final List<ItemRight<? extends Sid>> rights = securityHelper.getItemRightsForItem(liveLinkToExport);
                // and apply these rights to the current link so that it becomes consistent.
                linkBusinessService.cascadeUpdateRightsForLink(liveLinkToExport, rights);
                // Runs after the link's own rights are cascaded, so child link references pick up
                // the updated rights.
                customLinkBusinessProcess.updateRightsForChildLinkReferences(liveLinkToExport.getContextItemName(),
                        liveLinkToExport.getName());
            } else {
                LOG.debug("User doesn't have admin rights on {} bypassing further fixing rights",
                        liveLinkToExport.getName());
            }
        } catch (final BackbaseConfigurationException e) {
            // rethrow these errors as a VersioningException
            throw new VersioningException(e.getMessage(), e);
        } catch (final PublishingException e) {
            // rethrow these errors as a VersioningException
            throw new VersioningException(e.getMessage(), e);
        } catch (final FoundationException e) {
            // is the default storage exception when for instance the item is not found, so rethrow these exceptions as
            // a VersioningException
            throw new VersioningException(e.getMessage(), e);
        } catch (final RuntimeException e) {
            // log error as error to relay this immediate failure in the appropriate context
            LOG.error(ErrorLogEvents.RESTORE_RUNTIME_ERROR, e);
            // Runtime exceptions are logged and rethrown unchanged, so the rollbackFor transaction
            // still rolls back; checked foundation errors above become VersioningException.
            throw e;
        }
    }

    /**
     * Update the last modified timestamp to make sure ones session-cache is invalidated during rendering.
     *
     * @param item to be update
     * @throws ItemNotFoundException should not happen with internal dao
     */
    private void markItemAsDirty(final Item item) throws ItemNotFoundException {
        // Derives the modified time from the last publication time, not the clock. For example,
        // published at 10:00:00.000 gives modified 10:00:01.000, so it is always newer than the
        // publication. A null publication timestamp fails here.
        final Date oneSecondLater = new Date();
        oneSecondLater.setTime(item.getLastPublicationTimestamp().getTime() + 1000L);
        item.setLastModifiedTimestamp(oneSecondLater);
        unsecuredItemDao.update(item);
        // remove from cache
        invalidateCacheForItem(item);
    }

    private void invalidateCacheForItem(final Item item) {
        // Both the global model cache and the URL-level cache hold rendered data for the item, so
        // both must drop it.
        globalModelCacheManager.invalidateCachesByItem(item);
        urlLevelCacheManager.invalidateUrlLevelCacheEntityForItem(item);
    }

    /**
     * Deletes removed items from page bundle in live version of the page.
     *
     * @param pageBundleToRestore Page Bundle to restore
     * @throws VersioningException when deleting failed
     */
    private void deleteRemovedItems(final Bundle pageBundleToRestore) throws VersioningException {
        // Get a UUID map of all items in the page bundle
        final Map<String, Item> restoreMap = VersioningUtils.bundleToMapOfItemsByUuid(pageBundleToRestore);

        // Get the target page, delete all items not found in target page
        for (final Page page : pageBundleToRestore.getPages()) {
            // Each page is handled separately, so a page missing from the live repository is
            // skipped while the others are still processed.
            try {
                final Page currentPageVersion = (Page) itemBusinessService.getItemByUuid(page.getUuid(), true);
                final List<Item> itemsToDelete = VersioningUtils
                        .computeItemsToDelete(currentPageVersion, restoreMap);

                // Order the items for deletion (children first order) to avoid constraints
                ImportExportHelper.orderItemsByExtensionAndParentHierarchy(itemsToDelete,
                        ImportExportHelper.OrderingMode.CHILDREN_FIRST);

                for (final Item itemToDelete : itemsToDelete) {
                    // We remove the item, since it is not found in the target version.
                    if (unsecuredItemDao.exists(itemToDelete.getContextItemName(), itemToDelete.getName())) {
                        itemBusinessService.deleteItem(itemToDelete.getContextItemName(), itemToDelete.getName());
                    }
                }

            } catch (final ItemNotFoundException e) {
                LOG.trace("Item was possibly unpublished - ignoring item not found.");
            } catch (final FoundationException e) {
                throw new VersioningException(e.getMessage(), e);
            }
        }
    }

    /**
     * Hide tags in page bundle in live version of the page.
     *
     * @param pageBundleToRestore Page Bundle to restore
     */
    private void hideRemovedTags(final Bundle pageBundleToRestore) {
        for (final Page page : pageBundleToRestore.getPages()) {
            try {
                final Page currentPageVersion = (Page) itemBusinessService.getUntransformedItem(
                        page.getContextItemName(), page.getName());

                // Keep the tags that are currently hidden in repository to hide them after restore,
                // and add them to bundle to be applied on restore to hide them again.
                final Set<ItemTag> tagsToHide = VersioningUtils.prepareTagsToHide(currentPageVersion, page);
                // Tags hidden in the live page are added to the bundle so publishing keeps them
                // hidden; versions carry no tags of their own.
                page.addItemTags(tagsToHide);

            } catch (final ItemNotFoundException e) {
                // If the page being restored has been unpublished, we can't determine which tags were hidden
                // So, just ignore item not found and restore mirror image with whatever it was.
                LOG.trace("Item was possibly unpublished - ignoring item not found.");
            }
        }
    }

    /** {@inheritDoc}. */
    @Override
    public Versions getVersions(final String pLinkUuid) throws ItemNotFoundException {
        try {
            return versionDao.getVersions(pLinkUuid);
        } catch (final BackbaseConfigurationException e) {
            // A configuration error here is unchecked because the method only declares
            // ItemNotFoundException.
            throw new VersioningRuntimeException(e.getMessage(), e);
        }
    }

    private void prepareBundleForRestore(final String contextItemName, final Bundle pageBundleToRestore)
            throws VersioningException, ItemNotFoundException {
        VersioningUtils.setPublishAction(pageBundleToRestore, PublishActionType.PUBLISH);

        final List<BasePropertyValue> contentReferences = VersioningUtils.collateContentReferences(pageBundleToRestore);
        final Map<String, String> oldVersionToHeadVersion = new HashMap<String, String>();
        for (final BasePropertyValue basePropertyValue : contentReferences) {
            final String contentRef = basePropertyValue.getInternalValue();
            final String resolvedReference = repoResolver.resolveRepository(contextItemName, contentRef);
            // Asks the content services for the newest version id of each resolved reference.
            final String latestVersionId = versionDao.getLatestVersionId(resolvedReference);
            // Keyed by the property's value text and mapped to the reference with its version id
            // replaced by the latest one. For example, "x:y:3" with latest "9" maps to "x:y:9".
            oldVersionToHeadVersion.put(basePropertyValue.getValue().toString(), StringUtils.substringBeforeLast(
                    contentRef, ":")
                    + ":" + latestVersionId);
        }
        unversionize(contentReferences, oldVersionToHeadVersion);
    }

    /**
     * Store a version for a uuid with a certain id.
     *
     * @param user user name of the person who calls the method
     * @param packageType package type to construct the path to store the version
     * @param uuid uuid of the page to store the version
     * @param versionId version id
     * @param inputStream Input stream of data to be stored.
     * @param status intended {@link VersionStatuses} for the new version
     * @param approvalMessage the approval message in the version object
     * @throws VersioningException if an error occurs during storing the version
     */
    @Override
    public void storeVersion(final String user, final PackageType packageType, final String uuid,
            final String versionId, final InputStream inputStream, final VersionStatuses status,
            final String approvalMessage) throws VersioningException {

        try {
            versionDao.doPost(user, packageType, uuid, versionId, inputStream, status, approvalMessage);
        } catch (final FoundationException e) {
            throw new VersioningException("Error storing version " + uuid + " " + versionId, e);
        } catch (final BackbaseConfigurationException e) {
            throw new VersioningException(e.getMessage(), e);
        }
    }

    private PublishBundle createPublishBundle(final ItemRefs pItemRefs) throws VersioningException {

        LOG.debug("createPublishBundle({} itemRefs)", pItemRefs.size());

        PublishBundle publishBundle;
        try {
            // Exports the referenced items through the publishing process and wraps the result as
            // one master bundle.
            publishBundle = new PublishBundle(publishingBusinessProcess.export(pItemRefs));
        } catch (final FoundationException e) {
            throw new VersioningException(e.getMessage(), e);
        }
        return publishBundle;
    }

    /**
     * Zip each bundle and store it in the content services.
     *
     * @param user user name of the person who calls the method
     * @param versionId version id
     * @param bundles to be stored
     * @param status intended {@link VersionStatuses} for the new version
     * @param approvalMessage the approval message in the version object
     * @throws VersioningException when storing failed
     */
    private <T extends Item> void createVersionZipsAndStoreInContentServices(final String user,
            final String versionId, final Collection<VersionBundle> bundles, final VersionStatuses status,
            final String approvalMessage) throws VersioningException {
        LOG.debug("createVersionZipsAndStoreInContentServices({},{},{} subBundles)", user, versionId, bundles.size());
        for (final VersionBundle subBundle : bundles) {
            final String uuid = subBundle.getBundleItemUuid();

            // The name combines the shared version id, the package type and the bundle item uuid,
            // so bundles in one group can be told apart.
            final String subBundleName = "Version " + versionId + " " + subBundle.getPackageType() + " " + uuid;
            LOG.debug("writing subBundle named '{}'", subBundleName);
            subBundle.setBundleName(subBundleName);
            ByteArrayOutputStream out;

            try {
                out = new ByteArrayOutputStream();
                final ZipOutputStream zOut = new ZipOutputStream(out);
                // Each zip holds a single entry named after the bundle item uuid with a ".bundle"
                // suffix.
                zOut.putNextEntry(new ZipEntry(uuid + ".bundle"));
                marshaller.marshal(subBundle, new StreamResult(zOut));
                versioningUtils.debugBundleToXmlIfEnabled(LOG, "CREATED VERSION", subBundle);
                zOut.closeEntry();
                // The zip must be finished before the byte buffer is read, or the archive is
                // incomplete.
                zOut.finish();
                zOut.close();
            } catch (final IOException e) {
                // An IOException is thrown unchecked here, although only VersioningException is
                // declared.
                throw new FoundationRuntimeException("Error storing version " + uuid + " " + versionId, e);
            }
            // This private overload takes the version id before the uuid and swaps them when
            // calling the public storeVersion.
            storeVersion(user, subBundle.getPackageType(), versionId, uuid, out, status, approvalMessage);
        }
    }

    List<VersionBundle> createLinkBundles(final PublishBundle masterBundle) throws VersioningException {
        final Set<Link> regularLinks = retrieveRegularLinksFromBundle(masterBundle);
        final HashMap<String, Link> allLinks = new HashMap<String, Link>();
        for (final Link link : regularLinks) {
            allLinks.put(link.getUuid(), link);
            // Alias links refer to the same item ref as the regular link. Using uuid keys keeps a
            // link that is reached twice only once.
            for (final Link aliasLink : linkDao.getLinksReferringTo(link.getItemRef())) {
                allLinks.put(aliasLink.getUuid(), aliasLink);
            }
        }

        final Map<String, BundleRight> bundledRights = new HashMap<String, BundleRight>();
        for (final BundleRight bundleRight : masterBundle.getBundleRights()) {
            // Only link rights whose item name matches a regular link are carried over; an alias
            // link falls back to repository rights in createLinkBundle.
            if (bundleRight.getItemType().equalsIgnoreCase("link")) {
                for (final Link link : regularLinks) {
                    if (bundleRight.getItemName().equals(link.getName())) {
                        bundledRights.put(bundleRight.getItemName(), bundleRight);
                    }
                }
            }
        }

        // The iteration order of the HashMap decides bundle order, so the order is not stable
        // between calls.
        final List<VersionBundle> result = new ArrayList<VersionBundle>(allLinks.size());
        final String overrideContextItemName = masterBundle.getOverrideContextItemName();
        for (final Link link : allLinks.values()) {
            final VersionBundle subBundleForLink = createLinkBundle(link, bundledRights, overrideContextItemName);
            result.add(subBundleForLink);
        }

        return result;
    }

    /**
     * This method selects @link Link instances from the @link PublishBundle that are not aliases of a @link Page in
     * this bundle.
     */
    private static Set<Link> retrieveRegularLinksFromBundle(final PublishBundle bundle) {
        final Set<Link> links = new LinkedHashSet<Link>(bundle.getLinks());
        for (final Link link : bundle.getLinks()) {
            for (final Page page : bundle.getPortalPages()) {
                final BasePropertyValue itemRef = link.getProperty("ItemRef");
                if (itemRef != null) {
                    final String referredUuid = itemRef.getInternalValue();
                    // A link whose ItemRef points at a page in this bundle is that page's alias
                    // and is dropped from the regular set. The break stops after the first
                    // matching page.
                    if (referredUuid.equals(page.getUuid())) {
                        links.remove(link);
                        break;
                    }
                }
            }
        }
        return links;
    }

    /**
     * Create a new link bundle from a link using the rights from the given map. If there are no rights defined for this
     * link, will extract applied rights from the repository. We always wrap rights in a bundle
     *
     * @param link the link to bundle
     * @param linkRights map containing rights for links, keyed by link name
     * @param overrideContextItemName context item name override for the bundle
     * @return a link bundle
     * @throws VersioningException if the rights of the link are not found
     */
    private VersionBundle createLinkBundle(final Link link, final Map<String, BundleRight> linkRights,
            final String overrideContextItemName) throws VersioningException {
        final String itemType = Link.class.getSimpleName();
        final VersionBundle subBundleForLink = new VersionBundle(PackageType.LINK);
        subBundleForLink.setBundleId(UUID.randomUUID().toString());
        subBundleForLink.setOverrideContextItemName(overrideContextItemName);
        // A merged clone is stored, so later changes to the bundle do not touch the exported link.
        subBundleForLink.addItem(link.cloneMerge());

        BundleRight bundleRight = linkRights.get(link.getName());
        // The repository rights are looked up only when the master bundle carried no right for
        // this link name. A missing link fails the whole versioning run.
        if (bundleRight == null) {
            List rightslist;
            try {
                rightslist = linkBusinessService.getRightsForItem(link.getContextItemName(), link.getName());
            } catch (final ItemNotFoundException e) {

                LOG.error(ErrorLogEvents.RIGHTS_NOT_FOUND, link.getName(), e);
                throw new VersioningException("Rights not found for link item", e);
            }
            bundleRight = new BundleRight(link.getContextItemName(), link.getName(), itemType, rightslist);
        }
        subBundleForLink.getBundleRights().add(bundleRight);
        return subBundleForLink;
    }

    private void storeVersion(final String user, final PackageType packageType, final String versionId,
            final String uuid, final ByteArrayOutputStream out, final VersionStatuses status,
            final String approvalMessage) throws VersioningException {
        storeVersion(user, packageType, uuid, versionId, new ByteArrayInputStream(out.toByteArray()), status,
                approvalMessage);
    }

    /**
     * Split the file by page level, bundle all items which belong to the same page.
     *
     * @param masterBundle PublishBundle to be split into subbundles
     * @param mapAllItemsInMasterBundle A map to quickly look up items in the masterbundle
     * @return a map with the subbundles keyed by page name.
     * @throws VersioningException when splitting failed
     */
    Map<String, VersionBundle> splitIntoPageLevelBundles(final PublishBundle masterBundle,
            final Map<String, Item> mapAllItemsInMasterBundle) throws VersioningException {

        final Map<String, VersionBundle> subBundles = new HashMap<String, VersionBundle>();

        for (final Item item : mapAllItemsInMasterBundle.values()) {
            // Only pages, containers and widgets are grouped by page; other item types are left
            // out of page bundles.
            if ((item.getItemType() != ItemType.PAGE) && (item.getItemType() != ItemType.CONTAINER)
                    && (item.getItemType() != ItemType.WIDGET)) {
                continue; // only consider versionable items
            }
            // Items are grouped under the name of the page they sit under, so one sub-bundle is
            // created for each page.
            final String pageName = VersioningUtils.recursivelyFindPageName(mapAllItemsInMasterBundle, item);
            VersionBundle subBundleForPage = subBundles.get(pageName);
            if (subBundleForPage == null) {
                final Bundle bundle = new Bundle();
                bundle.setBundleId(UUID.randomUUID().toString());
                subBundleForPage = new VersionBundle(bundle, PackageType.PAGE);
                subBundles.put(pageName, subBundleForPage);
            }
            for (final BundleRight candidateBundleRight : masterBundle.getBundleRights()) {
                if (item.getName().equals(candidateBundleRight.getItemName())) {
                    subBundleForPage.getBundleRights().add(candidateBundleRight);
                    // Only the first right whose item name matches is added for each item.
                    break; // we assume there is only 1 relevant.
                }
            }
            // The bundle stores a merged clone, so the versionize step above changes only the
            // master bundle's property objects.
            subBundleForPage.addItem(item.cloneMerge());
        }
        return subBundles;
    }

    /**
     * Version the references in the given list of contentItemPropertyValues. References not found in the map are left
     * unchanged. The version to use is looked up in the given map, using the reference as key.
     *
     * @param contentReferences list with references
     * @param lookup reference to best version mapping
     * @throws VersioningException when versioning failed
     */
    void versionize(final List<BasePropertyValue> contentReferences, final Map<String, String> lookup)
            throws VersioningException {
        LOG.debug("versionize ({} references)", contentReferences.size());

        for (final BasePropertyValue contentReference : contentReferences) {
            final String contentRef = contentReference.getInternalValue();
            LOG.debug("versionize: {}", contentRef);
            // References missing from the lookup keep their current value.
            if (lookup.containsKey(contentRef)) {
                LOG.debug("versionize: {} old version: {}", contentRef, lookup.get(contentRef));
                contentReference.setValue(lookup.get(contentRef));
            }
        }
    }

    void unversionize(final List<BasePropertyValue> contentReferences, final Map<String, String> lookup) {
        LOG.debug("unversionize({} references)", contentReferences.size());
        for (final BasePropertyValue contentReference : contentReferences) {
            final String contentRef = contentReference.getInternalValue();
            // Same rule as versionize: only references present in the lookup are rewritten. Lookup
            // keys are compared with the internal value.
            if (lookup.containsKey(contentRef)) {
                contentReference.setValue(lookup.get(contentRef));
            }
        }
    }

    /**
     * reverts the latest version of each referenced content item to the referenced version.
     *
     * @param contextItemName context item of versionizedContentReferences
     * @param versionizedContentReferences list with references
     * @throws ItemNotFoundException if contextItem is not found
     */
    private void revertContent(final String contextItemName, final List<BasePropertyValue> versionizedContentReferences)
            throws ItemNotFoundException {

        LOG.debug("revert content for ({} references)", versionizedContentReferences.size());
        // A Set removes duplicate resolved references before the revert request is built.
        final Set<String> resolvedReferences = resolveReferences(contextItemName, versionizedContentReferences);
        // convert versionized references to content refs
        final ContentRefs contentRefs = convertToContentRefs(resolvedReferences);
        versionDao.replaceLatestVersionWithVersionAt(contentRefs);
    }

    /**
     * revert the latest version of the specified item to the version with objectId.
     *
     * @param resolvedRepoid id of the repository
     * @param objectId id of the version to which the latest version of the item is reverted
     */
    @Override
    public void restorePreviousContent(final String resolvedRepoid, final String objectId)
            throws ContentItemNotFoundException, ContentVersionNotFoundException {
        final ContentRefs contentRefs = new ContentRefsImpl();
        contentRefs.addContentRef(new ContentRefsImpl.ContentRef(resolvedRepoid, objectId, null));
        versionDao.replaceLatestVersionWithVersionAt(contentRefs);
    }

    private ContentRefs convertToContentRefs(final Set<String> contentReferences) {
        final ContentRefs contentRefs = new ContentRefsImpl();
        for (final String contentReference : contentReferences) {
            // Expects at least three ":"-separated parts and takes the second as the repository id
            // and the third as the object id. For example, "cs:r:42" gives repository "r" and
            // object "42".
            final String[] refParts = contentReference.split(":");
            contentRefs.addContentRef(new ContentRefsImpl.ContentRef(refParts[1], refParts[2], null));
        }
        return contentRefs;
    }

    /**
     * resolve references using the repository resolver.
     *
     * @param contextItemName the context item
     * @param versionizedContentReferences the references
     * @return a set with resolved references
     * @throws ItemNotFoundException if item is not found during resolving
     */
    private Set<String> resolveReferences(final String contextItemName,
            final List<BasePropertyValue> versionizedContentReferences) throws ItemNotFoundException {
        final Set<String> resolvedReferences = new HashSet<String>();
        for (final BasePropertyValue resolvedContentReferences : versionizedContentReferences) {
            final String resolvedReference = repoResolver.resolveRepository(contextItemName,
                    resolvedContentReferences.getInternalValue());
            resolvedReferences.add(resolvedReference);
        }
        return resolvedReferences;
    }
}
