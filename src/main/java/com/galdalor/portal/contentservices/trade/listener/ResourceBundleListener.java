package com.galdalor.portal.contentservices.trade.listener;

import static com.galdalor.portal.contentservices.trade.TradeConstants.CONTEXT_ROOT;
import static com.galdalor.portal.contentservices.trade.TradeConstants.RESOURCE_REPOSITORY;

import com.galdalor.portal.contentservices.listener.annotation.AfterCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ObjectPropertiesParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ParentFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.RepositoryObjectParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;

import java.io.InputStream;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Automation code for resourcebundles handling
 */
@ContentServicesListener
@Component
public class ResourceBundleListener extends AbstractBundleListener {

    /**
     * Normal Spring component requires constructor
     * @param pCmisService
     */
    @Autowired
    public ResourceBundleListener(CmisService pCmisService) {
        // The base constructor registers "bb:resourcebundle" into the shared set of accepted
        // types.
        super(pCmisService);
    }

    /**
     * BeforeCreateObjectHandlerMethod
     *
     * @param typeDefinitionParam
     *            parameter with the type definition
     * @param objectPropertiesParam
     *            parameter with object properties
     * @param parentFolderIdParam
     *            parameter with parent folder ID
     */
    @Override
    @BeforeCreateObjectHandler(repositoryId = RESOURCE_REPOSITORY)
    public void validateBundle(@TypeDefinitionParam TypeDefinition typeDefinitionParam,
                                     @ObjectPropertiesParam Properties objectPropertiesParam,
                                     @ParentFolderIdParam String parentFolderIdParam) {
        // Overridden only so the handler annotation is applied; the checks themselves are
        // inherited.
        super.validateBundle(typeDefinitionParam, objectPropertiesParam, parentFolderIdParam);
    }

    /**
     * AfterCreateObjectHandlerMethod
     * 
     * @param objectDataParam
     *            parameter with the new object data
     */
    @Override
    @AfterCreateObjectHandler(repositoryId = RESOURCE_REPOSITORY)
    public void unpackResourceBundle(@RepositoryObjectParam ObjectData objectDataParam) {
        // Runs after the bundle is stored, so its content stream can be read from the repository.
        super.unpackResourceBundle(objectDataParam);
    }

    @Override
    protected String getAcceptedCmisType() {
        // Also controls which folder rules apply and the prefix of the temporary zip file.
        return "bb:resourcebundle";
    }

    /**
     * Files of the resource bundle are unpacked into the context root
     * 
     * @return name of the destination directory
     */
    @Override
    protected String getDestinationDirectoryForExtractedItems() {
        // The constant is used as a literal path segment, so files land under "/contextRoot/...".
        return CONTEXT_ROOT;
    }

    /**
     * ResourceBundleListener extracts all files from a resource bundle as's a
     * simple mirror of file structure stored in ZIP and stores these resources
     * to repository as CMIS objects of type "cmis:document"
     */
    @Override
    protected String getCmisTypeForUnzippedStoredResource(String resourceFileName) {
        // Every extracted file gets the same base document type, whatever its name.
        return BaseTypeId.CMIS_DOCUMENT.value();
    }

    /**
     * Document bundle validation method
     * 
     * @param resourceFileName
     *            fileName of the resource being processed
     * @param resourceInputStream
     *            resource data as InputStream
     * @return Set with validation errors or null if no errors detected
     */
    @Override
    protected Set<String> validateFile(String resourceFileName, InputStream resourceInputStream) {
        // Null means no errors, so every extracted file is stored.
        return null;  // no validations;
    }

}
