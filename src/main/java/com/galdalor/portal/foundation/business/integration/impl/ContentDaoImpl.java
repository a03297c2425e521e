/*
 * Gives the portal manager add-ons CMIS access through OpenCMIS: createSession checks that content
 * services are enabled and hands out a named session from the shared session handler, and the
 * other methods work on that session or on objects obtained from it. Reads go by path, by object
 * id or by a type query, and writes create a document in a folder or replace a document's content.
 * Beyond its two injected collaborators the class keeps no state.
 */
package com.galdalor.portal.foundation.business.integration.impl;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.impl.ContentServicesSessionHandler;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Content services (CMIS) access of the portal manager add-ons: sessions per repository, taken from the
 * {@link ContentServicesSessionHandler} of the portal server, and plain reads and writes of folders and documents.
 */
@Repository("contentDao")
public class ContentDaoImpl implements ContentDao {

    private final ContentConfiguration contentConfiguration;
    private final ContentServicesSessionHandler sessionHandler;

    @Autowired
    public ContentDaoImpl(@Qualifier("contentConfiguration") ContentConfiguration pContentConfiguration,
            @Qualifier("contentServicesSessionHandler") ContentServicesSessionHandler pSessionHandler) {
        this.contentConfiguration = pContentConfiguration;
        this.sessionHandler = pSessionHandler;
    }

    @Override
    public Session createSession(String sessionName) throws BackbaseConfigurationException {
        // Checked on every call, so a disabled configuration fails with a configuration exception
        // before the session handler is asked for anything.
        if (!contentConfiguration.isEnabled()) {
            throw new BackbaseConfigurationException("Content services are not configured (foundation.content.proxy.*)");
        }
        return sessionHandler.getSession(sessionName);
    }

    @Override
    public Folder getFolder(Session session, String folderPath) throws CmisObjectNotFoundException {
        // The cast throws ClassCastException when the path names a document rather than a folder.
        return (Folder) session.getObjectByPath(folderPath);
    }

    @Override
    public Document getDocument(Session session, String documentPath) throws CmisObjectNotFoundException {
        return (Document) session.getObjectByPath(documentPath);
    }

    @Override
    public CmisObject getObjectByCmisId(Session session, String cmisId) throws CmisObjectNotFoundException {
        return session.getObject(cmisId);
    }

    @Override
    public CmisObject getObjectByCmisId(Session session, String cmisId, boolean refresh)
            throws CmisObjectNotFoundException {
        // An OpenCMIS session can answer from its object cache.
        CmisObject object = session.getObject(cmisId);
        // Refresh reloads the object from the repository, for callers that need changes made
        // through other sessions.
        if (refresh) {
            object.refresh();
        }
        return object;
    }

    @Override
    public List<Document> getDocumentsByType(Session session, String type) throws CmisObjectNotFoundException {
        List<Document> documents = new ArrayList<Document>();
        // The type is concatenated into the query text, so it must be a valid CMIS type query
        // name, and false leaves out all versions but the latest.
        ItemIterable<QueryResult> results = session.query("SELECT cmis:objectId FROM " + type, false);
        for (QueryResult result : results) {
            String objectId = result.getPropertyValueById(PropertyIds.OBJECT_ID);
            // Each hit costs one more getObject call to load the full object; no hits gives an
            // empty list.
            documents.add((Document) session.getObject(objectId));
        }
        return documents;
    }

    @Override
    public Document createDocument(Map<String, Object> propertyMap, InputStream contentStream,
            BigInteger contentStreamLength, Folder folder, String fileName, String mimeType,
            VersioningState versioningState) {
        // Wraps the caller's stream with its file name, length and MIME type; the folder then
        // creates the document with the given properties and versioning state.
        ContentStream stream = new ContentStreamImpl(fileName, contentStreamLength, mimeType, contentStream);
        return folder.createDocument(propertyMap, stream, versioningState);
    }

    @Override
    public Document updateDocument(Document document, InputStream contentStream, BigInteger contentStreamLength) {
        // Keeps the document's current file name and MIME type, so only the bytes and the length
        // change.
        ContentStream stream = new ContentStreamImpl(document.getContentStreamFileName(), contentStreamLength,
                document.getContentStreamMimeType(), contentStream);
        // True overwrites any existing content; setContentStream returns null when no new version
        // is created, and the original document is returned in that case.
        Document updated = document.setContentStream(stream, true);
        return updated == null ? document : updated;
    }
}
