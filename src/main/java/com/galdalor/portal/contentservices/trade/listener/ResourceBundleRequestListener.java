/*
 * Guards object creation in the resource repository so that bb:resourcebundlerequest objects sit
 * only under the bundle request folder, and nothing else is created there. Before each create, it
 * fetches the parent folder by id, reads the folder's path and tests that path against the folder
 * prefix in both directions. A breach is logged with its error event and rejected by throwing
 * CmisConstraintException.
 */
package com.galdalor.portal.contentservices.trade.listener;

import static com.galdalor.portal.contentservices.trade.TradeConstants.BUNLDEREQUEST_FOLDER;
import static com.galdalor.portal.contentservices.trade.TradeConstants.RESOURCE_REPOSITORY;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.listener.annotation.BeforeCreateObjectHandler;
import com.galdalor.portal.contentservices.listener.annotation.ContentServicesListener;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ContentStreamParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.ParentFolderIdParam;
import com.galdalor.portal.contentservices.listener.annotation.parameter.TypeDefinitionParam;
import com.galdalor.portal.contentservices.trade.logging.LogEvents;

import java.io.IOException;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Automation code for resourcebundle requests
 */
@ContentServicesListener
@Component
public class ResourceBundleRequestListener {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ResourceBundleRequestListener.class);

    /**
     * Injected once through the constructor and used only to fetch the parent folder of the object
     * being created.
     */
    private CmisService cmisService;

    /**
     * Normal Spring component requires constructor
     *
     * @param pCmisService cmis service
     */
    @Autowired
    public ResourceBundleRequestListener(CmisService pCmisService) {
        this.cmisService = pCmisService;
    }

    /**
     * Assure only resourcebundlerequests are created in the folder for new resourcebundles and vice versa. 
     *
     * @param typeDefinitionParam   parameter with the type definition
     * @param parentFolderIdParam   parameter with parent folder ID
     * @param contentStream         content stream of the object being created
     */
    @BeforeCreateObjectHandler(repositoryId = RESOURCE_REPOSITORY)
    public void validateResourceBundleRequest(@TypeDefinitionParam TypeDefinition typeDefinitionParam,
                                              @ParentFolderIdParam String parentFolderIdParam,
                                              @ContentStreamParam ContentStream contentStream) throws SAXException, IOException {
        String objectTypeId = typeDefinitionParam.getId();
        // The object being created has no path of its own yet, so the check relies on the path of
        // its parent folder.
        ObjectData parentFolder = cmisService.getObject(RESOURCE_REPOSITORY, parentFolderIdParam, null, false, IncludeRelationships.NONE, null, false, false, null);
        // Assumes the parent carries a cmis:path value; if that property is absent, get returns
        // null and getFirstValue throws NullPointerException.
        String path = (String) ((PropertyData) parentFolder.getProperties().getProperties().get(PropertyIds.PATH)).getFirstValue();

        // A plain string prefix test: the request folder and every folder beneath it match, as
        // does any sibling that extends the name, e.g. /Resource Bundle Requests Old. It never
        // matches the bundle folder, because after /Resource Bundle one prefix has a space and the
        // other an s.
        if (path.startsWith(BUNLDEREQUEST_FOLDER) && !"bb:resourcebundlerequest".equals(objectTypeId)) {
            LOGGER.error(LogEvents.ERROR.NOT_A_RESOURCEBUNDLEREQUEST, objectTypeId);
            throw new CmisConstraintException("Only resource bundle requests can be created in " + BUNLDEREQUEST_FOLDER);
        }
        // The converse rule: a request whose parent is, e.g., /Shared fails the prefix test and is
        // rejected, even though its type is correct.
        if ("bb:resourcebundlerequest".equals(objectTypeId) && !path.startsWith(BUNLDEREQUEST_FOLDER)) {
            LOGGER.error(LogEvents.ERROR.INCORRECT_BUNDLEREQUEST_FOLDER, path, BUNLDEREQUEST_FOLDER);
            throw new CmisConstraintException("Resource bundles can only be created in " + BUNLDEREQUEST_FOLDER);
        }
    }
}
