/*
 * Contract for managing CMIS repositories. It covers listing repository info, creating
 * repositories from an XML resource or an already parsed definition, and deleting them. It also
 * covers reading objects and content streams through a service looked up by repository id.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryCmisServiceInfo;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.springframework.core.io.Resource;

public interface RepositoryFactory {

    /**
     * Filter repository list based on the given id
     */
    public RepositoryInfo getRepositoryInfo(String repositoryId);

    /**
     * Returns the list of available repositories
     */
    public List<RepositoryInfo> getRepositoryInfos();

    /**
     * The resource is read and parsed into repository definitions, and then each repository it
     * lists is created.
     */
    public void createRepositoryFromResource(Resource resource) throws IOException, JAXBException;

    public void createRepositoryFromCmisRepositoriesType(CmisRepositoriesType cmisRepositoriesType)
            throws IOException, JAXBException;

    public void deleteRepository(String repositoryId) throws IOException;

    /**
     * objectData identifies the object, and streamId picks which of its streams to read.
     */
    public ContentStream getContentStream(String repositoryId, RepositoryObject objectData, String streamId)
            throws SQLException;

    public RepositoryObject getObjectByPath(String repositoryId, String path,
            IncludeRelationships includeRelationships, Boolean includeAllowableActions);

    /**
     * Same as getObjectByPath, but version selects which version at the path is returned.
     */
    public RepositoryObject getObjectByPathVersion(String repositoryId, String path, String version,
            IncludeRelationships includeRelationships, Boolean includeAllowableActions);

    /**
     * Builds the CMIS info for one definition, reporting rootFolderId as its root folder.
     */
    public RepositoryCmisServiceInfo createRepositoryInfo(RepositoryDefinition repositoryDefinition, String rootFolderId);

    /**
     * The error event is what gets logged when the key has no repository, so each caller can
     * report its own reason.
     */
    public RepositoryService getRepositoryService(String key, ErrorLogEvent error);

    /**
     * Drops only the cached service; the repository itself is left in place.
     */
    public void removeRepositoryService(String repositoryId);
}
