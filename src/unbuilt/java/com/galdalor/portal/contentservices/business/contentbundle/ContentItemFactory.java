/*
 * Turns a repository object into a ContentItem for a bundle. It copies the object's binary content
 * to a file under the bundle's "content" subfolder, converts its property data (optionally
 * filtered) into marshallable properties, and records its relationships as targets. The item keeps
 * the original repository path, the bundle-relative path later used as the zip entry name and file
 * location, and the bundle location. Content is read through a RepositoryService looked up by the
 * object's repository id, with "contentRepository" used when that id is empty.
 */
package com.galdalor.portal.contentservices.business.contentbundle;

import com.galdalor.portal.contentservices.business.publishing.PublishablePropertyFilter;
import com.galdalor.portal.contentservices.business.util.ContentPathHelper;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemProperty;
import com.galdalor.portal.contentservices.importexport.domain.ContentRelationships;
import com.galdalor.portal.contentservices.importexport.domain.RelationshipTarget;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory for the ContentItem objects written to a content bundle.
 */
@Component
public class ContentItemFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentItemFactory.class);

    private final RepositoryFactory repositoryFactory;

    @Autowired
    public ContentItemFactory(final RepositoryFactory repositoryFactory) {
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * Creates a ContentItem from a given RepositoryObject.
     * @param repositoryId is the id of the repository the object is exported from.
     * @param bundleLocation is the location of the new folder for the exported content item.
     * @param repositoryObject is the export content item to be saved.
     * @param optionalMeta names of optional properties to include, or null to include all properties.
     * @return the ContentItem object which has the path, bundlepath, properties and bundle location.
     */
    public ContentItem createContentItem(final String repositoryId, final String bundleLocation,
            final RepositoryObject repositoryObject, String[] optionalMeta) {

        LOGGER.debug("createZipContentItem({},{})", bundleLocation, repositoryObject.getPath());

        // The flattened segment becomes the file name. Two objects yielding the same segment share
        // one file, and the later copy overwrites the earlier one.
        final String flattenedPath = ContentPathHelper.getRepositoryObjectPathSegment(repositoryObject);
        final String pathInBundle = "content/" + flattenedPath;
        // Creates the bundle folder and its content subfolder when they are missing. The result is
        // ignored, so a failure shows up as an exception from createNewFile.
        new File(bundleLocation + '/' + "content").mkdirs();
        // For example, bundleLocation "/tmp/export/abc" and segment "doc" give
        // "/tmp/export/abc/content/doc", the same file the builder later resolves from the bundle
        // path.
        final String storedPath = bundleLocation + '/' + pathInBundle;

        // Content is copied before the properties are converted. A failed copy throws
        // IllegalStateException and no item is returned.
        copyContents(repositoryObject, storedPath);

        final List<ContentItemProperty> convertedProperties = convertProperties(
                repositoryObject.getPropertyData(), optionalMeta);

        final ContentItem zipContentItem = new ContentItem(
                repositoryObject.getPath(), pathInBundle, convertedProperties, bundleLocation);

        final List<ObjectData> relationshipSources = repositoryObject.getRelationships();
        // The relationships element is set only when the object has at least one relationship. A
        // null list would throw NullPointerException here.
        if (!relationshipSources.isEmpty()) {
            final ContentRelationships contentRelationships = new ContentRelationships();
            contentRelationships.setSourceId(repositoryObject.getId());
            // Because a HashSet is used, targets that are equal under RelationshipTarget.equals
            // collapse into one entry.
            final Set<RelationshipTarget> rels = new HashSet<>();
            for (final ObjectData rel : relationshipSources) {
                final RelationshipTarget reference = createReference(repositoryId, rel);
                rels.add(reference);
            }
            contentRelationships.setReferencedContentIds(rels);
            zipContentItem.setContentRelationships(contentRelationships);
        }
        return zipContentItem;
    }

    private RelationshipTarget createReference(final String repositoryId, final ObjectData rel) {
        final String targetId = CmisMapper.getStringProperty(rel, "cmis:targetId");
        final String targetRepositoryId = CmisMapper.getStringProperty(rel, "bb:targetRepositoryId");
        final RelationshipTarget reference;
        // A target in the exporting repository keeps only its id, while any other target,
        // including a null target repository id, also keeps the repository. For example,
        // repositoryId "A" with target repository "B" gives ("B", targetId).
        if (repositoryId.equals(targetRepositoryId)) {
            reference = new RelationshipTarget(targetId);
        } else {
            reference = new RelationshipTarget(targetRepositoryId, targetId);
        }
        // The relationship object's own id is stored alongside its target.
        reference.setRelationshipId(rel.getId());
        return reference;
    }

    /**
     * Convert content properties to ContentItemProperties that can be marshalled.
     * @param propertyData the list to convert.
     * @param optionalMeta names of optional properties to include, or null to include all properties.
     * @return a list of converted ContentItemProperties.
     */
    private List<ContentItemProperty> convertProperties(final Collection<ContentPropertyData> propertyData, 
            final String[] optionalMeta) {
        final List<ContentItemProperty> result = new ArrayList<>();
        Collection<ContentPropertyData> filteredProperies = filter(propertyData, optionalMeta);
        for (final ContentPropertyData contentPropertyData : filteredProperies) {
            result.add(convertProperty(contentPropertyData));
        }
        return result;
    }

    private Collection<ContentPropertyData> filter(final Collection<ContentPropertyData> contentProperties, 
            final String[] propertyNames) {
        // A null array keeps every property, including ones PublishablePropertyFilter would
        // otherwise exclude.
        if (propertyNames == null) {
            return contentProperties;
        }
        // Converts the names to a set so each property check is a hash lookup.
        final Set<String> filteredNames = new HashSet<>(Arrays.asList(propertyNames));
        final Collection<ContentPropertyData> result = new ArrayList<>(contentProperties.size());
        for (final ContentPropertyData contentProperty : contentProperties) {
            // A property is kept when the filter does not exclude it and it is either required or
            // named. For example, with names {"title"}, a required "cmis:name" is kept, an
            // optional "title" is kept and an optional "author" is dropped. An excluded id is
            // dropped even when required.
            if (!PublishablePropertyFilter.exclude(contentProperty.getId()) 
                    && (contentProperty.getPropertyDefinition().isRequired() 
                    || filteredNames.contains(contentProperty.getId()))) {
                result.add(contentProperty);
            }
        }
    
        return result;
    }
    

    private ContentItemProperty convertProperty(final ContentPropertyData contentPropertyData) {
        // The type is stored as the string value of the definition's property type.
        final String propertyType = contentPropertyData.getPropertyDefinition().getPropertyType().value();
        return new ContentItemProperty(
                contentPropertyData.getId(), contentPropertyData.getValue(), propertyType);
    }

    /**
     * Copies a content stream to a binary file on disk for post-processing.
     */
    private void copyContents(final RepositoryObject repositoryObject, final String storedPath) {
        LOGGER.debug("copyContents(to path:{})", storedPath);
        final File storedContent = new File(storedPath);
        try {
            // createNewFile returns false for an existing file. That is only logged, and the
            // FileOutputStream below truncates and rewrites it.
            boolean newFile = storedContent.createNewFile();
            if (!newFile) {
                LOGGER.info("File already exists: {}", storedContent);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Can not create new file", exception);
        }
        try (final FileOutputStream output = new FileOutputStream(storedContent)) {
            final String repository = getRepositoryName(repositoryObject);
            final InputStream input = repositoryFactory
                    .getRepositoryService(repository)
                    .getInputStream(repositoryObject.getId());
            // With no input stream, the file stays empty and is still zipped later as an empty
            // entry.
            if (input != null) {
                try {
                    // copyLarge copies streams beyond 2 GB, and the finally block closes the input
                    // even when the copy fails.
                    IOUtils.copyLarge(input, output);
                } finally {
                    input.close();
                }
            }
            output.flush();
        } catch (IOException exception) {
            throw new IllegalStateException("Can not copy content to disk", exception);
        }
    }

    private String getRepositoryName(final RepositoryObject repositoryObject) {
        // An empty or null repository id falls back to the "contentRepository" service name.
        String repositoryName = repositoryObject.getRepositoryId();
        if (StringUtils.isEmpty(repositoryName)) {
            repositoryName = "contentRepository";
        }
        return repositoryName;
    }
}
