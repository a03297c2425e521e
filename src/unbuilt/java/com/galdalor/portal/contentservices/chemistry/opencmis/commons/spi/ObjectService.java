/*
 * Declares per-object operations on a repository: creating documents and folders, reading objects
 * by id or path, reading their renditions and content, updating properties and content, deleting,
 * and checking whether a path exists. Every method takes the repository id as its first argument.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.util.List;

public interface ObjectService {
    String createDocument(String repositoryId, Properties properties, String folderId, ContentStream contentStream, VersioningState versioningState);

    String createFolder(String repositoryId, Properties properties, String folderId);

    RepositoryObject getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter);

    List<RenditionData> getRenditions(String repositoryId, String objectId, String renditionFilter, BigInteger maxItems, BigInteger skipCount);

    RepositoryObject getObjectByPath(String repositoryId, String path, String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter);

    ContentStream getContentStream(String repositoryId, String objectId, String streamId, BigInteger offset, BigInteger length);

    /**
     * Takes objectId and changeToken wrapped in Holder, whereas getObject and deleteObject take
     * the id as a plain String.
     */
    void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken, Properties properties);

    /**
     * AbstractCmisService implements this by passing both arguments to
     * deleteObjectOrCancelCheckOut.
     */
    void deleteObject(String repositoryId, String objectId);

    /**
     * Same as RepositoryService.setContentStream minus the final boolean; CmisService inherits
     * both, so implementations provide each overload.
     */
    void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream);

    boolean checkIfObjectExistsByPath(String repositoryId, String folderPath);
}
