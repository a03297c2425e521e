/*
 * Validates JSON instances against a schema and stores them as documents in a CMIS repository,
 * either as new documents or by replacing the content of existing ones. A schema is found by
 * looking up the content type for a portal, reading the resource at its source path and checking
 * that the text is itself a valid schema; create and update both do this before writing. Create
 * fetches the target folder by id and builds the document properties. Update reads the type name
 * back from the stored document, replaces its content and then drops the cached entry for the
 * document's path.
 */
package com.galdalor.portal.foundation.business.service.impl;

import static com.galdalor.portal.foundation.business.service.StructuredContentJsonConstants.BB_TYPE_DEFINITION_NAME;
import static com.galdalor.portal.foundation.business.service.StructuredContentJsonConstants.JSON_DOCUMENT_EXTENSION;
import static com.galdalor.portal.foundation.business.service.StructuredContentJsonConstants.JSON_TEXT_DOCUMENT_TYPE;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.exceptions.StructuredContentException;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.StructuredContentBusinessService;
import com.galdalor.portal.foundation.business.service.StructuredContentJsonConstants;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.commons.json.validator.JsonValidator;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("structuredContentBusinessService")
public final class StructuredContentBusinessServiceImpl implements StructuredContentBusinessService {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(StructuredContentBusinessServiceImpl.class);

    /**
     * Opens sessions and creates, fetches and updates documents; all repository access in this
     * class goes through it.
     */
    private final transient ContentDao contentDao;

    /**
     * Checks schema text with validateSchema, and checks instances against a parsed schema with
     * validate.
     */
    private final transient JsonValidator jsonValidator;

    /**
     * Used only after an update, to drop the cache entry for the updated document's path.
     */
    private final transient GlobalModelCacheManager globalModelCacheManager;

    /**
     * Its isEnabled flag gates create and update; the schema lookup does not consult it.
     */
    private final transient ContentConfiguration contentConfiguration;

    /**
     * Reads the schema text from the path given by a content type's source property.
     */
    private final transient ResourceReader resourceReader;

    /**
     * Resolves a type name to its ContentType within a portal.
     */
    private final transient ItemBusinessService<ContentType> contentTypeBusinessService;

    /**
     * Supplies the current user's name, which is stored as the creator of new documents.
     */
    private final SecurityHelper securityHelper;

    /**
     * Only stores the injected collaborators, each picked by its Spring qualifier.
     */
    @Autowired
    public StructuredContentBusinessServiceImpl(@Qualifier("rootResourceReader") final ResourceReader pResourceReader,
            @Qualifier("contentDao") final ContentDao contentDao,
            @Qualifier("contentConfiguration") final ContentConfiguration contentConfiguration,
            @Qualifier("globalModelCacheManager") final GlobalModelCacheManager globalModelCacheManager,
            @Qualifier("contentTypeBusinessService") final ItemBusinessService<ContentType> pContentTypeBusinessService,
            @Qualifier("scJSONValidator") final JsonValidator jsonValidator,
            final SecurityHelper securityHelper)
            throws StructuredContentException {
        this.resourceReader = pResourceReader;
        this.jsonValidator = jsonValidator;
        this.contentDao = contentDao;
        this.contentConfiguration = contentConfiguration;
        this.globalModelCacheManager = globalModelCacheManager;
        this.contentTypeBusinessService = pContentTypeBusinessService;
        this.securityHelper = securityHelper;
    }

    /**
     * Steps run in a fixed order: configuration check, schema validation, folder lookup, property
     * building, upload. Because validation comes first, an instance that fails its schema never
     * causes a repository session to be opened.
     */
    @Override
    public Document createStructuredContentInstance(final String pPortalName,
                                                    final JsonNode instance,
                                                    final String repositoryName,
                                                    final String cmisFolderId,
                                                    final String typeName,
                                                    final String instanceName)
            throws StructuredContentException {

        // The instance is dereferenced here, so a null instance fails with NullPointerException
        // before any other check.
        LOG.debug("Storing structured content instance: [{}] of type [{}]", instance.toString(), typeName);

        // Fails fast when content services are disabled, before the schema or the repository is
        // touched.
        if (!contentConfiguration.isEnabled()) {
            throw new StructuredContentException("Could not create structured content instance. Content Services are " +
                    "not configured");
        }

        try {
            // The schema text was already checked as a schema inside getStructuredContentType; it
            // is parsed again here only to validate the instance. Its parse errors and the
            // instance's validation errors are rewrapped with their original messages.
            final String structuredContentType = getStructuredContentType(pPortalName, typeName);
            final JsonNode schema = JsonLoader.fromString(structuredContentType);

            jsonValidator.validate(typeName, schema, instance);
        } catch (final IOException e) {
            throw new StructuredContentException(e.getMessage(), e);
        } catch (final JsonValidationException e) {
            throw new StructuredContentException(e.getMessage(), e);
        }

        Folder targetFolder;
        try {
            // T is inferred from the Folder variable and the cast inside getCmisObject is
            // unchecked, so an id that names a non-folder object fails here with a
            // ClassCastException, which is not caught.
            targetFolder = getCmisObject(repositoryName, cmisFolderId);
        } catch (final ItemNotFoundException e) {
            throw new StructuredContentException("Could not create structured content instance. Folder not found.", e);
        }

        // The creator comes from the security context, not from the request.
        final String createdBy = securityHelper.getCurrentUser().getUsername();
        final Map<String, Object> documentProperties = getDocumentProperties(typeName, instanceName, createdBy);

        try {
            // The length passed to the DAO is the byte count, not the character count; getBytes()
            // uses the platform default charset, so for example the text {"a":"é"} is 9 characters
            // but 10 bytes under UTF-8.
            final byte[] stream = instance.toString().getBytes();
            final BigInteger streamLength = BigInteger.valueOf(stream.length);
            final InputStream contentInputStream = new ByteArrayInputStream(stream);

            // The stored file name gets the .json suffix while the name property keeps the bare
            // instance name; the document is created as a major version with the text/json content
            // type.
            return contentDao.createDocument(documentProperties,
                    contentInputStream,
                    streamLength,
                    targetFolder,
                    instanceName + JSON_DOCUMENT_EXTENSION,
                    JSON_TEXT_DOCUMENT_TYPE, VersioningState.MAJOR);

        } catch (CmisConstraintException e) {
            // Every CMIS constraint violation is reported as an existing document. This catch must
            // come before the general Exception catch, since Java rejects a subclass catch placed
            // after its superclass.
            throw new StructuredContentException("Could create store structured content instance. Document already" +
                    " exists.", e);
        } catch (Exception e) {
            // Any other failure, including unchecked ones from the DAO, is wrapped with its
            // message appended.
            throw new StructuredContentException("Could create store structured content instance. Error: " + e
                    .getMessage(), e);
        }
    }

    /**
     * Unlike create, the type name is not taken from the caller but read from the stored document,
     * so the new data is validated against the type the document was created with. Order:
     * configuration check, id check, document fetch, validation, content replacement, cache
     * invalidation.
     */
    @Override
    public Document updateStructuredContentInstance(final String pPortalName,
                                                    final JsonNode instance,
                                                    final String repositoryName,
                                                    final String instanceCmisObjectId)
            throws StructuredContentException {

        LOG.debug("Updating structured content instance: [{}] with CMIS object id [{}]", instance.toString(),
                instanceCmisObjectId);

        if (!contentConfiguration.isEnabled()) {
            throw new StructuredContentException("Could not create structured content instance. Content Services are " +
                    "not configured");
        }

        // hasText rejects null, empty and whitespace-only ids, so a blank id never reaches the
        // repository.
        if (!StringUtils.hasText(instanceCmisObjectId)) {
            throw new StructuredContentException("No CMIS object id was specified");
        }

        Document document;
        try {
            // As in create, T is inferred from the Document variable; an id naming a non-document
            // object fails with an uncaught ClassCastException.
            document = getCmisObject(repositoryName, instanceCmisObjectId);
        } catch (final ItemNotFoundException e) {
            throw new StructuredContentException("Could not update structured content instance. CMIS Document not found.", e);
        }

        // Throws when the property is absent; a property that is present with a null value passes
        // through and is rejected by getStructuredContentType.
        final String typeName = getCmisDocumentProperty(document, BB_TYPE_DEFINITION_NAME);

        try {
            final String structuredContentType = getStructuredContentType(pPortalName, typeName);
            final JsonNode schema = JsonLoader.fromString(structuredContentType);

            jsonValidator.validate(typeName, schema, instance);
        } catch (final IOException e) {
            throw new StructuredContentException(e.getMessage(), e);
        } catch (final JsonValidationException e) {
            throw new StructuredContentException(e.getMessage(), e);
        }

        final byte[] stream = instance.toString().getBytes();
        final BigInteger streamLength = BigInteger.valueOf(stream.length);
        final InputStream contentInputStream = new ByteArrayInputStream(stream);

        // Content is replaced only after validation succeeds, so an instance that fails validation
        // leaves the stored document unchanged.
        contentDao.updateDocument(document, contentInputStream, streamLength);
        // Drops the cached entry keyed by the document's path property, after the content has been
        // replaced.
        globalModelCacheManager.invalidateContentItem(document.getProperty(PropertyIds.PATH)
                .getValueAsString());

        // Returns the object fetched before the update; no fresh fetch is made.
        return document;
    }

    /**
     * Resolves the type to its schema resource, reads the resource and checks that it is a valid
     * schema before returning the raw text. ItemNotFoundException, IOException and schema errors
     * become StructuredContentException.
     */
    @Override
    public String getStructuredContentType(final String pPortalName, final String typeName) throws StructuredContentException {

        try {
            // This IllegalArgumentException is thrown inside the try but matches none of its catch
            // clauses, so callers receive it unwrapped; null and empty names both take this path.
            if (StringUtils.isEmpty(typeName)) {
                throw new IllegalArgumentException("Type name missing.");
            }

            // A null or empty portal name falls back to the literal "[BBHOST]", the same value the
            // controller passes for its portal-less route.
            String portalName = pPortalName;
            if (StringUtils.isEmpty(portalName)) {
                portalName = "[BBHOST]";
            }


            // A missing type surfaces as ItemNotFoundException and is rewrapped with its own
            // message below.
            final ContentType contentType = contentTypeBusinessService.getItem(portalName, typeName, false);
            final String schemaPath = contentType.getSourceProperty();

            // The source property is treated as a canonical resource path; a read failure is
            // reported as a missing content type.
            final String rootSchemaString = resourceReader.readAsString(new CanonicalPath(schemaPath));

            // Confirms the text is a valid schema, so callers can parse it and use it for instance
            // validation.
            jsonValidator.validateSchema(typeName, rootSchemaString);

            // Returned as text, not as a parsed tree; create and update parse it themselves.
            return rootSchemaString;
        } catch (final IOException e) {
            throw new StructuredContentException("Could not get structured content type - content type missing.", e);
        } catch (final JsonValidationException e) {
            throw new StructuredContentException("Structured content type invalid.", e);
        } catch (final ItemNotFoundException e) {
            throw new StructuredContentException(e.getMessage(), e);
        }
    }

    /**
     * Opens a new session for the named repository on each call. A null result and
     * CmisObjectNotFoundException both become ItemNotFoundException. A configuration failure from
     * session setup becomes an unchecked FoundationRuntimeException that callers here do not
     * catch. The cast to T is unchecked, so a wrong type is only detected at the caller's
     * assignment.
     */
    private <T extends CmisObject> T getCmisObject(final String repositoryName, final String cmisObjectId)
        throws ItemNotFoundException {
        LOG.debug("Looking up CMIS object by id: [{}]", cmisObjectId);

        try {
            final Session session = contentDao.createSession(repositoryName);
            final T result = (T) contentDao.getObjectByCmisId(session, cmisObjectId);

            if (result == null) {
                throw new ItemNotFoundException(
                        String.format("Could not find CMIS object with Id [%s]. Repository returns null.",
                                cmisObjectId));
            }

            return result;
        } catch (final CmisObjectNotFoundException nfe) {
            throw new ItemNotFoundException(
                    String.format("Could not find CMIS object with Id [%s].", cmisObjectId),
                    nfe);
        } catch (final BackbaseConfigurationException e) {
            throw new FoundationRuntimeException(e);
        }
    }

    /**
     * Only a missing property is rejected; the property's value is returned as is and may be null.
     */
    private String getCmisDocumentProperty(final Document document, final String propertyName)
            throws StructuredContentException {

        final Property<String> typeNameProperty = document.getProperty(propertyName);

        if (typeNameProperty == null) {
            throw new StructuredContentException("Could not update structured content instance. Missing " +
                    "CMIS property: " + propertyName);
        }

        return typeNameProperty.getValue();
    }

    /**
     * The type-name property written here is what update later reads back to pick the schema. The
     * object type id is set to the structured content instance type, and the creator is recorded
     * explicitly.
     */
    private Map<String, Object> getDocumentProperties(final String typeName, final String instanceName, final String createdBy) {
        final Map<String, Object> properties = new HashMap<>();

        properties.put(PropertyIds.BASE_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.toString());
        properties.put(PropertyIds.OBJECT_TYPE_ID, StructuredContentJsonConstants.BB_STRUCTUREDCONTENT_INSTANCE);
        properties.put(BB_TYPE_DEFINITION_NAME, typeName);
        properties.put(PropertyIds.NAME, instanceName);
        properties.put(PropertyIds.CREATED_BY, createdBy);

        return properties;
    }
}
