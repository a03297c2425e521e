/*
 * Turns one RepositoryObject into a ZipContentItem for the bundle builder. It copies the object's
 * content stream into a file under the bundle folder's content directory, converts the filtered
 * properties into ZipContentItemProperty entries, and maps each relationship of the object into a
 * RelationshipTarget. The file on disk and the item's bundle path share the same relative path
 * "content" + separator + segment, which is how the builder later finds the file to zip. The
 * content stream comes from a repository service that repositoryFactory looks up by the object's
 * own repository id.
 */
package com.galdalor.portal.contentservices.business.contentbundle.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.business.publishing.PublishablePropertyFilter;
import com.galdalor.portal.contentservices.business.util.ContentPathHelper;
import com.galdalor.portal.contentservices.importexport.domain.impl.ContentRelationships;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItem;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItemProperty;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper Class to create ZipContentItems from RepositoryObjects
 */
@Component
public class ZipContentItemFactory 
{
    private static final StrictLogger LOGGER = LoggerFactory.CS
            .logger(ZipContentItemFactory.class);
    /**
     * Type name given to the bb:repositoryId property added in createZipContentItem.
     */
    public static final String STRING_TYPE = "string";
    
    private final RepositoryFactory repositoryFactory;

    
    @Autowired
    public ZipContentItemFactory(RepositoryFactory repositoryFactory) {
        this.repositoryFactory = repositoryFactory;

    }

    public ZipContentItem createZipContentItem(String repositoryId, 
    										   String bundleLocation,
                                               RepositoryObject repositoryObject, 
                                               String[] optionalMeta) 
    								throws IOException, 
    									   SQLException 
   	{                                           	
        LOGGER.debug("createZipContentItem({},{})", bundleLocation, repositoryObject.getPath());
        String flattenedPath = ContentPathHelper.getRepositoryObjectPathSegment(repositoryObject);
        // Relative path stored in the item; with bundleLocation "/tmp/x/u" and segment "s" the
        // file lands at "/tmp/x/u/content/s".
        String pathInBundle = "content" + File.separator + flattenedPath;
        
        // Creates bundleLocation and its content folder when they are absent, so that
        // createNewFile in copyContents can succeed.
        new File(bundleLocation + File.separator + "content").mkdirs();
        String storedPath = bundleLocation + File.separator +  pathInBundle;
        
        copyContents(repositoryObject, storedPath);
        
        List<ZipContentItemProperty> convertedProperties = convertProperties(repositoryObject.getPropertyData(), optionalMeta);
        String contentRepoId = repositoryObject.getRepositoryId();
        
         // Only objects from "contentRepository" get an extra bb:repositoryId property recording
         // that id.
         if ("contentRepository".equals(contentRepoId)){
            convertedProperties.add(new ZipContentItemProperty("bb:repositoryId", contentRepoId, STRING_TYPE));
        }
        
        ZipContentItem zipContentItem = new ZipContentItem(repositoryObject.getPath(), pathInBundle, convertedProperties, bundleLocation);

        // These are the relationships fetched by the builder with IncludeRelationships.SOURCE;
        // when the list is empty no ContentRelationships is set on the item.
        List<ObjectData> relationshipSources = repositoryObject.getRelationships();
        if (!relationshipSources.isEmpty()){
            ContentRelationships contentRelationships = new ContentRelationships();
            contentRelationships.setSourceId(repositoryObject.getId());
            // A HashSet, so targets equal under RelationshipTarget's equality are kept once per
            // item.
            Set<RelationshipTarget> rels = new HashSet<RelationshipTarget>();
            for (ObjectData rel : relationshipSources) {
                RelationshipTarget reference = createReference(repositoryId, rel);
                rels.add(reference);
            }
            contentRelationships.setReferencedContentIds(rels );
            zipContentItem.setContentRelationships(contentRelationships);
        }
        
        return zipContentItem;
    }

    /**
     * A target in the builder's own repository is recorded by target id only; otherwise the target
     * repository id is kept too. For example, with repositoryId "r1", a target in "r1" gives
     * RelationshipTarget(id), while one in "r2" or with no bb:targetRepositoryId (null, not equal)
     * gives RelationshipTarget("r2"/null, id).
     */
    private RelationshipTarget createReference(String repositoryId, ObjectData rel) {
        String targetId = CmisMapper.getStringProperty(rel, "cmis:targetId");
        String targetRepositoryId = CmisMapper.getStringProperty(rel, "bb:targetRepositoryId");
        RelationshipTarget reference;
        if (repositoryId.equals(targetRepositoryId))
            reference = new RelationshipTarget(targetId);
        else{
            reference = new RelationshipTarget(targetRepositoryId, targetId);    
        }
        
        // Keeps the id of the relationship object itself alongside the target.
        reference.setRelationshipId(rel.getId());
        return reference;
    }

    private List<ZipContentItemProperty> convertProperties(Collection<ContentPropertyData> propertyData, String[] optionalMeta) {
        List<ZipContentItemProperty> result = new ArrayList<>();
        Collection<ContentPropertyData> filteredProperties = filter(propertyData, optionalMeta);
        for (ContentPropertyData contentPropertyData : filteredProperties) {
            result.add(convertProperty(contentPropertyData));
        }
        return result;
    }

    /**
     * Filters contentProperties based on the definition being required and inclusion of its name in the given propertyNames.
     * Properties excluded by PublishablePropertyFilter are always left out.
     * @param contentProperties
     * @param propertyNames
     * @return
     */
    private Collection<ContentPropertyData> filter(Collection<ContentPropertyData> contentProperties, String[] propertyNames) {
        // A null name list returns the input unchanged, so in that case PublishablePropertyFilter
        // is not applied either.
        if (propertyNames == null)
            return contentProperties;
        
        Set<String> filteredNames = new HashSet<String>(Arrays.asList(propertyNames));
        Collection<ContentPropertyData> result = new ArrayList<ContentPropertyData>(contentProperties.size());
        for (ContentPropertyData contentProperty : contentProperties) {
        	// Exclusion is checked first, so an excluded property is dropped even when it is
        	// required.
        	if (PublishablePropertyFilter.exclude(contentProperty.getId()))
        		continue;
        	// Keeps required properties plus the named ones: with names {"a"} and properties a
        	// (optional), b (required) and c (optional), a and b are kept.
        	if (contentProperty.getPropertyDefinition().isRequired() || 
        			filteredNames.contains(contentProperty.getId()) 
        			)
            {
            	result.add(contentProperty);
            }
        }
        
        return result;
    }

    private ZipContentItemProperty convertProperty(ContentPropertyData contentPropertyData) {
        // The type string is the value() of the definition's property type enum and is stored with
        // the id and value.
        String propertyType = contentPropertyData.getPropertyDefinition().getPropertyType().value();
        return new ZipContentItemProperty(contentPropertyData.getId(), contentPropertyData.getValue(), propertyType);
    }

    /**
     * Creates the target file, then streams the object's content from its repository into it; the
     * input stream is closed in a finally block.
     */
    private void copyContents(RepositoryObject contentObjectData, String storedPath) throws IOException, SQLException {
        LOGGER.debug("copyContents(to path:{})", storedPath);
        File storedContent = new File(storedPath);
        storedContent.createNewFile();
        FileOutputStream output = new FileOutputStream(storedContent);
        getRepositoryName(contentObjectData);
        
        // The log event is passed to the lookup for the case where the object's repository id
        // names no known repository.
        InputStream is = repositoryFactory
        					.getRepositoryService(contentObjectData.getRepositoryId(),LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_DURING_BUNDLING)
        					.getInputStream(contentObjectData.getId());
        // When the repository returns no stream, the file stays empty but is still zipped by the
        // builder.
        if (is != null) {
            try {
                IOUtils.copy(is, output);
            } finally {
                is.close();
            }
        }
        // The output is not closed if the copy throws.
        output.flush();
        output.close();
    }

    // Returns the repository id, falling back to the content repository
    // when the object has none
    private String getRepositoryName(RepositoryObject contentObjectData) {
        // A null or empty repository id falls back to "contentRepository".
        String repository = contentObjectData.getRepositoryId();
        if (repository == null || repository.length() == 0) {
            repository = "contentRepository";
        }
        return repository;
    }
}
