/*
 * Imports a zip bundle of document metadata and content into repositories. doImport reads every
 * entry in one pass: ".metadata" entries are parsed as JSON Document objects, and ".bin" entries
 * are stored as content. Both are keyed by the entry name without its suffix, so "a/b.metadata"
 * and "a/b.bin" pair up. executeImport then finds which ids already exist and registers each
 * repository the documents name. It creates the new documents, updates the existing ones and drops
 * their old relationships. Finally it attaches content and recreates relationships for every
 * document. The restricted entry point keeps only documents from public repositories, and both
 * entry points run in a transaction and evict the "queryContent" cache.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.RelationshipDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RelationshipDataImpl;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.ContentStreamService;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiImportService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiQueryService;
import com.galdalor.portal.contentservices.structuredcontent.relationship.StructuredContentRelationship;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.transaction.annotation.Transactional;

public class ContentApiImportServiceImpl implements ContentApiImportService {

    private static final String BIN = ".bin";
    private static final String METADATA = ".metadata";
    /**
     * Formats date properties with milliseconds and a zone offset; the result is sent as a string
     * property.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentApiImportServiceImpl.class);
    /**
     * Only these keys are copied as string properties; other entries of a document's property map
     * are left out.
     */
    private static final List<String> STRING_PROPERTIES = Arrays.asList(
        "cmis:name",
        "cmis:path",
        "cmis:createdBy",
        "cmis:lastModifiedBy",
        "cmis:contentStreamMimeType",
        "cmis:contentStreamFileName",
        "bb:locale",
        "bb:title",
        "bb:subTitle",
        "bb:description",
        "bb:altText",
        "bb:tag",
        "bb:typeDefinitionName",
        "cmis:changeToken"
    );
    /**
     * Values under these keys are parsed as longs, so text that is not a whole number throws
     * NumberFormatException.
     */
    private static final List<String> INTEGER_PROPERTIES = Arrays.asList(
        "bb:height",
        "bb:width",
        "cmis:contentStreamLength"
    );
    /**
     * JavaTimeModule lets ZonedDateTime fields of Document deserialize; findAndRegisterModules
     * adds any other Jackson modules found on the classpath.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .findAndRegisterModules();

    private final RepositoryFactory repositoryFactory;
    private final ContentStreamService contentService;

    private final RelationshipDao relationshipDao;
    private final ContentApiQueryService queryService;

    public ContentApiImportServiceImpl(RepositoryFactory repositoryFactory, ContentStreamService contentService,
                                       RelationshipDao relationshipDao, ContentApiQueryService queryService) {
        this.repositoryFactory = repositoryFactory;
        this.contentService = contentService;
        this.relationshipDao = relationshipDao;
        this.queryService = queryService;
    }

    @Override
    @Transactional
    @CacheEvict("queryContent")
    public void importZip(ZipInputStream zipInStream) throws IOException {
        doImport(zipInStream, false);
    }

    @Override
    @Transactional
    @CacheEvict("queryContent")
    public void importZipUnrestricted(ZipInputStream zipInStream) throws IOException {
        doImport(zipInStream, true);
    }

    // Collects ".metadata" entries as documents and ".bin" entries as content, keyed by the entry name without suffix.
    private void doImport(ZipInputStream zipInStream, boolean unrestricted) throws IOException {
        Map<String, Document> importingDocuments = new HashMap<>();
        Map<String, ContentHolder> contents = new HashMap<>();

        LOGGER.debug("Importing  ...");
        ZipEntry entry;
        while ((entry = zipInStream.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.endsWith(METADATA)) {
                // toBufferedInputStream reads the current entry fully into memory, so closing the
                // copy leaves the zip stream open for the next entry.
                try (InputStream metadataStream = IOUtils.toBufferedInputStream(zipInStream)) {
                    Document document = OBJECT_MAPPER.readValue(metadataStream, Document.class);
                    // In restricted mode, metadata for a non-public repository is read but
                    // discarded.
                    if (unrestricted || repositoryFactory.checkIsPublicRepository(document.repositoryId())) {
                        // For example, "site/img/a.png.metadata" is keyed as "site/img/a.png", the
                        // same key its ".bin" entry produces.
                        importingDocuments.put(name.substring(0, name.lastIndexOf(METADATA)), document);
                        LOGGER.debug("Processing document {}", document);
                    }
                }
            } else if (name.endsWith(BIN)) {
                LOGGER.debug("Saving content {}", name);
                try (InputStream newInStream = IOUtils.toBufferedInputStream(zipInStream)) {
                    ContentHolder content = contentService.createContent(newInStream);
                    contents.put(name.substring(0, name.lastIndexOf(BIN)), content);
                }
            } else {
                // Entries with any other suffix are skipped without being read.
                zipInStream.closeEntry();
            }
        }
        // Importing waits until the whole zip is read, because a document's ".bin" entry may come
        // before or after its ".metadata" entry.
        executeImport(importingDocuments, contents);
    }

    private void executeImport(Map<String, Document> importingDocuments, Map<String, ContentHolder> contents) {
        // Existing ids are collected before any document is created, so each imported document
        // goes through exactly one of the create or update paths.
        Collection<Document> existingDocuments = findExistingDocuments(importingDocuments);
        createRepositories(importingDocuments);

        // An id found in any of the queried repositories counts as existing, whichever repository
        // the imported document names.
        Set<String> existingIds = existingDocuments.stream().map(Document::id).collect(Collectors.toSet());
        importingDocuments.values().stream()
            .filter(d -> !existingIds.contains(d.id()))
            .forEach(this::importNewDocument);
        importingDocuments.values().stream()
            .filter(d -> existingIds.contains(d.id()))
            .forEach(this::importExistingDocument);
        // This runs after every create and update, so relationship targets created by the same
        // bundle can already be loaded. contents.get returns null when the bundle has no ".bin"
        // entry under that key.
        importingDocuments.forEach((path, document) -> updateContentAndRelationships(document, contents.get(path)));
    }

    private Collection<Document> findExistingDocuments(Map<String, Document> importingDocuments) {
        Set<String> ids = importingDocuments.values().stream()
            .map(Document::id)
            .collect(Collectors.toSet());
        Set<String> reposIds = importingDocuments.values().stream()
            .map(Document::repositoryId)
            .collect(Collectors.toSet());
        // A single query covers all ids and repositories; properties are loaded with it.
        QueryRequest queryRequest = QueryRequest.noDefaults()
            .loadProperties(true)
            .ids(new HashSet<>(ids))
            .repositories(reposIds);

        return queryService.queryUnrestricted(queryRequest);
    }

    private void createRepositories(Map<String, Document> importingDocuments) {
        CmisRepositoriesType cmisRepositoriesType = new CmisRepositoriesType();

        // Each distinct repository id yields one definition that uses the id as its name and
        // description, with fixed product fields. All definitions are passed in one call.
        importingDocuments.values().stream()
            .map(Document::repositoryId)
            .distinct()
            .forEach(repoId -> {
                CmisRepositoryType cmisRepositoryType = new CmisRepositoryType();
                cmisRepositoryType.setRepositoryId(repoId);
                cmisRepositoryType.setName(repoId);
                cmisRepositoryType.setDescription(repoId);
                cmisRepositoryType.setVendorName("Backbase");
                cmisRepositoryType.setProductName("Backbase Content Services");
                cmisRepositoryType.setProductVersion("0.1");
                cmisRepositoryType.setCmisVersionSupported("1.0");
                cmisRepositoriesType.addRepository(cmisRepositoryType);
            });

        repositoryFactory.createRepositoryFromCmisRepositoriesType(cmisRepositoriesType);
    }

    /**
     * After the properties are updated, the object is reloaded with its source relationships, and
     * each one is deleted. updateContentAndRelationships later recreates them from the bundle's
     * fromRelationships.
     */
    private void importExistingDocument(Document document) {
        validate(document);
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(document.repositoryId());
        repositoryService.updatePropertiesForImport(
            new Holder<>(document.id()),
            null,
            getCmisProperties(document));
        load(document)
            .orElseThrow(() -> new IllegalStateException("can not load document"))
            .getRelationships()
            .forEach(r ->
                relationshipDao.delete(((StructuredContentRelationship) r).getStorableData()));
    }

    private void importNewDocument(Document document) {
        validate(document);
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(document.repositoryId());
        LOGGER.debug("Document {} does not exist, creating ...", document.id());
        // Missing folders along the document's path are created first, and the returned id becomes
        // the new document's parent.
        String parentFolderId = repositoryService.ensureParentFoldersExist(document);
        repositoryService.importDocument(
            getCmisProperties(document),
            parentFolderId,
            null,
            null,
            document.type()
        );
    }

    /**
     * A missing object becomes an empty Optional. Both callers here turn that into an
     * IllegalStateException, which escapes the transactional entry point.
     */
    private Optional<RepositoryObject> load(Document document) {
        try {
            return Optional.of(
                repositoryFactory
                    .getRepositoryService(document.repositoryId())
                    .getObjectByObjectId(document.id(), null, IncludeRelationships.SOURCE, false)
            );
        } catch (CmisObjectNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Runs for new and existing documents alike, so the object must be loadable by now. The
     * content stream is updated before relationships are added.
     */
    public void updateContentAndRelationships(Document document, ContentHolder contentHolder) {
        RepositoryObject repositoryObject = load(document)
            .orElseThrow(() -> new IllegalStateException("can not load document"));
        repositoryFactory.getRepositoryService(document.repositoryId())
            .updateContentStream(document, contentHolder);
        document.fromRelationships().forEach(
            r -> {
                // The target id is resolved in the source document's repository; a missing target
                // surfaces as CmisObjectNotFoundException.
                RepositoryObject targetObject = repositoryFactory.getRepositoryService(document.repositoryId())
                    .getObjectByObjectId(r.to(), null, IncludeRelationships.NONE, false);
                RelationshipDataImpl relationship = RelationshipDataImpl.newInstance(
                    r.id(),
                    repositoryObject,
                    targetObject,
                    RelationshipType.STRUCTURED_CONTENT
                );
                // Each relationship keeps the id it had in the bundle and links the loaded source
                // to the loaded target.
                relationshipDao.create(relationship);
            });
    }
    private void validate(Document document) {
        // isBlank rejects null, empty and whitespace-only values, so a document without path, id
        // or type stops the import.
        if (StringUtils.isBlank(document.path())
            || StringUtils.isBlank(document.id())
            || StringUtils.isBlank(document.type())) {
            LOGGER.debug("Invalid document: [{}]", document);
            throw new ContentServicesImportException("Document is missing required properties and cannot be imported!");
        }
    }

    private PropertiesImpl getCmisProperties(Document document) {
        PropertiesImpl properties = new PropertiesImpl();
        addIdProperties(properties, document);
        addStringProperties(properties, document);
        addIntegerProperties(properties, document);
        // A null creation or modification date simply omits that property.
        addDateProperty(
            properties, document.getCreationDate(), "cmis:creationDate"
        );
        addDateProperty(
            properties, document.getLastModificationDate(), "cmis:lastModificationDate"
        );
        return properties;
    }

    private void addDateProperty(PropertiesImpl properties, ZonedDateTime date, String propertyName) {
        if (date == null) {
            return;
        }
        properties.addProperty(new PropertyStringImpl(propertyName, TIME_FORMATTER.format(date)));
    }

    private void addIdProperties(PropertiesImpl properties, Document document) {
        properties.addProperty(new PropertyIdImpl("cmis:objectId", document.id()));
        properties.addProperty(new PropertyIdImpl("cmis:objectTypeId", document.type()));
        // The base type is taken from the property map and cast to String; if it is absent, the
        // property carries null.
        properties.addProperty(new PropertyIdImpl(
            "cmis:baseTypeId", (String) document.properties().get("cmis:baseTypeId")));
    }

    private void addStringProperties(PropertiesImpl properties, Document document) {
        document.properties().entrySet().stream()
            .filter(prop -> STRING_PROPERTIES.contains(prop.getKey()) && prop.getValue() != null)
            .forEach(prop -> properties.addProperty(new PropertyStringImpl(prop.getKey(), String.valueOf((Object) prop.getValue()))));
    }

    private void addIntegerProperties(PropertiesImpl properties, Document document) {
        document.properties().entrySet().stream()
            .filter(prop -> INTEGER_PROPERTIES.contains(prop.getKey()))
            .forEach(prop -> addIntegerProperty(properties, document, prop.getKey()));
    }

    private void addIntegerProperty(PropertiesImpl properties, Document document, String propertyName) {
        Object propertyValue = document.properties().get(propertyName);
        if (propertyValue != null) {
            // Parsing via toString accepts both numbers and numeric text. For example, "1024"
            // becomes 1024, while "12.5" throws NumberFormatException.
            long longValue = Long.parseLong(propertyValue.toString());
            properties.addProperty(new PropertyIntegerImpl(propertyName, BigInteger.valueOf(longValue)));
        }
    }

}
