/*
 * Keeps a Solr index of CMIS content in step with repository changes, fetching each object from
 * the CMIS service and writing SolrEntity records through an HTTP Solr client. Add and update read
 * the object with its source relationships and skip folders. They collect the object's entity plus
 * already-indexed relationship targets into one list, then send that list in a single update
 * followed by a commit. Targets get a link back to the object pointing at them, and updates and
 * deletes first strip this object's id from content entities that reference it.
 */
package com.galdalor.portal.contentservices.solr.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.search.client.SearchClient;
import com.galdalor.portal.commons.search.client.impl.HttpSolrSearchClient;
import com.galdalor.portal.commons.search.logging.ErrorLogEvents;
import com.galdalor.portal.commons.search.model.SolrEntity;
import com.galdalor.portal.commons.search.model.SolrEntityPropertyName;
import com.galdalor.portal.commons.search.model.SolrFilter;
import com.galdalor.portal.commons.search.model.SolrItemType;
import com.galdalor.portal.commons.search.model.SolrQueryPart;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.solr.service.SolrIndexService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("solrIndexService")
public class SolrIndexServiceImpl implements SolrIndexService {

    private static final StrictLogger LOG = LoggerFactory.CS.logger(SolrIndexServiceImpl.class);
    /**
     * Client built from the master Solr URL at construction; every index read, write and commit in
     * this class goes through it.
     */
    private final SearchClient solrClient;

    @Qualifier("repositoryFactory")
    @Autowired
    private RepositoryFactory repositoryFactory;

    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmisService;

    @Autowired
    public SolrIndexServiceImpl(BackbaseConfiguration applicationContextConfiguration) {
        solrClient = new HttpSolrSearchClient(applicationContextConfiguration.getString("manager.solr.master.url"));
    }

    @Override
    public void reindex(String... repositoryIds) {
        if (!solrClient.isRunning()) {
            return;
        }

        for (String repositoryId : repositoryIds) {

            // Excluded repositories are skipped without touching their index entries.
            if (isUnsupportedRepository(repositoryId)) {
                continue;
            }

            RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId, null);
            List<RepositoryObject> repositoryContent = repositoryService.getRepositoryContent(repositoryId);

            try {
                // Removes every indexed document whose repository field matches before re-adding;
                // if Solr reports failure the method returns, and repositories later in the
                // argument list are not processed.
                boolean status = solrClient.invalidateIndex(new SolrQueryPart(SolrEntityPropertyName.REPOSITORY, repositoryId));

                if (status) {

                    // The deletion is committed on its own before any re-add, and each
                    // addContentToIndex call below commits again.
                    solrClient.commit();

                    for (RepositoryObject object : repositoryContent) {
                        // Each object is fetched, added and committed separately, so a repository
                        // of n objects costs n commits; a Solr or I/O exception from any of them
                        // ends this repository's loop and is logged below, and the next repository
                        // still runs.
                        addContentToIndex(repositoryId, object.getId());
                    }
                } else {
                    return;
                }

            } catch (SolrServerException e) {
                LOG.error(ErrorLogEvents.SOLR_SERVER_EXCEPTION_REINDEX, e);
            } catch (IOException e) {
                LOG.error(ErrorLogEvents.SOLR_IO_EXCEPTION_REINDEX, e);
            }
        }

    }

    @Override
    public void addContentToIndex(String repositoryId, String objectId) throws IOException, SolrServerException {

        // Relationships are requested with SOURCE so the returned object lists the relationships
        // it is the source of, which processRelationships follows.
        ObjectData cmisObject = cmisService.getObject(repositoryId, objectId, null, false, IncludeRelationships.SOURCE, null, false, false, null);

        // A missing base type id gives null here, which does not match the folder value, so such
        // an object is indexed.
        String baseTypeId = getPropertyValue(cmisObject, PropertyIds.BASE_TYPE_ID);

        // Do not add folders to the index
        if (BaseTypeId.CMIS_FOLDER.value().equals(baseTypeId)) {
            return;
        }

        List<SolrEntity> entities = new ArrayList<>();
        addContentEntity(entities, cmisObject, repositoryId);

        if (!entities.isEmpty()) {
            // One update call writes the object and its linked targets together; the commit
            // follows only when Solr reports the update succeeded.
            boolean updateStatus = solrClient.update(entities);
            if (updateStatus) {
                solrClient.commit();
            }
        }
    }

    @Override
    public void updateContentInIndex(String repositoryId, String objectId) throws IOException, SolrServerException {

        ObjectData cmisObject = cmisService.getObject(repositoryId, objectId, null, false, IncludeRelationships.SOURCE, null, false, false, null);

        String baseTypeId = getPropertyValue(cmisObject, PropertyIds.BASE_TYPE_ID);

        // Do not add folders to the index
        if (BaseTypeId.CMIS_FOLDER.value().equals(baseTypeId)) {
            return;
        }

        List<SolrEntity> entities = new ArrayList<>();
        // Unlike the add path, this copies current name, path and publish state onto an existing
        // entity and clears stale links before re-linking current targets.
        updateContentEntity(entities, cmisObject, repositoryId);

        if (!entities.isEmpty()) {
            boolean updateStatus = solrClient.update(entities);
            if (updateStatus) {
                solrClient.commit();
            }
        }
    }

    @Override
    public void moveContentInIndex(String repositoryId, String objectId, String targetFolderPath) throws IOException, SolrServerException {
        ObjectData cmisObject = cmisService.getObject(repositoryId, objectId, null, false, IncludeRelationships.SOURCE, null, false, false, null);

        String baseTypeId = getPropertyValue(cmisObject, PropertyIds.BASE_TYPE_ID);

        // Do not move folders in the index
        if (BaseTypeId.CMIS_FOLDER.value().equals(baseTypeId)) {
            return;
        }

        // Only the indexed entity's content path changes; name and links stay as they were, and an
        // object not yet indexed is left out of the index.
        SolrEntity solrEntity = solrClient.findById(objectId);

        if (solrEntity != null) {
            solrEntity.setContentPath(targetFolderPath);

            solrClient.update(solrEntity);
            solrClient.commit();
        }

    }

    @Override
    public void deleteContentFromIndex(String repositoryId, String objectId) throws IOException, SolrServerException {

        // No folder or repository check happens here: the id is deleted and committed first, then
        // content entities that still list the id in their references are found and cleaned.
        solrClient.deleteById(objectId);
        solrClient.commit();

        List<SolrEntity> entities = new ArrayList<>();

        // Previous content entities linked by this object
        List<SolrEntity> previousReferencedContentEntities = solrClient.find(new SolrQueryPart(SolrEntityPropertyName.REFERENCES, objectId), new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.CONTENT.getName()));

        for (SolrEntity previousContentEntity : previousReferencedContentEntities) {
            // For example, if A and B both link to the deleted object X, each has every X link
            // removed and both are sent in one update.
            previousContentEntity.removeAllLink(objectId);
            entities.add(previousContentEntity);
        }

        if (!entities.isEmpty()) {
            boolean updateStatus = solrClient.update(entities);
            if (updateStatus) {
                solrClient.commit();
            }
        }
    }

    @Override
    public boolean isUnsupportedRepository(String repositoryId) {
        // Comparison is exact and case-sensitive; a null id counts as supported.
        return "configurationRepository".equals(repositoryId) || "resourceRepository".equals(repositoryId);
    }

    private String getPropertyValue(ObjectData objectData, String propertyName) {

        // Only the first value of a multi-valued property is returned, and the cast expects a
        // string property; a missing property yields null.
        @SuppressWarnings("rawtypes")
        PropertyData propertyData = objectData.getProperties().getProperties().get(propertyName);
        if (propertyData != null) {
            return (String) propertyData.getFirstValue();
        }
        return null;
    }

    private void addContentEntity(List<SolrEntity> entities, ObjectData cmisObject, String repositoryId) throws SolrServerException {

        String cmisObjectId = cmisObject.getId();

        // check if object already exists in solr
        SolrEntity contentEntity = solrClient.findById(cmisObjectId);

        // if does not, let's add it
        if (contentEntity == null) {
            // New entities take name, path and publish state from the CMIS properties; an entity
            // already in Solr skips this block and is sent back as found.
            contentEntity = new SolrEntity();
            contentEntity.setId(cmisObjectId);

            contentEntity.setName(getPropertyValue(cmisObject, PropertyIds.NAME));
            contentEntity.setContentPath(getPropertyValue(cmisObject, PropertyIds.PATH));
            contentEntity.setItemType(SolrItemType.CONTENT);
            contentEntity.setRepositoryId(repositoryId);

            String publishState = getPropertyValue(cmisObject, "bb:publishState");

            if (StringUtils.isBlank(publishState)) {
                // Applies when the publish-state property is missing, empty or whitespace only.
                publishState = "NOT_PUBLISHED";
            }

            contentEntity.setPublishState(publishState);

        }

        // The object's own entity is added before relationships are walked, so a relationship
        // chain leading back to it finds it in the list and only gains a link.
        entities.add(contentEntity);

        processRelationships(entities, cmisObject, cmisObjectId);
    }

    private void updateContentEntity(List<SolrEntity> entities, ObjectData cmisObject, String repositoryId) throws SolrServerException {

        String cmisObjectId = cmisObject.getId();

        // check if object already exists in solr
        SolrEntity contentEntity = solrClient.findById(cmisObjectId);

        // if does not, let's add it
        if (contentEntity == null) {
            // A missing entity is handled exactly as a create, including its relationships, and
            // the stale-link cleanup below is skipped.
            addContentEntity(entities, cmisObject, repositoryId);
            return;
        }

        contentEntity.setRepositoryId(repositoryId);
        contentEntity.setName(getPropertyValue(cmisObject, PropertyIds.NAME));
        contentEntity.setContentPath(getPropertyValue(cmisObject, PropertyIds.PATH));

        String publishState = getPropertyValue(cmisObject, "bb:publishState");

        if (StringUtils.isBlank(publishState)) {
            publishState = "NOT_PUBLISHED";
        }

        contentEntity.setPublishState(publishState);

        entities.add(contentEntity);

        // Previous content entities linked by this object
        List<SolrEntity> previousReferencedContentEntities = solrClient.find(new SolrQueryPart(SolrEntityPropertyName.REFERENCES, cmisObjectId), new SolrFilter(SolrEntityPropertyName.ITEM_TYPE, SolrItemType.CONTENT.getName()));

        // Every content entity that currently references this id drops all its links to it and
        // joins the batch; processRelationships then adds links back on targets that are still
        // related, so only removed relationships disappear.
        for (SolrEntity previousContentEntity : previousReferencedContentEntities) {
            previousContentEntity.removeAllLink(cmisObjectId);
            entities.add(previousContentEntity);
        }

        processRelationships(entities, cmisObject, cmisObjectId);
    }

    /**
     * Walks relationships depth first, linking each target back to parentId; on recursion the
     * target becomes the new parent, so links follow chains such as A to B to C.
     */
    private void processRelationships(List<SolrEntity> entities, ObjectData cmisObject, String parentId) throws SolrServerException {

        List<ObjectData> relationships = cmisObject.getRelationships();
        if (relationships != null) {

            for (ObjectData relationship : relationships) {

                String targetRepositoryId = getPropertyValue(relationship, "bb:targetRepositoryId");
                String targetObjectId = getPropertyValue(relationship, PropertyIds.TARGET_ID);

                // The target's own source relationships come with this fetch and are used if the
                // walk recurses into it.
                ObjectData targetObject = cmisService.getObject(targetRepositoryId, targetObjectId, null, false, IncludeRelationships.SOURCE, null, false, false, null);

                // If the target is already in the list, link it there and skip it
                int indexOf = entities.indexOf(new SolrEntity(targetObjectId));

                // The lookup relies on SolrEntity equality with an entity built from the target id
                // alone; a target already in the batch gains the link without a second Solr read
                // and without recursion, which also ends cycles.
                if (indexOf > -1) {
                    SolrEntity contentEntity = entities.get(indexOf);
                    if (contentEntity != null) {
                        if (StringUtils.isNotBlank(parentId)) {
                            contentEntity.addLink(parentId);
                        }
                        continue;
                    }
                }

                // Targets not present in Solr are neither created nor followed, and a blank
                // parentId skips the target entirely.
                SolrEntity contentEntity = solrClient.findById(targetObjectId);

                if (contentEntity != null && StringUtils.isNotBlank(parentId)) {
                    contentEntity.addLink(parentId);
                    entities.add(contentEntity);

                    // Process target relationships
                    processRelationships(entities, targetObject, targetObjectId);
                }

            }
        }

    }

}
