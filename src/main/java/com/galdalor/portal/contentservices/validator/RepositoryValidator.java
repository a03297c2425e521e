package com.galdalor.portal.contentservices.validator;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

/**
 * Validator interface for document attributes. This validator can be used on-top to perform a schema validation.
 * The responsibility of this validator is only to validate the values against the schema TypeDefinition.
 */
public interface RepositoryValidator {

    /**
     * Validates whether the attributes that are provided to create a new object satisfy the schema definition.
     *
     * @param pDocumentTypeDefinition Type definition of the object to created.
     * @param pAttributes             Properties to be provided to the new object.
     * @param pStream                 Content stream to be provided to the new object.
     * @throws CmisBaseException Any result from the validation, e.g. missing or incorrect property or content stream found.
     */
    void validateCreate(TypeDefinition pDocumentTypeDefinition, Properties pAttributes, ContentStream pStream)
        throws CmisBaseException;

    /**
     * Validates whether the ContentStream can be updated.
     *
     * @param pDocumentTypeDefinition Type definition of the object to update.
     * @param pStream                 Content stream to update.
     * @throws CmisBaseException Any result from the validation, e.g. content stream may not be set on the object.
     */
    void validateUpdateContentStream(TypeDefinition pDocumentTypeDefinition, ContentStream pStream)
        throws CmisBaseException;

    /**
     * Validates whether the properties can be updated.
     *
     * @param pDocumentTypeDefinition Type definition of the object to update.
     * @param pAttributes             Properties to be provided to the object.
     * @throws CmisBaseException Any result from the validation, e.g. property may not be updated.
     */
    void validateUpdateProperties(TypeDefinition pDocumentTypeDefinition, Properties pAttributes)
        throws CmisBaseException;

    /**
     * Checks whether an object of the given type may be deleted, throwing a CmisBaseException when
     * it may not. Implementations may accept every type without any check.
     */
    void validateDelete(TypeDefinition pDocumentTypeDefinition) throws CmisBaseException;

    /**
     * Checks whether an object of the given type may be moved, throwing a CmisBaseException when
     * it may not. Implementations may accept every type without any check.
     */
    void validateMove(TypeDefinition pDocumentTypeDefinition) throws CmisBaseException;
}
