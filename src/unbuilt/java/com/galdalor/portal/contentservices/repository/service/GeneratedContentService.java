package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.ContentRefs;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.configuration.CmisConfiguration;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Recognises content under the configured generated-content folder and deletes such content by its
 * content reference.
 */
@Service
public class GeneratedContentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratedContentService.class);

    /**
     * Cmis configuration
     */
    private CmisConfiguration cmisConfiguration;
    /**
     * Service to manager cmis repositories
     */
    private RepositoryFactory repositoryFactory;
    /**
     * Service to communicate with object table
     */
    private ObjectService objectService;

    @Autowired
    public GeneratedContentService(CmisConfiguration cmisConfiguration,
                                   RepositoryFactory repositoryFactory,
                                   ObjectService objectService) {
        this.cmisConfiguration = cmisConfiguration;
        this.repositoryFactory = repositoryFactory;
        this.objectService = objectService;
    }

    /**
     * Verify if the object has parent to generated content folder
     *
     * @param repositoryObject object
     * @return true if the parent is generated content folder
     */
    public boolean isGeneratedContent(RepositoryObject repositoryObject) {
        // Checks the parent relation against the configured folder value, whereas the ObjectData
        // overload below compares path prefixes.
        return repositoryObject.isParent(cmisConfiguration.getGeneratedContentFolder());
    }

    /**
     * Verify if object path include generated content folder
     *
     * @param objectData object data
     * @return true if is in generated content folder
     */
    public boolean isGeneratedContent(ObjectData objectData) {
        String objectPath = CmisMapper.getStringProperty(objectData, "cmis:path");
        // This is a plain prefix match, so any path starting with the configured folder string
        // counts, including sibling names that share the prefix. A missing path property makes
        // this throw.
        return objectPath.startsWith(cmisConfiguration.getGeneratedContentFolder());
    }

    /**
     * Remove content from repository
     * @param contentRefAsString unique identifier for pointing the object to be removed
     */
    @Transactional
    public void cleanup(String contentRefAsString) {
        LOGGER.info("Deleting content ref: {}", contentRefAsString);
        ContentRefs.ContentRef contentRef = parseContentRef(contentRefAsString);
        // The repository service is resolved before the object is loaded, so an unknown repository
        // id fails before any object lookup.
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(contentRef.getRepoId());

        RepositoryObject repositoryObject = objectService.getObjectByObjectId(contentRef.getRepoId(),
                contentRef.getObjectId(), Collections.emptySet(), true);

        // Only objects under the generated-content folder are deleted; any other reference is
        // silently left in place after the lookup.
        if (isGeneratedContent(repositoryObject)) {
            repositoryService.deleteObject(contentRef.getObjectId());
        }
    }

    /**
     * Parse string to ContentRef object
     * @param contentRefAsString content ref string
     * @return content ref object
     */
    private ContentRefs.ContentRef parseContentRef(String contentRefAsString) {

        //Example contentRefScheme:123:abc
        String[] split = contentRefAsString.split(":");
        // Exactly three colon-separated parts are required. For "scheme:123:abc", the repoId is
        // "123" and the object id is "abc". An id that itself contains ":" is rejected.
        if (split.length != 3) {
            throw new IllegalArgumentException("contentRef format does not follow {scheme}:{repoId}:{contentRefId}");
        }

        // The scheme part is not checked; any value in the first position is accepted.
        return new ContentRefs.ContentRef(split[1], split[2], null);
    }

}
