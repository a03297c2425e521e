package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.List;

/**
 * Check-out, check-in, revert and version lookup for versioned objects.
 */
public interface VersioningService {

    /**
     * Checks in the given working copy
     */
    String checkIn(String repositoryId, RepositoryObject workingCopy, Boolean major,
                          Properties properties, ContentStream contentStream,
                          String checkinComment, boolean enforceUniqueness);
    /**
     * Checks in the working copy with the given object ID
     */
    String checkIn(String repositoryId, String objectId, Boolean major, Properties properties,
                          ContentStream contentStream, String checkinComment);

    /**
     * Checks out the object with the given id, creating a working copy.
     */
    void checkOut(String repositoryId, String objectId);

    /**
     * Cancels a check-out, discarding the working copy.
     */
    void cancelCheckOut(RepositoryObject workingCopy);

    void checkOut(RepositoryObject objectToCheckOut);

    /**
     * Either deletes the object or cancels its check-out, depending on its state.
     */
    void deleteObjectOrCancelCheckOut(final String repositoryId, final String objectId);

    /**
     * Returns every version in the series. filter selects properties.
     */
    List<RepositoryObject> getAllVersions(String repositoryId, String versionSeriesId,
                                          String filter, Boolean includeAcl);

    /**
     * Reverts the object to targetVersion. isGenerated tells generated content apart from other
     * content.
     */
    void revertVersion(final String repositoryId, final String objectId, final String targetVersion,
        boolean isGenerated);

    /**
     * Return the latest version of an object
     * @param versionSeriesId version series id of the object
     * @return latest version of the object
     */
    RepositoryObject getObjectOfLatestVersion(final String versionSeriesId);

    /**
     * Create a new version of an object in the repository
     * @param repositoryId id of the repository to create the new version of the object in
     * @param objectId object ID
     * @param properties properties to be saved
     * @param isNewDocument flag indicating whether document is new within repository
     */
    void createNewVersion(String repositoryId, String objectId, Properties properties,
                                 boolean isNewDocument);
}
