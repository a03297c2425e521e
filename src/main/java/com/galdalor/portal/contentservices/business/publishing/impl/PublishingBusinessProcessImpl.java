/*
 * Spring service, registered as rePublishingBusinessProcess, that lists a repository's published
 * content lying outside the generated-content directory and clears repositories.
 * getPublishedNonGeneratedContent resolves the repository, formats a CMIS query with the
 * configured directory, runs it, and turns every returned object into a ContentItemRef through
 * PublicationHelper. clearRepository hands the work straight to ObjectService.
 */
package com.galdalor.portal.contentservices.business.publishing.impl;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.contentservices.business.publishing.PublicationHelper;
import com.galdalor.portal.contentservices.business.publishing.PublishingBusinessProcess;
import com.galdalor.portal.contentservices.commons.logging.LogEvents;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "rePublishingBusinessProcess")

public class PublishingBusinessProcessImpl implements PublishingBusinessProcess {

    @Autowired
    ObjectService objectService;

    @Autowired
    RepositoryFactory repositoryFactory;

    @Autowired
    BackbaseConfiguration backbaseConfiguration;

    /**
     * String.format turns %s into the directory and %% into a literal %, so a directory of
     * /generated gives NOT cmis:path LIKE '/generated%', dropping everything under that prefix;
     * only PUBLISHED and HAS_MODIFICATIONS documents match.
     */
    public final static String CMIS_QUERY_PUBLISHED_NONGENERATED_CONTENT =
            "SELECT * FROM cmis:document WHERE " + "bb:publishState" +
            " IN ('PUBLISHED', 'HAS_MODIFICATIONS') AND NOT cmis:path LIKE '%s%%'";

    @Override
    @Transactional(readOnly = true)
    public ContentItemRefs getPublishedNonGeneratedContent(String repositoryId) {
        RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId,
                LogEvents.ERROR.NAMED_REPOSITORY_NOT_FOUND);
        String cmisQuery = String.format(CMIS_QUERY_PUBLISHED_NONGENERATED_CONTENT,
                backbaseConfiguration.getString("backbase.generatedContent.dir"));
        List<RepositoryObject> repositoryObjects = repositoryService.query(cmisQuery, false,
                null, IncludeRelationships.NONE, false, null, BigInteger.ZERO);

        // The result keeps the repository id plus one ref per object, in the order the query
        // returned them; no publication refs are passed, so no item ref gets linked.
        ContentItemRefs contentItemRefs = new ContentItemRefs();
        contentItemRefs.setRepositoryId(repositoryId);
        for (RepositoryObject repositoryObject : repositoryObjects) {
            ContentItemRef contentItemRef = PublicationHelper.createContentItemRef(repositoryId, repositoryObject);
            contentItemRefs.add(contentItemRef);
        }
        return contentItemRefs;
    }

    /**
     * Runs in a read-write transaction, unlike the read-only query above; any IOException from
     * ObjectService propagates to the caller.
     */
    @Override
    @Transactional
    public void clearRepository(String repositoryId) throws IOException {
        objectService.clearRepository(repositoryId);
    }
}
