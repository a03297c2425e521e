package com.galdalor.portal.contentservices.validator.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.validator.RepositoryValidator;
import com.galdalor.portal.contentservices.validator.logging.LogEvents;

import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;

/**
 * This validator checks whether the attributes that are supposed to be created, or updated, satisfy the
 * schema for the type definition. It does so by checking the property definitions, such as Required or
 * ReadOnly.
 */
public class RepositorySchemaValidator implements RepositoryValidator {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RepositorySchemaValidator.class);

    /**
     * Validate the schema for the object that is going to be created.
     *
     * Validates whether the attributes that are provided to create a new object satisfy the schema definition.
     *
     * @param pDocumentTypeDefinition Type definition of the object to created.
     * @param pAttributes             Properties to be provided to the new object.
     * @param pStream                 Content stream to be provided to the new object.
     * @throws CmisBaseException Any result from the validation, e.g. missing or incorrect property or content stream found.
     */
    @Override
    public void validateCreate(final TypeDefinition pDocumentTypeDefinition,
                               final Properties pAttributes, final ContentStream pStream)
        throws CmisBaseException {
        // Order matters: creatability is checked first, so a type that cannot be created fails
        // with a permission error before any stream or property problem is reported.
        validateIsCreatable(pDocumentTypeDefinition);
        validateTypeSpecificAttributes(pStream, pDocumentTypeDefinition);
        // Only properties named in the type definition are checked here; extra attributes without
        // a definition pass on create, unlike on update.
        validatePropertiesOnCreate(pDocumentTypeDefinition.getPropertyDefinitions(), pAttributes);
    }

    /**
     * Checks whether the type definition allows objects of this type to be created.
     *
     * @param pDocumentTypeDefinition The document type definition whose object type definition is checked.
     */
    protected void validateIsCreatable(final TypeDefinition pDocumentTypeDefinition) {
        if (!pDocumentTypeDefinition.isCreatable()) {
            LOGGER.error(LogEvents.ERROR.VARIABLE_IS_NOT_CREATABLE, pDocumentTypeDefinition.getId());
            throw new CmisPermissionDeniedException(
                "Not allowed to create this document type (" + pDocumentTypeDefinition.getBaseTypeId() + ").");
        }
    }

    /**
     * Validates whether the object that is to be created satisfies the type definition in terms of whether
     * the object does, or does not, include a content stream.
     *
     * @param pStream                 The contentstream that is provided.
     * @param pDocumentTypeDefinition The document type definition of the object that is being created.
     */
    protected void validateTypeSpecificAttributes(final ContentStream pStream,
                                                  final TypeDefinition pDocumentTypeDefinition) {
        // Only document types carry a content stream rule; folders and other types skip this check
        // entirely.
        if (pDocumentTypeDefinition instanceof DocumentTypeDefinition) {
            validateDocumentTypeSpecificAttributes(pStream, (DocumentTypeDefinition) pDocumentTypeDefinition);
        }
    }

    private void validateDocumentTypeSpecificAttributes(final ContentStream pStream,
                                                        final DocumentTypeDefinition pDocumentTypeDefinition) {
        // A stream of length zero counts as absent, so an empty stream is accepted even when
        // streams are not allowed.
        if (pDocumentTypeDefinition.getContentStreamAllowed() == ContentStreamAllowed.NOTALLOWED
            && pStream != null
            && pStream.getLength() != 0) {
            LOGGER.error(LogEvents.ERROR.DOCUMENT_PRESENT_NO_CONTENT_STREAM,
                pDocumentTypeDefinition.getDisplayName());
            throw new CmisStreamNotSupportedException(
                "Document " + pDocumentTypeDefinition.getDisplayName()
                    + " does not allow a content stream, but it is present.");
        }
        // A null stream and a stream of length zero both fail here. A negative length, which a
        // stream may report when its size is unknown, passes this check.
        if (pDocumentTypeDefinition.getContentStreamAllowed() == ContentStreamAllowed.REQUIRED
            && (pStream == null || pStream.getLength() == 0)) {
            LOGGER.error(LogEvents.ERROR.DOCUMENT_NOT_PRESENT_FOR_CONTENT_STREAM,
                pDocumentTypeDefinition.getDisplayName());
            throw new CmisInvalidArgumentException(
                "Document" + pDocumentTypeDefinition.getDisplayName()
                    + " requires a content stream, but it is not present.");

        }
    }

    /**
     * Iterate over all properties of the schema definition, and check whether they are present when they
     * should, or otherwise set when this is not allowed.
     *
     * @param pPropertyDefinitions The schema definition of all entity attributes.
     * @param pAttributes          The attributes of the entity to be persisted.
     */
    private void validatePropertiesOnCreate(final Map<String, PropertyDefinition<?>> pPropertyDefinitions,
                                            final Properties pAttributes) {
        for (Map.Entry<String, PropertyDefinition<?>> propertyDefinitionEntry : pPropertyDefinitions.entrySet()) {
            validatePropertyOnCreate(propertyDefinitionEntry, pAttributes);
        }
    }

    /**
     * Checks whether a particular attribute satisfies the schema definition. For this, it checks whether a
     * 'required' property exists, and that a 'read-only' property is not set.
     *
     * @param pPropertyDefinitionEntry The definition of an attribute of the entity.
     * @param pAttributes              The attributes of the entity to be persisted.
     */
    private void validatePropertyOnCreate(
        final Map.Entry<String, PropertyDefinition<?>> pPropertyDefinitionEntry, final Properties pAttributes) {
        final String propertyName = pPropertyDefinitionEntry.getKey();
        final PropertyDefinition<?> propertyDefinition = pPropertyDefinitionEntry.getValue();
        // The lookup is by the definition's map key, so an attribute is matched only when its name
        // equals that key exactly.
        final PropertyData<?> property = pAttributes.getProperties().get(propertyName);
        validateRequiredProperty(propertyName, propertyDefinition, property);
        // A read-only property is rejected only when it is actually supplied; leaving it out is
        // fine.
        if (property != null) {
            validateReadOnlyProperty(propertyName, propertyDefinition);
        }
    }

    /**
     * Check whether the schema marks a property as 'required' but the object that is going to be persisted
     * does not provide this property. If this is the case, there is an error.
     *
     * @param pPropertyName       The name of the property that must be provided.
     * @param pPropertyDefinition The particular property that is interesting.
     * @param pProperty           The property instance that is provided for the object.
     */
    protected void validateRequiredProperty(final String pPropertyName,
                                            final PropertyDefinition<?> pPropertyDefinition,
                                            final PropertyData<?> pProperty) {
        // A property that is both required and read-only can never pass on create: leaving it out
        // fails this check, and supplying it fails the read-only check.
        if (pPropertyDefinition != null && pPropertyDefinition.isRequired()) {
            if (pProperty == null) {
                LOGGER.error(LogEvents.ERROR.PROPERTY_IS_REQUIRED, pPropertyName);
                throw new CmisConstraintException("Required property " + pPropertyName + " not present.");
            }
        }
    }

    /**
     * Check whether the schema marks a property as 'read-only' but the object that is going to be persisted
     * provides this property a value. If this is the case, there is an error as we cannot set read-only
     * properties. When the property definition is not 'read-only', then any value can be set.
     *
     * @param pPropertyName       The name of the property that must not be set.
     * @param pPropertyDefinition The particular property that is interesting.
     */
    protected void validateReadOnlyProperty(final String pPropertyName,
                                            final PropertyDefinition<?> pPropertyDefinition) {
        // The null check keeps this usable by subclasses, even though both callers here always
        // pass a definition that is not null.
        if (pPropertyDefinition != null) {
            if (pPropertyDefinition.getUpdatability() == Updatability.READONLY) {
                LOGGER.error(LogEvents.ERROR.PROPERTY_IS_READ_ONLY_UPDATE, pPropertyName);
                throw new CmisConstraintException("Read only property " + pPropertyName + " cannot be set.");
            }
        }
    }

    /**
     * Validates whether the ContentStream can be updated.
     *
     * @param pDocumentTypeDefinition Type definition of the object to update.
     * @param pStream                 Content stream to update.
     * @throws CmisBaseException Any result from the validation, e.g. content stream may not be set on the object.
     */
    @Override
    public void validateUpdateContentStream(final TypeDefinition pDocumentTypeDefinition,
                                            final ContentStream pStream)
        throws CmisBaseException {
        // The same stream rule as on create, so an update can neither clear a required stream nor
        // set one that is not allowed.
        validateTypeSpecificAttributes(pStream, pDocumentTypeDefinition);
    }

    /**
     * Validate whether the object that is updated satisfies the schema. For this, iterate over all properties
     * that are proposed for the new object, and determine whether this satisfies the schema for the object
     * type definition.
     *
     * @param pDocumentTypeDefinition Type definition of the object to update.
     * @param pAttributes             Properties to be provided to the object.
     * @throws CmisBaseException Any result from the validation, e.g. property may not be updated.
     */
    @Override
    public void validateUpdateProperties(final TypeDefinition pDocumentTypeDefinition,
                                         final Properties pAttributes)
        throws CmisBaseException {
        final Map<String, PropertyData<?>> properties = pAttributes.getProperties();
        // Only the submitted properties are visited, so a required property left out of an update
        // is never noticed. An empty map always passes.
        for (Map.Entry<String, PropertyData<?>> propertyEntry : properties.entrySet()) {
            validatePropertyOnUpdate(propertyEntry, pDocumentTypeDefinition);
        }
    }

    /**
     * Validate a particular property to be updated against its schema definition: it must be provided when
     * it is 'required', and must not be set when it is 'read-only' or can only be set on creation.
     *
     * @param pPropertyEntry          The particular to be updated, to be validated agains the schema
     *                                definition.
     * @param pDocumentTypeDefinition The type definition of the object to update.
     */
    private void validatePropertyOnUpdate(final Map.Entry<String, PropertyData<?>> pPropertyEntry,
                                          final TypeDefinition pDocumentTypeDefinition) {
        final String propertyName = pPropertyEntry.getKey();
        final PropertyData<?> property = pPropertyEntry.getValue();
        final PropertyDefinition<?> propertyDefinition =
            retrievePropertyDefinition(propertyName, pDocumentTypeDefinition);
        validateRequiredPropertyOnUpdate(propertyName, propertyDefinition, property);
        // A map entry with a null value passes the read-only and on-create checks; only the
        // required check sees it.
        if (property != null) {
            validateReadOnlyProperty(propertyName, propertyDefinition);
            // Runs after the read-only check, so a READONLY property is reported as read-only,
            // while ONCREATE is reported by this call.
            validateOnCreateProperty(propertyName, propertyDefinition);
        }
    }

    /**
     * Retrieve the property definition for the property name mentioned. In case the property definition
     * cannot be found in the type definition, then this is a problem and an error is thrown.
     *
     * @param pPropertyName           The property name for which the definition must be retrieved.
     * @param pDocumentTypeDefinition The type definition for the object being updated.
     * @return The property definition from the type definition.
     */
    protected PropertyDefinition<?> retrievePropertyDefinition(final String pPropertyName,
                                                               final TypeDefinition pDocumentTypeDefinition) {
        final PropertyDefinition<?> propertyDefinition =
            pDocumentTypeDefinition.getPropertyDefinitions().get(pPropertyName);
        if (propertyDefinition == null) {
            // This logs the read-only update event, not a missing-definition event, so the log
            // entry and the exception message describe different problems.
            LOGGER.error(LogEvents.ERROR.PROPERTY_IS_READ_ONLY_UPDATE, pPropertyName);
            throw new CmisConstraintException(
                "Could not find a property definition for property " + pPropertyName
                    + " in type definition " + pDocumentTypeDefinition.getDisplayName());
        }
        return propertyDefinition;
    }

    /**
     * Validate whether the schema definition indicates that a particular property <em>should</em> be
     * provided for the object to be updated in case it is 'required' but is not provided.
     *
     * @param pPropertyName       The name of the property to be updated.
     * @param pPropertyDefinition The schema definition of this property.
     * @param pProperty           The property value found for this property.
     */
    protected void validateRequiredPropertyOnUpdate(final String pPropertyName,
                                                    final PropertyDefinition<?> pPropertyDefinition,
                                                    final PropertyData<?> pProperty) {
        if (pPropertyDefinition != null) {
            // ONCREATE properties are left out because this check runs before the on-create check;
            // a null value for them is then accepted.
            if (pPropertyDefinition.getUpdatability() != Updatability.ONCREATE
                && pPropertyDefinition.isRequired()) {
                if (pProperty == null) {
                    // This logs the read-only update event even though the failure is a missing
                    // required value.
                    LOGGER.error(LogEvents.ERROR.PROPERTY_IS_READ_ONLY_UPDATE, pPropertyName);
                    throw new CmisConstraintException("Required property " + pPropertyName + " not present.");
                }
            }
        }
    }

    /**
     * Validate whether the schema definition is 'ONCREATE' which means that the property may <em>not</em> be set
     * after the object was created. When this is the case, this property may not be modified after creation.
     *
     * @param pPropertyName       The property to be updated.
     * @param pPropertyDefinition The property definition from the type definition.
     */
    protected void validateOnCreateProperty(final String pPropertyName,
                                            final PropertyDefinition<?> pPropertyDefinition) {
        // Any value at all, even one equal to the current value, is rejected for an ONCREATE
        // property.
        if (pPropertyDefinition != null && pPropertyDefinition.getUpdatability() == Updatability.ONCREATE) {
            LOGGER.error(LogEvents.ERROR.PROPERTY_IS_READ_ONLY_CREATE, pPropertyName);
            throw new CmisConstraintException(
                "Cannot update property " + pPropertyName + " as it can only be set on creation.");
        }
    }

    /**
     * Checks whether the object is allowed to be deleted. Currently, there is no check.
     *
     * @param pDocumentTypeDefinition Type definition of the object to be deleted.
     */
    @Override
    public void validateDelete(final TypeDefinition pDocumentTypeDefinition) throws CmisBaseException {}

    /**
     * Checks whether the object is allowed to be moved. Currently, there is no check.
     *
     * @param pDocumentTypeDefinition Type definition of the object to be moved.
     */
    @Override
    public void validateMove(final TypeDefinition pDocumentTypeDefinition) throws CmisBaseException {}
}
