/*
 * Keeps a per-item version history in a CMIS resource repository and drives content versioning
 * through a versioning client. Publishing stores each snapshot as a zip document named after its
 * publish id inside "/Version history/<uuid>". getVersions lists those documents newest first as
 * Version records built from their bb: properties. getVersionedBundle finds one snapshot by
 * publish id and uuid with a CMIS query, unzips it and unmarshals its XML into a Bundle. The
 * content-versioning methods depend on the ContentHost built in the constructor, which exists only
 * when the versioning flag was on at construction.
 */
package com.galdalor.portal.foundation.business.integration.impl;

import com.galdalor.portal.commons.api.content.ContentHost;
import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.ContentVersions;
import com.galdalor.portal.commons.api.content.VersioningClient;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl.ContentRef;
import com.galdalor.portal.commons.api.content.impl.ContentVersionsImpl;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.enums.VersionStatuses;
import com.galdalor.portal.foundation.business.exceptions.ContentVersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.business.integration.VersionDao;
import com.galdalor.portal.foundation.business.utils.VersioningUtils;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.versioning.ApprovalMessage;
import com.galdalor.portal.foundation.domain.versioning.PackageType;
import com.galdalor.portal.foundation.domain.versioning.Version;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;
import com.galdalor.portal.foundation.domain.versioning.Versions;
import com.galdalor.portal.manager.versioning.LoggerFactory;
import com.galdalor.portal.manager.versioning.logging.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.logging.WarnLogEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.stream.StreamSource;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Repository;

/**
 * Version DAO Implementation.
 * 
 */

@Repository("versionDao")
public class VersionDaoImpl implements VersionDao {

    /**
     * Shared logger; warn and error calls use predefined event constants, while debug and info
     * calls use free-text messages.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(VersionDaoImpl.class);

    /**
     * Repository id of the versioned content; used for the ContentHost and for the session in
     * getLatestVersionByDocumentPath.
     */
    private static final String CONTENT_REPOSITORY_ID = "contentRepository";

    /**
     * Repository id holding the version history folders and zip documents; also passed as the
     * repository id to the navigation service call in getVersions.
     */
    private static final String RESOURCE_REPOSITORY_ID = "resourceRepository";

    /**
     * Absolute root under which each item gets a child folder named by its uuid; history documents
     * sit one level below that.
     */
    private static final String PARENT_TIMELINE_FOLDER = "/Version history";

    /**
     * Appended to the publish id to form both the document name and its lookup path, so the
     * existence check in doPost and the name given by createPublishDocument match.
     */
    private static final String ZIPEXTENSION = ".zip";

    /**
     * Source of the foundation.versioning.enabled flag read by isVersioningEnabled, at
     * construction and on each call of the two-argument versionContent.
     */
    private final BackbaseConfiguration backbaseConfiguration;

    private final transient Unmarshaller unmarshaller;

    /**
     * Performs the version creation and revert calls against contentHost.
     */
    private final VersioningClient versioningClient;

    /**
     * Used only to dump an unmarshalled bundle as XML when its debug setting allows.
     */
    private final transient VersioningUtils versioningUtils;

    /**
     * Opens CMIS sessions by repository id, looks up folders and creates documents on behalf of
     * this class.
     */
    private final ContentDao contentDao;

    /**
     * Connection to the content repository; null when versioning was disabled at construction,
     * which checkContentHost and replaceLatestVersionWithVersionAt turn into a
     * BackbaseConfigurationException.
     */
    private final ContentHost contentHost;

    /**
     * Reads the versioning flag before any other setup. With versioning on, the content
     * configuration must be enabled and its destination a valid URI, or construction fails with
     * BackbaseConfigurationException. With versioning off, contentHost is null whatever the
     * content configuration says.
     */
    @Autowired
    public VersionDaoImpl(@Qualifier("jaxb2Unmarshaller") Unmarshaller pUnmarshaller,
        VersioningUtils pVersioningUtils, @Qualifier("contentDao") ContentDao pContentDao,
        ContentConfiguration contentConfiguration,
        @Qualifier("backbaseConfiguration") BackbaseConfiguration backbaseConfiguration,
        VersioningClient pVersioningClient) throws BackbaseConfigurationException {
        this.backbaseConfiguration = backbaseConfiguration;
        unmarshaller = pUnmarshaller;
        versioningUtils = pVersioningUtils;
        contentDao = pContentDao;
        versioningClient = pVersioningClient;
        if (isVersioningEnabled()) {
            if (contentConfiguration.isEnabled()) {
                try {
                    contentHost =
                        new ContentHost(contentConfiguration.getDestination(), contentConfiguration.getUsername(),
                            contentConfiguration.getPassword(), CONTENT_REPOSITORY_ID);
                } catch (URISyntaxException e) {
                    // The URISyntaxException is logged with the offending destination and replaced
                    // by a configuration exception whose message carries that destination.
                    LOGGER.error(ErrorLogEvents.CONTENT_DESTINATION_NOT_VALID,
                        new Object[] { contentConfiguration.getDestination() });
                    throw new BackbaseConfigurationException("Invalid url for content host: "
                        + contentConfiguration.getDestination());
                }
            } else {
                LOGGER.error(ErrorLogEvents.VERSIONING_ENABLED_BUT_REPOSITORY_NOT_CONFIGURED);
                throw new BackbaseConfigurationException("Versioning is enabled but content repository is not configured");
            }
        } else {
            contentHost = null;
        }
    }

    /**
     * Lists every document in the item's history folder, newest first because the navigation call
     * orders by cmis:creationDate descending. A missing folder surfaces as ItemNotFoundException
     * from getFolder; CMIS failures while listing are logged and rethrown unchanged. An existing
     * but empty folder yields the Versions built by the no-argument constructor.
     */
    @Override
    public Versions getVersions(String pLinkUuid) throws ItemNotFoundException, BackbaseConfigurationException {
        Versions versions = new Versions();

        Session session = contentDao.createSession(RESOURCE_REPOSITORY_ID);

        Folder historyFolder = getFolder(session, PARENT_TIMELINE_FOLDER + "/" + pLinkUuid);
        NavigationService navigationService = session.getBinding().getNavigationService();
        ObjectInFolderList children;
        try {
            // No property filter, allowable actions, renditions or path segments are requested;
            // maxItems and skipCount are null, so paging follows the repository's defaults.
            children =
                navigationService.getChildren(RESOURCE_REPOSITORY_ID, historyFolder.getId(), null,
                    "cmis:creationDate desc", false, IncludeRelationships.NONE, null, false, null, null, null);
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_VERSIONS, e.getMessage());
            throw e;
        }
        // getNumItems is the total reported by the repository; only a positive total builds a
        // list, and it also serves as the list's initial capacity.
        if (children.getNumItems().compareTo(BigInteger.ZERO) > 0) {
            List<Version> versionList = new ArrayList<Version>(children.getNumItems().intValue());

            // Every property read goes through getProperty, so a property missing on a document
            // becomes null on the Version instead of an error.
            for (ObjectInFolderData cmisObj : children.getObjects()) {
                Version version = new Version();

                version.setCreatedBy(getStringProperty(cmisObj, PropertyIds.CREATED_BY));
                version.setCreatedDate(getDateProperty(cmisObj, PropertyIds.CREATION_DATE));
                version.setPublishId(getStringProperty(cmisObj, "bb:publishId"));
                version.setLinkUuid(getStringProperty(cmisObj, "bb:uuid"));
                version.setStatus(getStringProperty(cmisObj, "bb:status"));
                // An ApprovalMessage is attached to every Version, even when bb:approvalMessage is
                // absent, in which case its value is null.
                ApprovalMessage approvalMessage = new ApprovalMessage();
                String approvalMessageValue = getStringProperty(cmisObj, "bb:approvalMessage");
                approvalMessage.setValue(approvalMessageValue);
                version.setApprovalMessage(approvalMessage);
                versionList.add(version);
            }
            // The count passed is the size of the list actually built from the returned objects,
            // not getNumItems.
            versions = new Versions(versionList, versionList.size());
        }

        return versions;
    }

    /**
     * Resolves a path to a Folder. A missing object becomes the checked ItemNotFoundException, so
     * callers can tell absence apart from other CMIS failures, which are logged and rethrown.
     */
    private Folder getFolder(Session pSession, String relativePathToFile) throws ItemNotFoundException {
        try {
            return (Folder) pSession.getObjectByPath(relativePathToFile);
        } catch (CmisObjectNotFoundException cmonfe) {
            LOGGER.debug("Version history not found for linkuuid: {}", relativePathToFile);
            throw new ItemNotFoundException(String.format(
                "Version history not found for path: %s", relativePathToFile), cmonfe);
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_HISTORY_FLDR, e.getMessage());
            throw e;
        }
    }

    /**
     * Casts the first value to String; used for the standard cmis:createdBy as well as the bb:
     * custom properties.
     */
    private String getStringProperty(ObjectInFolderData cmisObj, String propertyName) {
        return (String) getProperty(cmisObj, propertyName);
    }

    /**
     * Casts the first value to GregorianCalendar, the type OpenCMIS uses for datetime property
     * values.
     */
    private GregorianCalendar getDateProperty(ObjectInFolderData cmisObj, String propertyName) {
        return (GregorianCalendar) getProperty(cmisObj, propertyName);
    }

    /**
     * Returns only the first value of the named property, or null when the object lacks it; for a
     * multi-valued property the remaining values are dropped.
     */
    private Object getProperty(ObjectInFolderData cmisObj, String propertyName) {
        try {
            Object firstValue = null;
            if (cmisObj.getObject().getProperties().getProperties().containsKey(propertyName)) {
                firstValue =
                    ((PropertyData<?>) cmisObj.getObject().getProperties().getProperties().get(propertyName))
                        .getFirstValue();
            }
            return firstValue;
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_PROPERTIES, e.getMessage());
            throw e;
        }
    }

    /**
     * Stores one published package as "<publishId>.zip" in the item's history folder and refuses
     * to overwrite. Example: uuid "u1" and publish id "p7" give the path "/Version
     * history/u1/p7.zip". The item folder is looked up or created first, so the first publish for
     * a uuid also creates its folder.
     */
    @Override
    public Document doPost(String user, PackageType packageType, String pUuid, String pPublishId, InputStream pIs,
        VersionStatuses status, String approvalMessage) throws ItemNotFoundException, ItemAlreadyExistsException,
        BackbaseConfigurationException {

        Session session = contentDao.createSession(RESOURCE_REPOSITORY_ID);
        Folder linkFolder = getItemFolder(session, pUuid);
        try {
            String pathToFile = PARENT_TIMELINE_FOLDER + "/" + pUuid + "/" + pPublishId + ZIPEXTENSION;
            // Finding a document means this publish id already has a version, so the next line
            // throws ItemAlreadyExistsException; absence is the normal path.
            getDocumentByPath(session, pathToFile);
            throw new ItemAlreadyExistsException(String.format(
                "Version history already exists for path : %s", pathToFile));
        } catch (ItemNotFoundException infe) {
            // The not-found exception from getDocumentByPath is the signal to create the document;
            // pIs is passed through as its content.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Will create document (didn't exist already).");
            }
            return createPublishDocument(user, packageType, pUuid, pPublishId, pIs, linkFolder, status, approvalMessage);
        }
    }

    /**
     * Resolves a path to a Document, mapping a missing object to ContentItemNotFoundException and
     * logging, then rethrowing, any other CMIS failure.
     */
    private Document getDocumentByPath(Session session, String relativePathToFile) throws ContentItemNotFoundException {
        LOGGER.debug("getDocumentByPath(session,{})", relativePathToFile);
        try {
            return (Document) session.getObjectByPath(relativePathToFile);
        } catch (CmisObjectNotFoundException confe) {
            LOGGER.debug("Version history not found for linkuuid: {}", relativePathToFile);
            throw new ContentItemNotFoundException(String.format(
                "Version history not found for path: %s", relativePathToFile), confe);
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_HISTORY_DOC, e.getMessage());
            throw e;
        }
    }

    private Document createPublishDocument(String user, PackageType packageType, String pUuid, String pPublishId,
        InputStream pIs, Folder itemFolder, VersionStatuses status, String approvalMessage) {

        // VersioningState.NONE creates the zip as a non-versionable document, so each publish is
        // its own document under the name checked in doPost.
        return contentDao.createDocument(createLinkDocumentProperties(user, packageType, pUuid, pPublishId, status,
            approvalMessage), pIs, null, itemFolder, pPublishId + ZIPEXTENSION, "application/zip", VersioningState.NONE);
    }

    /*
     * Builds the CMIS properties of a version history document; the approval message is URL-decoded.
     */
    private Map<String, Object> createLinkDocumentProperties(String user, PackageType packageType, String pUuid,
        String pPublishId, VersionStatuses status, String approvalMessage) {
        Map<String, Object> linkDocumentProperties = new HashMap<String, Object>();

        linkDocumentProperties.put("bb:uuid", pUuid);
        linkDocumentProperties.put("bb:publishId", pPublishId);
        // Stored as text; getVersionedBundle reads bb:packageType back as a String and passes it
        // to VersionBundle.
        linkDocumentProperties.put("bb:packageType", packageType.toString());
        linkDocumentProperties.put(PropertyIds.BASE_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
        // bb:versionhistory is the type that getVersionedBundle's query selects from.
        linkDocumentProperties.put(PropertyIds.OBJECT_TYPE_ID, "bb:versionhistory");
        linkDocumentProperties.put(PropertyIds.NAME, pPublishId + ZIPEXTENSION);
        linkDocumentProperties.put(PropertyIds.CREATED_BY, user);
        linkDocumentProperties.put("bb:status", status.toString());
        try {
            // Decoding turns "+" into a space and percent escapes into UTF-8 bytes, so
            // "Looks+good%21" is stored as "Looks good!"; a null message is stored as a null
            // value.
            if (null != approvalMessage) {
                linkDocumentProperties.put("bb:approvalMessage",
                    URLDecoder.decode(approvalMessage, "UTF-8"));
            } else {
                linkDocumentProperties.put("bb:approvalMessage", approvalMessage);
            }
        } catch (UnsupportedEncodingException e) {
            // When this catch runs, the bb:approvalMessage key is absent from the map. A malformed
            // escape such as "%zz" raises IllegalArgumentException instead, which is not caught
            // here and propagates.
            LOGGER.warn(WarnLogEvents.APPROVAL_MESSAGE_CANNOT_BE_DECODED, e.getMessage());
        }
        return linkDocumentProperties;
    }

    /**
     * Returns "/Version history/<uuid>", creating it under the root when missing. It relies on
     * contentDao.getFolder reporting absence as CmisObjectNotFoundException. The root folder must
     * already exist, otherwise the exception from the second lookup propagates.
     */
    private Folder getItemFolder(Session session, String pUuid) throws ItemNotFoundException {
        Folder linkFolder = null;

        try {
            String linkFolderName = PARENT_TIMELINE_FOLDER + "/" + pUuid;
            linkFolder = contentDao.getFolder(session, linkFolderName);
        } catch (CmisObjectNotFoundException e) {

            Folder versionFolder = contentDao.getFolder(session, PARENT_TIMELINE_FOLDER);

            Map<String, Object> linkFolderProperties = new HashMap<String, Object>();
            // The new folder has the base cmis:folder type and is named by the uuid alone,
            // matching the path looked up above.
            linkFolderProperties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value());
            linkFolderProperties.put(PropertyIds.NAME, pUuid);
            linkFolder = versionFolder.createFolder(linkFolderProperties);
        }

        return linkFolder;
    }

    /**
     * Same lookup and exception mapping as getDocumentByPath, with its own debug message.
     */
    private Document getDocument(Session session, String relativePathToFile) throws ContentItemNotFoundException {
        LOGGER.debug("getDocument(session,{})", relativePathToFile);
        try {
            return (Document) session.getObjectByPath(relativePathToFile);
        } catch (CmisObjectNotFoundException confe) {
            LOGGER.debug("Version history not found for linkuuid: {}", relativePathToFile);
            throw new ContentItemNotFoundException(String.format(
                "Version history not found for path: %s", relativePathToFile), confe);
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_HISTORY_DOC, e.getMessage());
            throw e;
        }
    }

    /**
     * Opens a session on the content repository, not the resource repository, and returns the
     * version label of the document at the given path. A missing document is rethrown as
     * ContentItemNotFoundException with a message naming the path and the original exception as
     * its cause.
     */
    @Override
    public String getLatestVersionByDocumentPath(String documentPath) throws ContentItemNotFoundException,
        BackbaseConfigurationException {

        String errorMessageIfNeeded = "The item at path [" + documentPath + "] could not be found";
        Session session = contentDao.createSession(CONTENT_REPOSITORY_ID);
        Document document = null;

        try {
            document = getDocumentByPath(session, documentPath);
        } catch (ItemNotFoundException e) {
            throw new ContentItemNotFoundException(errorMessageIfNeeded, e);
        }
        if (document == null) {
            LOGGER.error(ErrorLogEvents.DOCUMENT_NOT_FOUND, documentPath);
            throw new ContentItemNotFoundException(errorMessageIfNeeded);
        }

        LOGGER.debug("Latest version of " + documentPath + " is " + document.getVersionLabel());

        return document.getVersionLabel();
    }

    /**
     * objRef is split on colons: the second part is the repository id and the third the object id.
     * Example: "cs:contentRepository:abc" opens a session on contentRepository and returns the id
     * of the latest major version of object abc. Fewer than three parts raise
     * ArrayIndexOutOfBoundsException, and any extra parts are ignored.
     */
    @Override
    public String getLatestVersionId(String objRef) throws ContentItemNotFoundException, BackbaseConfigurationException {
        Session session = contentDao.createSession(objRef.split(":")[1]);
        Document document;
        try {
            document = getLatestVersionByObjectId(session, objRef.split(":")[2]);
            return document.getId();
        } catch (ItemNotFoundException e) {
            throw new ContentItemNotFoundException("The item at path [" + objRef + "] could not be found", e);
        }
    }

    /**
     * getObjectOfLatestVersion(true) asks for the latest major version, so a newer minor version
     * is not returned. A missing object becomes ContentItemNotFoundException; other CMIS errors
     * are logged and rethrown.
     */
    private Document getLatestVersionByObjectId(Session session, String objectId) throws ContentItemNotFoundException {
        LOGGER.debug("getLatestVersionByObjectId(session,{})", objectId);

        try {
            Document doc = (Document) session.getObject(objectId);
            return doc.getObjectOfLatestVersion(true);
        } catch (CmisObjectNotFoundException confe) {
            LOGGER.debug("Version history not found for linkuuid: {}", objectId);
            throw new ContentItemNotFoundException(String.format("Version history not found for bjectId: %s", objectId),
                confe);
        } catch (CmisBaseException e) {
            LOGGER.warn(WarnLogEvents.ERROR_RETRIEVING_HISTORY_DOC, e.getMessage());
            throw e;
        }

    }

    /**
     * With the flag on, wraps the single repository and object id pair in a ContentRefsImpl and
     * asks the versioning client to version it. With the flag off, returns an empty
     * ContentVersionsImpl without contacting any repository.
     */
    @Override
    public ContentVersions versionContent(String repositoryId, String contentId) {
        ContentVersions contentVersions;
        if (isVersioningEnabled()) {
            checkContentHost();
            ContentRefsImpl contentRefs = new ContentRefsImpl();
            ContentRef contentRef = new ContentRef();
            contentRef.setRepoId(repositoryId);
            contentRef.setObjectId(contentId);
            contentRefs.addContentRef(contentRef);
            contentVersions = versioningClient.createVersion(contentHost, contentRefs);
        } else {
            contentVersions = new ContentVersionsImpl();
        }
        return contentVersions;
    }

    /**
     * Each reference must split into exactly three colon-separated parts, and the first part is
     * not inspected. Example: "cs:contentRepository:abc" becomes repo contentRepository and object
     * abc, while "abc" or "a:b:c:d" is skipped with a debug line. An empty set returns an empty
     * result before the host check, so it succeeds even with versioning disabled. If every
     * reference is skipped, createVersion still runs with an empty ContentRefs.
     */
    @Override
    public ContentVersions versionContent(Set<String> contentReferences) throws ContentItemNotFoundException {
        if (contentReferences.isEmpty()) {
            return new ContentVersionsImpl();
        }
        checkContentHost();
        ContentRefsImpl contentRefs = new ContentRefsImpl();
        for (String contentReference : contentReferences) {
            ContentRef contentRef = new ContentRef();
            String[] contentRefParts = contentReference.split(":");
            if (contentRefParts.length == 3) {
                contentRef.setRepoId(contentRefParts[1]);
                contentRef.setObjectId(contentRefParts[2]);
                contentRefs.addContentRef(contentRef);
            } else {
                LOGGER.debug("contentRef has to be in cs:repoId:objectId format, ignoring");
            }
        }
        return versioningClient.createVersion(contentHost, contentRefs);
    }

    /**
     * Throws when no content host was built. BackbaseConfigurationException must be unchecked
     * here, since this method declares no exceptions.
     */
    private void checkContentHost() {
        if (contentHost == null) {
            LOGGER.debug("Content repository is not configured or foundation.versioning.enabled is false");
            throw new BackbaseConfigurationException("Content repository is not configured");
        }
    }

    /**
     * Finds the single bb:versionhistory document matching the publish id and uuid, reads its zip
     * content into a Bundle, and pairs it with the stored bb:packageType. No match maps to
     * VersionNotFoundException. More than one match makes queryForUniqueResult throw
     * FoundationRuntimeException.
     */
    @Override
    public VersionBundle getVersionedBundle(String uuid, String versionUuid) throws VersionNotFoundException,
        BackbaseConfigurationException {
        LOGGER.debug("getVersionedBundle({},{})", uuid, versionUuid);

        Session session = contentDao.createSession(RESOURCE_REPOSITORY_ID);

        // Create Query String.
        String query =
            String.format("SELECT * FROM bb:versionhistory WHERE bb:publishId = '%s' AND bb:uuid = '%s'",
                escapeQueryValue(versionUuid), escapeQueryValue(uuid));
        // Retrieve version document
        Document versionDocument;
        // currentZippedFilename starts as an empty string, so the IOException message still has a
        // value when reading fails before the first entry.
        String currentZippedFilename;
        Bundle restoredBundle;
        ZipInputStream zipInputStream;
        try {
            versionDocument = queryForUniqueResult(session, query);
            currentZippedFilename = "";
            restoredBundle = null;
            zipInputStream = null;
        } catch (VersioningException e) {
            throw new VersionNotFoundException(
                String.format(
                    "No versioned bundle could be found having {versionUuid=[%s], pageUuid=[%s]}",
                    versionUuid, uuid), e);
        }

        // Each entry is read and unmarshalled in turn, and restoredBundle keeps only the last
        // result. A zip with entries "a.xml" then "b.xml" yields the bundle from b.xml, and a zip
        // with no entries leaves it null.
        try {
            // Get zip file
            zipInputStream = new ZipInputStream(versionDocument.getContentStream().getStream());
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                currentZippedFilename = entry.getName();
                LOGGER.debug("Reading zipentry: name=[{}], size=[{}]", entry.getName(), entry.getSize());
                // A fresh 2048-byte buffer and output stream for each entry keep one entry's bytes
                // out of the next.
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
                restoredBundle = readBundleXmlFromZipfile(zipInputStream, buffer, output);
            }
        } catch (IOException ioe) {
            // Any IOException, including from a corrupt zip, becomes a FoundationRuntimeException
            // naming the entry being read.
            throw new FoundationRuntimeException(String.format(
                "Could not create restoration bundle (versionUuid=[%s], pageUuid=[%s], zipEntryName=[%s]",
                versionUuid, uuid, currentZippedFilename), ioe);
        } finally {
            // The zip stream is closed on every path, which also closes the repository content
            // stream it wraps; a failure while closing is only logged.
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                LOGGER.warn(WarnLogEvents.COULD_NOT_CLOSE_ZIP_INPUT, e.getMessage());
            }
        }
        // return properties together with bundle
        String packageTypeName = (String) versionDocument.getProperty("bb:packageType")
            .getFirstValue();
        // The package type is the string createLinkDocumentProperties stored from
        // packageType.toString().
        return VersionBundle.createVersionBundle(restoredBundle, packageTypeName);

    }

    /*
     * Escapes backslashes and single quotes for use inside a CMIS query string literal.
     */
    private static String escapeQueryValue(String value) {
        // A null value passes through as null, which String.format then writes as the text null
        // inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. Example: O'Br\x becomes O\'Br\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void replaceLatestVersionWithVersionAt(ContentRefs contentRefs) throws ContentItemNotFoundException,
        ContentVersionNotFoundException {
        // Performs the same null-host check as checkContentHost inline.
        if (contentHost == null) {
            LOGGER.debug("Content repository is not configured");
            throw new BackbaseConfigurationException("Content repository is not configured");
        } else {
            LOGGER.debug("replaceLatestVersionWithVersionAt({},{})", contentRefs.size());
            // The whole reference set is passed unchanged to the versioning client's revert call.
            versioningClient.revertVersion(contentHost, contentRefs);
        }
    }

    /**
     * Reads the current zip entry to its end, decodes it as UTF-8 and unmarshals it with the JAXB
     * unmarshaller. The result must be a Bundle; any other root type fails the cast with
     * ClassCastException. The entry is held in memory twice, once as bytes and once as a String.
     * The caller's output stream is closed here.
     */
    private Bundle readBundleXmlFromZipfile(ZipInputStream zipInputStream, byte[] buffer, ByteArrayOutputStream output)
        throws IOException {
        Bundle restoredBundle;
        try {
            int len = 0;
            // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
            // archive, so this loop stops at the entry boundary and the caller's getNextEntry
            // moves on.
            while ((len = zipInputStream.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            String fileContents = new String(output.toByteArray(), "UTF-8");
            // The full XML of the entry is written to the log at debug level.
            LOGGER.debug(fileContents);
            Object unmarshalled = unmarshaller.unmarshal(new StreamSource(new StringReader(fileContents)));

            versioningUtils.debugBundleToXmlIfEnabled(LOGGER, "RETRIEVED VERSION", unmarshalled);
            restoredBundle = (Bundle) unmarshalled;
            // Each page name in the restored bundle is logged at info level.
            for (Page page : restoredBundle.getPages()) {
                LOGGER.info("Page in bundle:  " + page.getName());
            }
        } finally {
            if (output != null) {
                output.close();
            }
        }
        return restoredBundle;
    }

    /**
     * Runs the query with searchAllVersions set to true and requires exactly one row. Zero rows
     * throw the checked VersioningException, which getVersionedBundle maps to
     * VersionNotFoundException. Two or more rows throw FoundationRuntimeException. A single row is
     * resolved by its cmis:objectId into a full Document.
     */
    private Document queryForUniqueResult(Session session, String query) throws VersioningException {
        LOGGER.debug("queryForUniqueResult(session,{})", query);

        ItemIterable<QueryResult> resultset = session.query(query, true);

        if (null != resultset) {
            Iterator<QueryResult> iterator = resultset.iterator();
            if (iterator.hasNext()) {
                QueryResult result = iterator.next();

                if (iterator.hasNext()) {
                    LOGGER.warn(WarnLogEvents.DUPLICATED_RESULT);
                    throw new FoundationRuntimeException(WarnLogEvents.DUPLICATED_RESULT.getMessage());
                }
                // A query row carries only selected properties, so the object is fetched by id to
                // reach its content stream and properties.
                PropertyData<?> data = result.getPropertyById(PropertyIds.OBJECT_ID);
                String objectId = (String) data.getValues().get(0);
                LOGGER.debug("calling session.getObject({})", objectId);
                return (Document) session.getObject(objectId);
            }
        }
        throw new VersioningException("No results returned");
    }

    private boolean isVersioningEnabled() {
        // A missing key counts as false, so versioning stays off unless it is configured.
        return backbaseConfiguration.getBoolean("foundation.versioning.enabled", false);
    }

}
