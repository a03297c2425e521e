/*
 * Declares check-in, check-out, cancellation, reverting and version listing for versioned objects.
 * checkIn, checkOut and cancelCheckOut each come in two forms, one taking a RepositoryObject and
 * one taking repositoryId plus objectId, so callers can use whichever they hold.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;

/**
 * VersioningService interface.
 */
public interface VersioningService {

    /**
     * Both checkIn forms return a String and take major as a boxed Boolean, followed by
     * Properties, a ContentStream and a comment.
     */
    String checkIn(String repositoryId, RepositoryObject repositoryObject, Boolean major,
                   Properties properties, ContentStream contentStream, String checkinComment);

    String checkIn(String repositoryId, String objectId, Boolean major, Properties properties,
                   ContentStream contentStream, String checkinComment);

    void checkOut(String repositoryId, String objectId, Boolean contentCopied);

    void cancelCheckOut(RepositoryObject repositoryObject);

    void checkOut(RepositoryObject repositoryObject, Boolean contentCopied);

    void cancelCheckOut(String repositoryId, String objectId);

    void deleteObjectOrCancelCheckOut(String repositoryId, String objectId, Boolean allVersions);

    boolean isDocumentCheckedOut(RepositoryObject repositoryObject);

    /**
     * The parameter order puts versionSeriesId before repositoryId, the reverse of the other
     * methods, and filter is a single String rather than a Set.
     */
    List<RepositoryObject> getAllVersions(String versionSeriesId, String repositoryId,
                                                  String filter, Boolean includeAllowableActions);

    /**
     * changeToken is a plain String here, not a Holder, and major and contentCopied are primitive
     * booleans.
     */
    void revertVersion(String repositoryId, String objectId, String changeToken, boolean major, boolean contentCopied);

    RepositoryObject getObjectOfLatestVersion(String repositoryId, String versionSeriesId);

    void createNewVersion(String repositoryId, String objectId, Properties properties, ContentStream contentStream);
}
