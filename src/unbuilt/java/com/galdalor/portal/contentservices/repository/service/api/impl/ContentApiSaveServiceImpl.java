/*
 * Writes Content API documents into CMIS repositories: each document is routed to the repository
 * service for its repository id, then created, updated in place or moved under another folder. The
 * public save and move entry points first have the validator reject documents from private
 * repositories, then delegate to the unrestricted variants, which loop over the documents and
 * collect the resulting object ids. For saving, a non-blank path is looked up first and decides
 * between create and update; only when the path is blank is the id used, and that object must
 * already exist. Creation makes sure the parent folders exist before building a folder or a
 * document.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.ContentApiObjectNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiSaveService;
import com.galdalor.portal.contentservices.repository.service.api.util.ContentApiValidator;
import com.galdalor.portal.contentservices.util.RepositoryObjectUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public class ContentApiSaveServiceImpl implements ContentApiSaveService {
    private final RepositoryFactory repositoryFactory;
    private final ContentApiValidator contentApiValidator;

    public ContentApiSaveServiceImpl(RepositoryFactory repositoryFactory,
        ContentApiValidator contentApiValidator) {
        this.repositoryFactory = repositoryFactory;
        this.contentApiValidator = contentApiValidator;
    }

    @Override
    @Transactional
    public Set<String> save(Collection<Document> documents) {
        contentApiValidator.assertNoDocumentsFromPrivateRepositories(documents);
        return saveUnrestricted(documents);
    }

    @Override
    @Transactional
    public Set<String> move(Collection<Document> documents) {
        contentApiValidator.assertNoDocumentsFromPrivateRepositories(documents);
        return moveUnrestricted(documents);
    }

    /**
     * Ids are gathered in a set, so two documents resolving to the same object yield one id; a
     * document with neither path nor id contributes a null entry, which the HashSet accepts.
     */
    @Override
    @Transactional
    public Set<String> saveUnrestricted(Collection<Document> documents) {
        final Set<String> ids = new HashSet<>();
        documents.forEach(document -> ids.add(createOrUpdate(document)));
        return ids;
    }

    @Override
    @Transactional
    public Set<String> moveUnrestricted(Collection<Document> documents) {
        final Set<String> ids = new HashSet<>();
        documents.forEach(document -> ids.add(moveCmisDocument(document)));
        return ids;
    }

    /**
     * The document's path names the target folder, not the document's own location: the folder is
     * resolved by that path and must exist, otherwise ContentApiObjectNotFoundException is thrown
     * before any move happens. The returned id is the one from the request.
     */
    private String moveCmisDocument(Document document) {
        final RepositoryService repositoryService = repositoryFactory
            .getRepositoryService(document.repositoryId());
        final String documentId = document.id();
        final RepositoryObject parentFolder = getCmisFolder(document.path(), repositoryService);
        repositoryService.moveObject(documentId, parentFolder.getId());
        return documentId;
    }

    /**
     * Path wins over id: with path "/site/home" the object at that path is updated if found and
     * created otherwise, and the request id is ignored. The returned id is the repository's id of
     * the existing object, or the one assigned on creation.
     */
    private String createOrUpdate(Document document) {
        final RepositoryService repositoryService = repositoryFactory
            .getRepositoryService(document.repositoryId());
        final String path = document.path();
        final String documentId = document.id();
        if (StringUtils.isNotBlank(path)) {
            RepositoryObject cmisDocument = repositoryService
                .getObjectByPath(path, null, IncludeRelationships.NONE, false);
            if (cmisDocument != null) { // document already exists
                final String id = cmisDocument.getId();
                updateCmisDocument(document, cmisDocument, repositoryService);
                return id;
            } else {
                return createCmisDocument(document, repositoryService);
            }
        } else if (StringUtils.isNotBlank(documentId)) {
            RepositoryObject cmisDocument = getCmisDocument(documentId, repositoryService);
            updateCmisDocument(document, cmisDocument, repositoryService);
            return documentId;
        } else {
            // content id is blank and path is blank
            return null;
        }
    }

    /**
     * Parent folders are ensured first because both branches need the parent folder id. A request
     * whose type equals the CMIS folder base type value creates a folder named after the last path
     * segment; every other type becomes a document.
     */
    private String createCmisDocument(Document document, RepositoryService repositoryService) {
        final String parentFolderId = repositoryService.ensureParentFoldersExist(document);
        if (BaseTypeId.CMIS_FOLDER.value().equals(document.type())) {
            return repositoryService.createFolder(getName(document), parentFolderId, document.path());
        }
        return createDocument(document, parentFolderId, repositoryService);
    }

    /**
     * Content and properties are exclusive: when the stored object is a CMIS document and the
     * request has non-blank content, only the content stream is replaced and request properties
     * are not applied; otherwise a non-empty property map is written and nothing else. A request
     * with blank content and no properties changes nothing.
     */
    private void updateCmisDocument(Document document, RepositoryObject cmisDocument, RepositoryService repositoryService) {
        final BaseTypeId baseTypeId = cmisDocument.getBaseTypeId();
        final String id = cmisDocument.getId();
        // The stored MIME type is the fallback for the new stream, so an update without a mimeType
        // keeps the object's current type.
        final String defaultMimeType = (String) RepositoryObjectUtils.getPropertyValue(
            "cmis:contentStreamMimeType", cmisDocument);
        final ContentStream contentStream = getContentStream(document, defaultMimeType);
        // update content
        if (baseTypeId == BaseTypeId.CMIS_DOCUMENT && contentStream != null) {
            repositoryService.updateContent(id, true,
                null, contentStream, false);
        } else if (document.properties() != null && !document.properties().isEmpty()) {
            // update cmis properties
            repositoryService.updateProperties(new Holder<>(id), null, getCmisProperties(document));
        }
    }

    /**
     * A blank type falls back to the structured-content type id, which is both set as
     * cmis:objectTypeId and passed to createDocument. The two system properties are added after
     * the request's own properties; content defaults to UTF-8 JSON when no mimeType is given, and
     * blank content passes a null stream.
     */
    private String createDocument(Document document, String parentId,
        RepositoryService repositoryService) {
        final String type = StringUtils.isBlank(document.type()) ?
            CsDocumentTypeId.BB_STRUCTURED_CONTENT.value() : document.type();
        Properties properties = getCmisProperties(document);
        ((PropertiesImpl) properties).addProperty(new PropertyIdImpl("cmis:objectTypeId", type));
        ((PropertiesImpl) properties).addProperty(new PropertyStringImpl("cmis:name", getName(document)));
        final ContentStream contentStream = getContentStream(document, "application/json; charset=utf-8");
        final ObjectData objectData = repositoryService
            .createDocument(properties, parentId, contentStream, null, type);
        return objectData.getId();
    }

    /**
     * Every request property becomes a string property through String.valueOf, so a number 3
     * becomes "3" and a null value becomes "null". A null map yields an empty property set.
     */
    private Properties getCmisProperties(Document document) {
        PropertiesImpl properties = new PropertiesImpl();
        Map<String, Object> jsonProperties = document.properties();
        if (jsonProperties != null) {
            jsonProperties.forEach((propertyName, propertyValue) ->
                properties.addProperty(new PropertyStringImpl(propertyName, String.valueOf(propertyValue))));
        }
        return properties;
    }

    /**
     * Blank content (null, empty or whitespace) yields null, which callers read as no content to
     * write.
     */
    private ContentStream getContentStream(Document document, String defaultMimeType) {
        final String content = document.content();
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new ContentStreamImpl(null,
            getMimeType(document, defaultMimeType), content);
    }

    /**
     * The name is the text after the last slash: "/news/item1" gives "item1". A path ending in a
     * slash gives a blank name, so the cmis:name request property is used, and "en-simpleContent"
     * when that is absent or blank too.
     */
    private String getName(Document document) {
        final String name = StringUtils.substringAfterLast(document.path(), "/");
        return StringUtils.isBlank(name) ? retrieveDocumentNameOrDefault(document, "en-simpleContent") : name;
    }

    private String getMimeType(Document document, String defaultMimeType) {
        final String mimeType = document.mimeType();
        return StringUtils.isBlank(mimeType) ? defaultMimeType : mimeType;
    }

    /**
     * A present value is converted with String.valueOf before the blank check, so non-string
     * values are accepted.
     */
    private String retrieveDocumentNameOrDefault(Document document, String defaultValue) {
        final Map<String, Object> properties = document.properties();
        if (properties == null) {
            return defaultValue;
        }
        Object property = properties.get("cmis:name");
        if (property == null) {
            return defaultValue;
        }
        String propAsString = String.valueOf(property);
        return StringUtils.isBlank(propAsString) ? defaultValue : propAsString;
    }

    /**
     * Only the not-found case is translated; other CMIS exceptions propagate unchanged.
     */
    private RepositoryObject getCmisDocument(String id, RepositoryService repositoryService) {
        try {
            return repositoryService.getObjectByObjectId(id, null, IncludeRelationships.NONE, false);
        } catch (CmisObjectNotFoundException e) {
            throw new ContentApiObjectNotFoundException(String.format("Object [%s] not found.", id), e);
        }
    }

    private RepositoryObject getCmisFolder(String path, RepositoryService repositoryService) {
        final RepositoryObject folder = repositoryService.getFolderByPath(path);
        if (folder == null) {
            throw new ContentApiObjectNotFoundException(
                String.format("Unable to move a document to non-existing folder [%s]", path));
        }
        return folder;
    }
}
