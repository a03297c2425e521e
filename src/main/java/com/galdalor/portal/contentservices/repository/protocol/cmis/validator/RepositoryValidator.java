/*
 * Checks CMIS create, update, delete and move requests against the object's type definition, and
 * rejects a request by throwing an OpenCMIS exception. Creation runs three checks in order: the
 * type must be creatable, the content stream must fit the document type's stream rule, and every
 * defined property must satisfy the required and read-only rules. A property update checks each
 * supplied property against its definition, and a content stream update reuses the create-time
 * stream rule. Delete and move pass every type here, and the protected checks can be overridden.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.validator;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator of create, update and delete commands sent to the repository.
 *
 */
public class RepositoryValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryValidator.class);

    /**
     * Order matters here: a non-creatable type is rejected before its stream or properties are
     * looked at. The property loop walks the type's definitions rather than the supplied
     * properties, so a supplied property with no definition is not examined on create.
     */
    public void validateCreate(final TypeDefinition typeDefinition, final Properties properties,
        final ContentStream contentStream) {
        validateIsCreatable(typeDefinition);
        validateTypeSpecificAttributes(contentStream, typeDefinition);
        validatePropertiesOnCreate(typeDefinition.getPropertyDefinitions(), properties);
    }

    /**
     * Throws CmisPermissionDeniedException, which differs from the CmisConstraintException used by
     * the property rules; the log names the type id, while the message names the base type id.
     */
    protected void validateIsCreatable(final TypeDefinition typeDefinition) {
        if (!typeDefinition.isCreatable()) {
            LOGGER.error("Not allowed to create a document, type definition id = {}", typeDefinition.getId());
            throw new CmisPermissionDeniedException(
                "Not allowed to create this document type (" + typeDefinition.getBaseTypeId() + ").");
        }
    }

    /**
     * Only document types carry a content stream rule, so folders and other types accept any
     * stream or none.
     */
    protected void validateTypeSpecificAttributes(final ContentStream contentStream, final TypeDefinition typeDefinition) {
        if (typeDefinition instanceof DocumentTypeDefinition) {
            validateDocumentTypeSpecificAttributes(contentStream, (DocumentTypeDefinition) typeDefinition);
        } // other type definitions, do nothing
    }

    private void validateDocumentTypeSpecificAttributes(final ContentStream contentStream,
        final DocumentTypeDefinition typeDefinition) {
        // A stream counts as present only when it is non-null and its length is above zero; a
        // stream of length 0 therefore passes a NOTALLOWED type.
        if (ContentStreamAllowed.NOTALLOWED == typeDefinition.getContentStreamAllowed() && contentStream != null
            && contentStream.getLength() > 0) {
            LOGGER.error("Document {} is present, but content stream is not available",
                typeDefinition.getDisplayName());
            throw new CmisStreamNotSupportedException("Document " + typeDefinition.getDisplayName()
                + " does not allow a content stream, but it is present.");
        }
        // REQUIRED fails on a null or zero-length stream. ALLOWED passes both branches. A negative
        // length is neither 0 nor above 0, so it passes both checks.
        if (ContentStreamAllowed.REQUIRED == typeDefinition.getContentStreamAllowed()
            && (contentStream == null || contentStream.getLength() == 0)) {
            LOGGER.error("The document {} to get content stream for is not present", typeDefinition.getDisplayName());
            throw new CmisInvalidArgumentException(
                "Document" + typeDefinition.getDisplayName() + " requires a content stream, but it is not present.");
        }
    }

    private void validatePropertiesOnCreate(final Map<String, PropertyDefinition<?>> propertyDefinitions,
        final Properties properties) {
        // Every definition is visited, so a required property left out of the request fails even
        // when all the other properties are set.
        for (Map.Entry<String, PropertyDefinition<?>> entry : propertyDefinitions.entrySet()) {
            validatePropertyOnCreate(entry, properties);
        }
    }

    private void validatePropertyOnCreate(final Map.Entry<String, PropertyDefinition<?>> entry, final Properties properties) {
        String propertyName = entry.getKey();
        PropertyDefinition<?> propertyDefinition = entry.getValue();
        // Looks up the supplied value under the definition's key; null means the caller did not
        // send this property.
        PropertyData<?> property = properties.getProperties().get(propertyName);
        validateRequiredProperty(propertyName, propertyDefinition, property);
        // The read-only check applies only to supplied properties, so leaving a read-only property
        // out of a create passes.
        if (property != null) {
            validateReadOnlyProperty(propertyName, propertyDefinition);
        }
    }

    /**
     * Verify if the property is required, but not provided.
     *
     * @param propertyName
     *            of the validated property
     * @param propertyDefinition
     *            containing property rules
     * @param property
     *            its value or null
     * @throws CmisConstraintException
     *             if required property is missing
     */
    protected void validateRequiredProperty(final String propertyName, final PropertyDefinition<?> propertyDefinition,
        final PropertyData<?> property) {
        if (propertyDefinition != null && propertyDefinition.isRequired() && property == null) {
            LOGGER.error("The required property {} is missing", propertyName);
            throw new CmisConstraintException("Required property " + propertyName + " not present.");
        }
    }

    /**
     * Only READONLY is rejected, so on create an ONCREATE or READWRITE property may be given a
     * value.
     */
    protected void validateReadOnlyProperty(final String propertyName, final PropertyDefinition<?> propertyDefinition) {
        if (propertyDefinition != null && propertyDefinition.getUpdatability() == Updatability.READONLY) {
            LOGGER.error("Can not set a read-only property {} during update", propertyName);
            throw new CmisConstraintException("Read only property " + propertyName + " cannot be set.");
        }
    }

    /**
     * Same stream rule as on create; for example, a REQUIRED document type given a zero-length
     * stream is rejected here too.
     */
    public void validateUpdateContentStream(final TypeDefinition typeDefinition, final ContentStream contentStream) {
        validateTypeSpecificAttributes(contentStream, typeDefinition);
    }

    /**
     * Walks only the properties in the request, so a required property that is simply absent is
     * not detected. The required check fires only for an entry whose value is null.
     */
    public void validateUpdateProperties(final TypeDefinition typeDefinition, final Properties properties) {
        Map<String, PropertyData<?>> propertiesMap = properties.getProperties();
        for (Map.Entry<String, PropertyData<?>> entry : propertiesMap.entrySet()) {
            validatePropertyOnUpdate(entry, typeDefinition);
        }
    }

    private void validatePropertyOnUpdate(final Map.Entry<String, PropertyData<?>> entry, final TypeDefinition typeDefinition) {
        String propertyName = entry.getKey();
        PropertyData<?> property = entry.getValue();
        // An unknown property name throws here, before any other rule is checked.
        PropertyDefinition<?> propertyDefinition = retrievePropertyDefinition(propertyName, typeDefinition);
        validateRequiredPropertyOnUpdate(propertyName, propertyDefinition, property);
        // A null value skips the read-only and on-create checks, because nothing is being written.
        if (property != null) {
            validateReadOnlyProperty(propertyName, propertyDefinition);
            validateOnCreateProperty(propertyName, propertyDefinition);
        }
    }

    protected PropertyDefinition<?> retrievePropertyDefinition(final String propertyName,
        final TypeDefinition typeDefinition) {
        // Never returns null; a missing definition becomes a CmisConstraintException.
        PropertyDefinition<?> result = typeDefinition.getPropertyDefinitions().get(propertyName);
        if (result == null) {
            LOGGER.error("Can not set a read-only property {} during update", propertyName);
            throw new CmisConstraintException("Could not find a property definition for property " + propertyName
                + " in type definition " + typeDefinition.getDisplayName());
        }
        return result;
    }

    protected void validateRequiredPropertyOnUpdate(final String propertyName,
        final PropertyDefinition<?> propertyDefinition, final PropertyData<?> property) {
        // ONCREATE properties are exempt, because an update cannot set them anyway. A required
        // READWRITE property mapped to null throws.
        if (propertyDefinition != null && propertyDefinition.getUpdatability() != Updatability.ONCREATE
            && propertyDefinition.isRequired() && property == null) {
            LOGGER.error("Can not set a read-only property {} during update", propertyName);
            throw new CmisConstraintException("Required property " + propertyName + " not present.");
        }
    }

    protected void validateOnCreateProperty(final String propertyName, final PropertyDefinition<?> propertyDefinition) {
        // For example, an ONCREATE property sent with a value in an update is rejected, while a
        // READWRITE one passes both this check and the read-only check.
        if (propertyDefinition != null && propertyDefinition.getUpdatability() == Updatability.ONCREATE) {
            LOGGER.error("Can not set a read-only property {} that can be set during creation", propertyName);
            throw new CmisConstraintException("Cannot update property " + propertyName + " as it can only be set on creation.");
        }
    }

    /**
     * Accepts every type unless overridden.
     */
    public void validateDelete(final TypeDefinition typeDefinition) {
        // NOOP by default, subclasses may override
    }

    /**
     * Accepts every type unless overridden.
     */
    public void validateMove(final TypeDefinition typeDefinition) {
        // NOOP by default, subclasses may override
    }

}
