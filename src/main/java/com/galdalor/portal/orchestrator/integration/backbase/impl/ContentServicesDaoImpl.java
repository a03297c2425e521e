/*
 * Carries out content-services work for the orchestrator, given a CMSRepository or Host that holds
 * the connection settings. Bundle import, content export, locking, deletion and repository
 * clearing go through two client objects; each call first turns the settings into a ContentHost
 * with createContentHost. Repository export, the published-refs query, dependency validation,
 * import cancelling and cache clearing instead use a RestTemplate from RestUtils against paths
 * appended to getUrl(). Client and REST failures are rethrown as ContentServicesException, except
 * in two REST queries, which throw ContentServicesCommunicationException.
 */
package com.galdalor.portal.orchestrator.integration.backbase.impl;

import com.galdalor.portal.commons.api.content.ContentHost;
import com.galdalor.portal.commons.api.content.ContentImportExport;
import com.galdalor.portal.commons.api.content.ContentImportExportClientImpl;
import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.LockingClient;
import com.galdalor.portal.commons.api.content.LockingClientImpl;
import com.galdalor.portal.commons.api.content.Options;
import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.content.impl.OptionsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.orchestrator.commons.exception.ContentServicesException;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.integration.backbase.ContentServicesDao;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.util.RestUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Repository;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Repository("contentServicesDao")
public class ContentServicesDaoImpl implements ContentServicesDao {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ContentServicesDaoImpl.class);

    /**
     * Created once per DAO instance and shared by every import, export, delete and clear call; it
     * holds no host, because each call passes its own ContentHost.
     */
    private final ContentImportExport contentImportExport = new ContentImportExportClientImpl();

    /**
     * Also shared across calls, and used only by lockContent and unlockContent.
     */
    private final LockingClient contentLockingClient = new LockingClientImpl();

    @Override
    public String importContent(final CMSRepository pCmsRepository, final String baseDirectory)
            throws IOException, DataException {
        // Checked before any file access because createContentHost dereferences the repository;
        // the failure is logged and thrown as IllegalArgumentException rather than DataException.
        if (pCmsRepository == null) {
            LOGGER.error(LogEvents.ERROR.CMS_HOST_WAS_NOT_SET, LogEvents.ERROR.CMS_HOST_WAS_NOT_SET.getMessage());
            throw new IllegalArgumentException(LogEvents.ERROR.CMS_HOST_WAS_NOT_SET.getMessage());
        }

        // The bundle path is baseDirectory, then File.separator, then the CONTENT_SERVICES bundle
        // type's toString() value; nothing is normalised, so a trailing separator on baseDirectory
        // gives a doubled one.
        final String contentBundleLocation = baseDirectory + File.separator + BundleType.CONTENT_SERVICES.toString();
        final File file = new File(contentBundleLocation);
        // Stays "" when the bundle file is absent: a missing bundle is logged at info level and is
        // not an error here.
        String response = "";
        if (file.exists()) {
            LOGGER.debug("importContent({},{})", pCmsRepository, contentBundleLocation);
            response = importContentBundle(pCmsRepository, file);
        } else {
            LOGGER.info("No content file was found for the location: {}", baseDirectory);
        }
        return response;
    }

    @Override
    public String importSharedContent(final CMSRepository cmsRepository, final String baseDirectory) throws IOException,
            DataException {
        // Same guard as importContent, for the same reason.
        if (cmsRepository == null) {
            LOGGER.error(LogEvents.ERROR.CMS_HOST_WAS_NOT_SET, LogEvents.ERROR.CMS_HOST_WAS_NOT_SET.getMessage());
            throw new IllegalArgumentException(LogEvents.ERROR.CMS_HOST_WAS_NOT_SET.getMessage());
        }

        final String contentBundleLocation = baseDirectory + File.separator + BundleType.CONTENT_SERVICES.toString();
        final File file = new File(contentBundleLocation);
        // Holds the repository id returned by the shared import, or "" when no bundle file exists.
        String response = "";

        if (file.exists()) {
            LOGGER.debug("importSharedContent({},{})", cmsRepository, contentBundleLocation);
            response = importSharedContentBundle(cmsRepository, file);
        } else {
            LOGGER.info("No content file was found for the location: {}", baseDirectory);
        }
        return response;
    }

    @Override
    public String importRepository(final CMSRepository pCmsRepository, final String baseDirectory,
            final String repositoryName)
        throws IOException, DataException {
        // Built from the lower-cased repository name plus ".zip"; for example baseDirectory
        // "/data" and name "Shared" give "/data" + separator + "shared.zip". repositoryName must
        // not be null, and neither argument is checked.
        final String contentBundleLocation = baseDirectory + File.separator + repositoryName.toLowerCase() + ".zip";
        final File file = new File(contentBundleLocation);
        if (file.exists()) {
            // Overwrites the caller's repository id before createContentHost reads it, so the
            // import targets repositoryName and the passed object keeps that id afterwards.
            pCmsRepository.setRepositoryId(repositoryName);
            final ContentHost contentHost = createContentHost(pCmsRepository);
            final FileSystemResource resource = new FileSystemResource(file);
            final Options options = new OptionsImpl();
            // The same "o"="true" option that importContentBundle passes.
            options.setOption("o", "true");
            // Unlike the other import paths, a ContentServicesCommunicationException thrown here
            // is neither logged nor wrapped.
            return contentImportExport.importRepository(contentHost, resource, options);
        } else {
            // A missing bundle is an error here, unlike importContent and importSharedContent,
            // which return "".
            throw new DataException("No bundle for repository: " + repositoryName);
        }
    }

    /**
     * Import a content bundle from the file system into the CMS's shared repositories using the client API.
     *
     * @param pCmsRepository host settings
     * @param pContentBundle full location of content bundle
     * @return the response of the content import
     */
    private String importSharedContentBundle(final CMSRepository pCmsRepository,
            final File pContentBundle) {
        final ContentHost contentHost = createContentHost(pCmsRepository);
        final FileSystemResource resource = new FileSystemResource(pContentBundle);
        String repositoryId = null;
        try {
            // Returns the id produced by the client; on failure the error is logged and rethrown
            // as ContentServicesException with the same message and the cause kept.
            repositoryId = contentImportExport.importSharedContent(contentHost, resource);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.CS_ERROR_IMPORTING_CONTENT_BUNDLE, e.getMessage());
            throw new ContentServicesException(e.getMessage(), e);
        }
        return repositoryId;
    }

    /**
     * Import a content bundle from the file system into the CMS using the client API.
     *
     * @param pCmsRepository host settings
     * @param pContentBundle full location of content bundle
     * @return the response of the content import
     */
    private String importContentBundle(final CMSRepository pCmsRepository,
            final File pContentBundle) {
        final ContentHost contentHost = createContentHost(pCmsRepository);
        final FileSystemResource resource = new FileSystemResource(pContentBundle);
        final Options options = new OptionsImpl();
        options.setOption("o", "true");
        try {
            // The client's import report is returned directly as the method result.
            return contentImportExport.importContent(contentHost, resource, options);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.CS_ERROR_IMPORTING_CONTENT_BUNDLE, e.getMessage());
            throw new ContentServicesException(e.getMessage(), e);
        }
    }

    /**
     * Create a {@link ContentHost} from the {@link CMSRepository}.
     *
     * @param pCmsRepository host settings
     * @return the content host
     */
    private ContentHost createContentHost(final CMSRepository pCmsRepository) {
        // Reads the repository id at call time, so any earlier setRepositoryId, as in
        // importRepository, decides which repository the host points to.
        return new ContentHost(pCmsRepository.getAddress(), pCmsRepository.getPort(), pCmsRepository.getContextPath(),
                pCmsRepository.getUser(), pCmsRepository.getPassword(), pCmsRepository.getRepositoryId());
    }

    @Override
    public byte[] exportContent(final CMSRepository pCmsRepository,
                                final Collection<ContentItemRef> pContentToExport) {
        final ContentHost contentHost = createContentHost(pCmsRepository);
        final ContentRefs contentRefs = getContentRefs(pContentToExport);
        try {
            // Passes no options object, unlike the import calls.
            return contentImportExport.exportContent(contentHost, contentRefs, null);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.CS_ERROR_EXPORTING_CONTENT, e.getMessage());
            // Wraps with e.toString(), the class name plus message, while the import helpers use
            // only getMessage().
            throw new ContentServicesException(e.toString(), e);
        }
    }

    @Override
    public byte[] exportRepository(final CMSRepository cmsRepository, String repositoryName, boolean modelOnly,
            boolean validate) {
        byte[] contentBundle = null;
        // A null or empty name returns null without contacting the server.
        if (repositoryName != null && repositoryName.length() > 0) {
            final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(cmsRepository);
            // The name and both flags are concatenated into the URL; for example name "site",
            // modelOnly true, validate false end the URL with
            // "site?modelOnly=true&validate=false".
            final String requestAddress = cmsRepository.getUrl() + ContentImportExportClientImpl.CS_REPO_EXPORT_URL
                    + repositoryName + "?modelOnly=" + modelOnly + "&validate=" + validate;
            try {
                // A POST with no request body; the response body is read as the raw bundle bytes.
                contentBundle = restTemplate.postForObject(requestAddress, null, byte[].class);
            } catch (RestClientException e) {
                throw new ContentServicesException(e.toString(), e);
            }
        }
        return  contentBundle;
    }

    @Override
    public void lockContent(final CMSRepository pCmsRepository, final Collection<ContentItemRef> pContentToLock) {
        final ContentHost contentHost = createContentHost(pCmsRepository);
        // No emptiness check here, so the locking client is called even for an empty collection,
        // unlike unlockContent and deleteContent.
        final ContentRefs contentRefs = getContentRefs(pContentToLock);
        try {
            contentLockingClient.lockContent(contentHost, contentRefs);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.CS_ERROR_LOCKING_CONTENT, e.getMessage());
            throw new ContentServicesException(e.toString(), e);
        }
    }

    @Override
    public void unlockContent(final CMSRepository pCmsRepository, final Collection<ContentItemRef> pContentToUnlock) {
        final ContentHost contentHost = createContentHost(pCmsRepository);
        final ContentRefs contentRefs = getContentRefs(pContentToUnlock);
        // Skips the remote call entirely when there is nothing to unlock.
        if (!contentRefs.getAllRefs().isEmpty()) {
            try {
                contentLockingClient.unlockContent(contentHost, contentRefs);
            } catch (ContentServicesCommunicationException e) {
                LOGGER.error(LogEvents.ERROR.CS_ERROR_UNLOCKING_CONTENT, e.getMessage());
                throw new ContentServicesException(e.toString(), e);
            }
        }
    }

    @Override
    public void deleteContent(final CMSRepository cmsRepository, final Collection<ContentItemRef> contentItemRefs) {
        // Dereferences both arguments, so neither may be null; only the repository name and the
        // item count are logged.
        LOGGER.debug("deleteContent({},{})", cmsRepository.getName(), contentItemRefs.size());
        final ContentHost contentHost = createContentHost(cmsRepository);
        final ContentRefs contentRefs = getContentRefs(contentItemRefs);
        if (!contentRefs.getAllRefs().isEmpty()) {
            try {
                contentImportExport.deleteContent(contentHost, contentRefs);
            } catch (ContentServicesCommunicationException e) {
                // Wrapped without being logged first, unlike the lock and unlock paths.
                throw new ContentServicesException(e.toString(), e);
            }
        }
    }

    @Override
    public ContentItemRefs getAllPublishedNonGeneratedContentItemRefs(final CMSRepository cmsRepository) {
        final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(cmsRepository);
        // The path is appended directly to getUrl() with no separator added, followed by the
        // current repository id and "/published".
        final String requestAddress = cmsRepository.getUrl() + "admin/publishing/" + cmsRepository.getRepositoryId()
                                                            + "/published";
        try {
            return restTemplate.getForObject(requestAddress, ContentItemRefs.class);
        } catch (RestClientException e) {
            // Rest failures surface as ContentServicesCommunicationException here rather than
            // ContentServicesException.
            throw new ContentServicesCommunicationException(e.getMessage(), e);
        }
    }

    @Override
    public ValidationResult validate(final CMSRepository cmsRepository, final ContentItemRefs contentItemsToValidate) {
        final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(cmsRepository);
        final String requestAddress = cmsRepository.getUrl() + "admin/publishing/validation/dependencies";
        try {
            // The refs to check are sent as the POST body, and the server's reply is mapped to
            // ValidationResult.
            return restTemplate.postForObject(requestAddress,  contentItemsToValidate, ValidationResult.class);

        } catch (RestClientException e) {
            throw new ContentServicesCommunicationException(e.getMessage(), e);
        }
    }

    @Override
    public void clearRepository(final CMSRepository repository) {
        LOGGER.debug("clearRepository({})", repository.getName());
        final ContentHost contentHost = createContentHost(repository);
        try {
            contentImportExport.clearRepository(contentHost);
        } catch (ContentServicesCommunicationException e) {
            throw new ContentServicesException(e.toString(), e);
        }
    }

    @Override
    public void cancelImport(final CMSRepository repository) {
        final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(repository);
        try {
            // An HTTP DELETE on the stop-import path; no body is sent and no result is read.
            restTemplate.delete(repository.getUrl() + "admin/stopImport");
        } catch (RestClientException e) {
            throw new ContentServicesException(e.toString(), e);
        }
    }

    @Override
    public void clearCaches(final Host host, final List<String> excludeList) {
        final RestTemplate restTemplate = RestUtils.createRestAuthenticationTemplate(host);
        // fromHttpUrl rejects a URL that is not http or https with IllegalArgumentException before
        // any request is made.
        final UriComponentsBuilder requestAddress = UriComponentsBuilder.fromHttpUrl(host.getUrl() + "admin/caches");
        // Each kept cache name becomes a repeated "exclude" parameter, so ["a","b"] gives
        // "?exclude=a&exclude=b"; an empty list sends none, and a null list throws
        // NullPointerException.
        for (String exclude : excludeList) {
            requestAddress.queryParam("exclude", exclude);
        }
        try {
            // encode() percent-encodes the cache names before the URI is built, so names with
            // spaces or reserved characters reach the server intact.
            restTemplate.delete(requestAddress.build().encode().toUri());
        } catch (RestClientException e) {
            throw new ContentServicesException(e.toString(), e);
        }
    }

    /**
     * Helper method to convert Collection of ContentItemRef objects to ContentRefs.
     *
     * @param pContentToExport a collection of ContentItemRef instances
     * @return the converted content ref collection
     */
    private ContentRefs getContentRefs(final Collection<ContentItemRef> pContentToExport) {
        ContentRefsImpl contentRefs = new ContentRefsImpl();
        for (final ContentItemRef contentItemRef : pContentToExport) {
            // Only the item name is carried over, and the other two ContentRef fields are left
            // null; refs keep the collection's iteration order, and duplicates are added once per
            // occurrence.
            contentRefs.addContentRef(new ContentRefsImpl.ContentRef(null, contentItemRef.getItemName(), null));
        }
        return contentRefs;
    }
}
