package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.business.exceptions.StructuredContentException;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.chemistry.opencmis.client.api.Document;

public interface StructuredContentBusinessService {

    /**
     * Creates structured content instance in a given cmis repository
     * @param pPortalName  portal name
     * @param instance instance to be stored
     * @param repositoryName cmis repository name
     * @param cmisFolderId parent folder cmis id
     * @param typeName structured content type name
     * @param instanceName document name
     * @return Document, created in repository
     * @throws StructuredContentException on error
     */
    Document createStructuredContentInstance(String pPortalName,
                                             JsonNode instance,
                                             String repositoryName,
                                             String cmisFolderId,
                                             String typeName,
                                             String instanceName)
            throws StructuredContentException;

    /**
     * Replaces the content of an existing instance, found by its CMIS object id, after validating
     * it against the type recorded on the document itself, not one chosen by the caller.
     */
    Document updateStructuredContentInstance(String pPortalName,
                                             JsonNode instance,
                                             String repositoryName,
                                             String instanceCmisObjectId)
            throws StructuredContentException;

    /**
     * Returns the raw schema text of the named type; the implementation throws when the type name
     * is empty and falls back to "[BBHOST]" when the portal name is empty.
     */
    String getStructuredContentType(String pPortalName, String typeName) throws StructuredContentException;

}
