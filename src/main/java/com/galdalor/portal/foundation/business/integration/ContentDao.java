package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * This is a DAO interface for document content functions/operations.
 * 
 */
public interface ContentDao {

	/**
	 * Creates a session with the supplied session name.
	 * 
	 * @param sessionName
	 *            the session name
	 * @return the {@link Session}
	 * @throws BackbaseConfigurationException
	 *             in case of configuration errors
	 */
	Session createSession(String sessionName) throws BackbaseConfigurationException;

	/**
	 * Gets a folder object.
	 * 
	 * @param session
	 *            the {@link Session}
	 * @param folderPath
	 *            the folder path
	 * @return the {@link Folder} object for specified folder path
	 * @throws CmisObjectNotFoundException
	 *             if {@link Folder} cannot be found
	 */
	Folder getFolder(Session session, String folderPath) throws CmisObjectNotFoundException;

	/**
	 * Gets a document object.
	 *
	 * @param session
	 *            the {@link Session}
	 * @param documentPath
	 *            the path to the document
	 * @return the {@link Document} object for specified document path
	 * @throws CmisObjectNotFoundException
	 *             if {@link Document} cannot be found
	 */
	Document getDocument(Session session, String documentPath) throws CmisObjectNotFoundException;

	/**
	 * Gets a {@link CmisObject} object.
	 * 
	 * @param session
	 *            the {@link Session}
	 * @param cmisId
	 *            the cmis id of the {@link CmisObject}
	 * @return the {@link CmisObject} for specified cmis id
	 * @throws CmisObjectNotFoundException
	 *             if {@link CmisObject} cannot be found
	 */
	CmisObject getObjectByCmisId(Session session, String cmisId) throws CmisObjectNotFoundException;

	/**
	 * Gets a {@link CmisObject} object.
	 * 
	 * @param session
	 *            the {@link Session}
	 * @param cmisId
	 *            the cmis id of the {@link CmisObject}
	 * @param refresh
	 *            flag to refresh the {@link CmisObject}
	 * @return the {@link CmisObject} for specified cmis id
	 * @throws CmisObjectNotFoundException
	 *             if {@link CmisObject} cannot be found
	 */
	CmisObject getObjectByCmisId(Session session, String cmisId, boolean refresh) throws CmisObjectNotFoundException;

	/**
	 * Gets a list of Documents of same type.
	 * 
	 * @param session
	 *            the cmis session
	 * @param type
	 *            the type of the document
	 * @return the list of documents
	 * @throws CmisObjectNotFoundException
	 *             if document not found
	 */
	List<Document> getDocumentsByType(Session session, String type) throws CmisObjectNotFoundException;

	/**
	 * Creates a document.
	 * 
	 * @param propertyMap
	 *            the properties of the document
	 * @param contentStream
	 *            the {@link InputStream} of the document
	 * @param contentStreamLength
	 *            the length of document
	 * @param folder
	 *            the folder to space where document is placed
	 * @param fileName
	 *            the name of the file
	 * @param mimeType
	 *            the type of file (e.g.: "text/plain", "image/jpeg", etc.)
	 * @param versioningState
	 *            the state of versioning
	 * @return the document object
	 */
	Document createDocument(Map<String, Object> propertyMap, InputStream contentStream, BigInteger contentStreamLength,
			Folder folder, String fileName, String mimeType, VersioningState versioningState);

	/**
	 * Updates document content stream.
	 * 
	 * @param document
	 *            the document object
	 * @param contentStream
	 *            the content stream to document
	 * @param contentStreamLength
	 *            the length of content
	 * @return the updated document object
	 */
	Document updateDocument(Document document, InputStream contentStream, BigInteger contentStreamLength);
}
