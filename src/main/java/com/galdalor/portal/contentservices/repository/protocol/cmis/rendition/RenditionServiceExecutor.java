/*
 * Reacts to repository object events by creating, updating or deleting renditions through the
 * registered rendition services. Each handler looks up the repository service for the event's
 * repository id. It then walks the manager's registered services and acts only through those that
 * are enabled and match that repository. Deletion runs before the object is removed and is skipped
 * for checked-out documents. It also clears renditions of older versions in the same version
 * series.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.rendition;

import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateContentStreamObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.AfterUpdateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeDeleteObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.rendition.RenditionServiceManager;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.ObjectBuilder;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;

@ContentServicesListener
public class RenditionServiceExecutor {

    private final RenditionServiceManager renditionServiceManager;

    private final RepositoryFactory repositoryFactory;

    /**
     * Passed as the repositoryId filter of every handler annotation here; it is anchored only at
     * the start and accepts letters, digits and hyphens.
     */
    private static final String MATCH_ALL = "^[a-zA-Z0-9-]+";

    public RenditionServiceExecutor(RepositoryFactory repositoryFactory, RenditionServiceManager renditionServiceManager) {
        this.repositoryFactory = repositoryFactory;
        this.renditionServiceManager = renditionServiceManager;
    }

    @AfterCreateObjectHandler(repositoryId = MATCH_ALL)
    public void createRendition(@RepositoryIdParam String repositoryId, @RepositoryObjectParam ObjectData objectData) {

        // Resolved once per event, before the loop, and reused for every matching rendition
        // service.
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId, LogEvents.ERROR.REPO_MISSING_CREATE_RENDITION);
        for (RenditionService renditionService : renditionServiceManager.getRegisteredRenditionServices()) {
            // Both checks must pass, so a disabled service, or one whose repository rule rejects
            // this id, is skipped; with no matching services the event does nothing.
            if (renditionService.isEnabled() && renditionService.matchesRepository(repositoryId)) {
                repositoryService.createRendition(renditionService, objectData);
            }
        }
    }

    /**
     * The same handler runs after a content stream change and after a property update, so either
     * change regenerates renditions through every enabled, matching service.
     */
    @AfterUpdateContentStreamObjectHandler(repositoryId = MATCH_ALL)
    @AfterUpdateObjectHandler(repositoryId = MATCH_ALL)
    public void updateRendition(@RepositoryIdParam String repositoryId, @RepositoryObjectParam ObjectData objectData) {

        RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId, LogEvents.ERROR.REPO_MISSING_UPDATE_RENDITION);
        for (RenditionService renditionService : renditionServiceManager.getRegisteredRenditionServices()) {
            if (renditionService.isEnabled() && renditionService.matchesRepository(repositoryId)) {
                repositoryService.updateRendition(renditionService, objectData);
            }
        }
    }

    @BeforeDeleteObjectHandler(repositoryId = MATCH_ALL)
    public void deleteRenditions(@RepositoryIdParam String repositoryId, @RepositoryObjectParam ObjectData objectData) {

        RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId, LogEvents.ERROR.REPO_MISSING_DELETE_RENDITION);
        List<String> executedRepositories = new ArrayList<String>();

        // A checked-out document keeps its renditions, because the whole delete pass is skipped.
        if (!isDocumentCheckedOut(objectData)) {

            for (RenditionService renditionService : renditionServiceManager.getRegisteredRenditionServices()) {
                // repositoryId is added to executedRepositories after the first matching service
                // runs, so later services fail the last check and at most one service deletes
                // renditions per call.
                if (renditionService.isEnabled() && renditionService.matchesRepository(repositoryId) && !executedRepositories.contains(repositoryId)) {

                    // Older versions are handled before the object itself; the object's own
                    // renditions are deleted on the next line.
                    deleteVersionRendition(objectData, repositoryService, renditionService);
                    repositoryService.deleteRendition(renditionService, objectData);
                    executedRepositories.add(repositoryId);
                }
            }
        }
    }

    /**
     * Reads the version series id from the object's properties and, when it is present, deletes
     * this service's renditions for every version in the series that is not the latest; the latest
     * is left to the caller. Objects with no series id, or a null first value, are ignored.
     */
    private void deleteVersionRendition(ObjectData objectData, RepositoryService repositoryService, RenditionService renditionService) {
        @SuppressWarnings("unchecked")
        PropertyData<String> versionPropertyData = (PropertyData<String>) objectData.getProperties().getProperties().get(PropertyIds.VERSION_SERIES_ID);
        if (versionPropertyData != null && versionPropertyData.getFirstValue() != null) {

            String versionSeriesId = versionPropertyData.getFirstValue();
            List<RepositoryObject> allVersionsToDelete = repositoryService.getAllVersions(versionSeriesId, null, true, null);
            for (RepositoryObject repositoryObject : allVersionsToDelete) {

                if (!repositoryObject.isLatestVersion()) {
                    repositoryService.deleteRendition(renditionService, repositoryObject);
                }
            }
        }
    }

    /**
     * Gets a value indicating whether or not the document is checked out.
     *
     * @return True when the document is checked out.
     */
    private boolean isDocumentCheckedOut(final ObjectData objectData) {
        // A null object counts as not checked out, and a missing property is treated the same way
        // below.
        if (objectData == null) {
            return false;
        }
        final Boolean isCheckedOut = (Boolean) ObjectBuilder.getPropertyValue(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
                objectData.getProperties());
        return isCheckedOut == null ? false : isCheckedOut;
    }
}
