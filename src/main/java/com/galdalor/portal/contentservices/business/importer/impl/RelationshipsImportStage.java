/*
 * Creates the structured-content relationships that bundle items reference but the repository
 * lacks. startImport fires a stage-start event, keeps items whose relationships object is non-null
 * and has a non-empty reference list, and runs createNewRelationships on each. That method reads
 * the item's existing source-direction relationships once and checks every reference against them
 * by relationship id. For each missing one, it builds the properties and asks the relationship
 * service to create it, firing an event on success.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.impl.ContentRelationships;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;

public class RelationshipsImportStage extends AbstractImportStage implements
ImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RelationshipsImportStage.class);

    public RelationshipsImportStage(ContentBundle contentBundle,
        ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    public List<String> startImport(List<String> newUuids) {

        // Fired with a null item and relationship, marking only that this stage has begun.
        this.eventListener.handleImportEvent(null, null,
            ImportEventType.START_IMPORT_STAGE, this, this.importSettings);

        List<ContentItem> contentItemWithReferencesList = new ArrayList<ContentItem>();

        // add all content items with reference to a list
        for (ContentItem contentItem : this.contentBundle.getContents()) {
            // Cancellation is checked only in this filtering pass; once creation starts, every
            // selected item is processed.
            this.checkCancellation();
            // Both tests matter: a null relationships object would make createNewRelationships
            // throw NullPointerException, and an empty reference list has nothing to create.
            if (contentItem.getContentRelationships() != null && !contentItem
                .getContentRelationships().getReferencedContentIds().isEmpty()) {
                contentItemWithReferencesList.add(contentItem);
            }
        }

        LOGGER.info("Processing relations ships for {} out of {} items",
            contentItemWithReferencesList.size(),
            contentBundle.getContents().size());

        // create the missing relationships of each item with references
        int total = this.contentBundle.getContents().size();
        // total is the whole bundle, not the selected items: 10 items of which 3 have references
        // log [1/10] to [3/10].
        int count = 1;
        for (ContentItem contentItem : contentItemWithReferencesList) {

            // get start time
            long start = System.currentTimeMillis();
            this.createNewRelationships(
                importSettings.getRepositoryService().getRepositoryId(),
                contentItem);

            // get elapsed time since start
            long elapsed = System.currentTimeMillis() - start;
            LOGGER.info("[{}/{}] ({}ms) Processed relationships for: {}",
                count++, total, elapsed, contentItem.getContentpath());
        }
        // newUuids is returned untouched; this stage creates relationships, not content objects.
        return newUuids;

    }

    /**
     * Creates the relationships of the item that do not exist yet in the
     * repository.
     */
    private void createNewRelationships(String repositoryId,
        ContentItem contentItem) {

        // Existing relationships are looked up by the item's id from getObjectId, while new ones
        // take their source from contentRelationships.getSourceId().
        String sourceId = this.getObjectId(contentItem);

        ContentRelationships contentRelationships = contentItem
            .getContentRelationships();

        if (!contentRelationships.getReferencedContentIds().isEmpty()) {
            // Fetched once, before the loop; relationships created below are not added to it, so
            // each check only sees what existed when this method started.
            List<RepositoryRelationship> relationships = importSettings
                .getRelationshipService()
                .getRelationships(repositoryId, sourceId,
                    RelationshipType.STRUCTURED_CONTENT,
                    RelationshipDirection.SOURCE);

            // For each referenced content item target, if there is no relation then create the relationship
            for (RelationshipTarget contentReference : contentRelationships
                .getReferencedContentIds()) {
                // A reference counts as present when any existing relationship's id equals its
                // relationship id; target and repository are not compared.
                if (!this.containsRelationship(relationships, contentReference)) {

                    LOGGER.debug("Relation {} does not exist yet, creating",
                        contentReference.getRelationshipId());

                    Properties properties = this
                        .createRelationshipProperties(repositoryId,
                            contentRelationships, contentReference);
                    // Create the relationship with RelationshipService.
                    try {
                        // Only CmisObjectNotFoundException is caught: the item is recorded as
                        // failed and its remaining references are still tried, while other
                        // exceptions leave startImport.
                        RepositoryRelationship createdRelationship = importSettings
                            .getRelationshipService()
                            .createRelationship(properties);
                        // The event carries both the item and the relationship just created.
                        this.eventListener
                            .handleImportEvent(contentItem, createdRelationship,
                                ImportEventType.RELATIONSHIP_IMPORTED, this,
                                importSettings);
                    } catch (CmisObjectNotFoundException e) {
                        // If the target or source are not found, then cannot create this relationship
                        // Record the item as failed
                        this.addError(contentItem.getContentpath());
                    }
                }
            }
        } else {
            LOGGER.debug("No content relationships to process");
        }

    }

    // Builds the properties of a new relationship; the target repository
    // defaults to the source repository
    private PropertiesImpl createRelationshipProperties(String repositoryId,
        ContentRelationships contentRelationships,
        RelationshipTarget contentReference) {

        String targetRepositoryId;

        // Example: under repository r1, a reference with no repository id gets r1 as both source
        // and target repository; one naming r2 gets source r1 and target r2.
        if (contentReference.getRepositoryId() == null) {
            targetRepositoryId = repositoryId;
        } else {
            targetRepositoryId = contentReference.getRepositoryId();
        }

        // Mandatory Fields for Relationship Creation
        PropertiesImpl properties = new PropertiesImpl();
        // The source repository is always the repositoryId argument, whatever the reference holds.
        properties.addProperty(new PropertyStringImpl(
            "bb:sourceRepositoryId", repositoryId));
        properties.addProperty(new PropertyStringImpl(
            "cmis:sourceId", contentRelationships.getSourceId()));
        properties.addProperty(new PropertyStringImpl(
            "cmis:targetId", contentReference.getContentId()));
        // The reference's relationship id is written as both cmis:objectId and cmis:name;
        // isSameRelationship compares existing relationships against this same id.
        properties.addProperty(new PropertyStringImpl(
            "cmis:objectId", contentReference.getRelationshipId()));
        properties.addProperty(new PropertyStringImpl(
            "bb:targetRepositoryId", targetRepositoryId));
        // This is the same type as the getRelationships lookup, so the lookup and the created
        // relationship use one kind.
        properties.addProperty(
            new PropertyStringImpl("cmis:objectTypeId",
                RelationshipType.STRUCTURED_CONTENT.value()));

        // Additional Properties
        properties.addProperty(new PropertyStringImpl("cmis:name",
            contentReference.getRelationshipId()));

        return properties;
    }

    private boolean containsRelationship(
        List<RepositoryRelationship> repositoryRelationshipsList,
        RelationshipTarget contentReference) {
        // Linear scan: r references against e existing relationships cost r×e comparisons; an
        // empty list returns false, so every reference is then attempted.
        for (ObjectData obj : repositoryRelationshipsList) {
            if (this.isSameRelationship(contentReference, obj)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSameRelationship(RelationshipTarget contentReference,
        ObjectData relation) {
        // A null relationship id throws NullPointerException; a relation whose id is null simply
        // does not match.
        final String relationshipId = contentReference.getRelationshipId();
        return relationshipId.equals(relation.getId());
    }
}
