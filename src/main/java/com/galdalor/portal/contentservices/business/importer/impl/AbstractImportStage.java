/*
 * Shared base for import stages that holds the bundle being imported, the import settings, an
 * optional event listener and a set of failed content paths, and offers helpers that subclasses
 * combine while walking the bundle. Items are matched to repository objects through their
 * cmis:objectId property and fetched with the settings' CMIS service. Their bundle properties are
 * filtered and turned into typed CMIS properties, their bytes become a content stream, and their
 * folder path is derived from the settings' parent path. Relationship ids embedded in a stream can
 * be swapped for fresh random ones, and subclasses call checkCancellation between items to stop a
 * run.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exception.ImportCancelledException;
import com.galdalor.portal.contentservices.business.importer.ImportEventListener;
import com.galdalor.portal.contentservices.business.importer.ImportEventSource;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.business.publishing.PublishablePropertyFilter;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemProperty;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportStage implements ImportStage, ImportEventSource {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(AbstractImportStage.class);

    protected ContentBundle contentBundle;
    protected ImportSettings importSettings;
    /**
     * Stays null until registerEventListener is called; a subclass that notifies it without
     * checking needs the listener registered before startImport runs.
     */
    protected ImportEventListener eventListener;
    /**
     * Collects content paths of items that failed; being a set, a path reported twice is kept
     * once.
     */
    protected Set<String> errors = new HashSet<>();

    /**
     * In ExistingObjectsImportStage the passed list holds object ids to skip, is appended to as
     * items are updated, and is returned as the same instance.
     */
    public abstract List<String> startImport(List<String> processedItems);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.contentservices.business.importer.ImportEventSource
     * #registerEventListener(com.galdalor.portal.contentservices.business.
     * importer.ImportEventListener)
     */
    @Override
    public void registerEventListener(ImportEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.contentservices.business.importer.ImportEventSource
     * #getErrors()
     */
    @Override
    public Set<String> getErrors() {
        // Returns the live set rather than a copy, so paths added later are visible through the
        // returned reference.
        return this.errors;
    }

    protected AbstractImportStage(ContentBundle contentBundle, ImportSettings importSettings) {
        // Both arguments are required; a null one fails construction with IllegalArgumentException
        // before any field is set.
        if (contentBundle == null) {
            throw new IllegalArgumentException("Content bundle is missing.");
        }
        if (importSettings == null) {
            throw new IllegalArgumentException("Import settings are missing.");
        }

        this.contentBundle = contentBundle;
        this.importSettings = importSettings;
    }

    protected void addError(String contentPath) {
        errors.add(contentPath);
    }

    protected ObjectData getRepositoryObject(String repositoryId, ContentItem contentItem) {
        String objectId = getObjectId(contentItem);
        try {
            // Only a not-found result maps to null; any other CMIS failure propagates to the
            // caller. Allowable actions and relationships are not requested.
            ObjectData object = importSettings.getCmisService().getObject(repositoryId, objectId, null, Boolean.FALSE,
                    IncludeRelationships.NONE, null, null, null, null);
            return object;
        }
        catch (CmisObjectNotFoundException ex) {
            return null;
        }
    }

    protected String getObjectId(ContentItem contentItem) {
        // Returns the value of the first cmis:objectId property, or null when the item has none.
        return getContentItemProperty(contentItem, "cmis:objectId");
    }

    protected String createFolderTree(String parentPath, ContentItem contentItem, RepositoryService importRepository) {
        String fullFolderPath = getFullFilePath(parentPath, contentItem);
        // The folder chain is created for the item's containing folder, not for the item itself,
        // and the id the repository service reports is returned.
        String parentFolderId = importRepository.createFolderTree(fullFolderPath);

        return parentFolderId;
    }

    protected String createFolderTree(String parentPath, String fullFolderPath, RepositoryService importRepository) {
        String parentFolderId = importRepository.createFolderTree(fullFolderPath);

        return parentFolderId;
    }

    protected String getFullFilePath(String parentPath, ContentItem contentItem) {
        // With parent /sites and content path /a/b.txt the joined path is /sites/a/b.txt, the last
        // slash is at index 8, and the result is the folder /sites/a.
        String fullFilePath = concatenatePaths(parentPath, contentItem.getContentpath());
        String fullFolderPath;
        int lastSlash = fullFilePath.lastIndexOf("/");

        if (lastSlash > 0 || parentPath.length() == 1) {
            fullFolderPath = fullFilePath.substring(0, lastSlash);
        }
        else {
            fullFolderPath = fullFilePath;
        }

        return fullFolderPath;
    }

    @SuppressWarnings("deprecation")
    protected PropertiesImpl copyFilteredProperties(ContentItem contentItem) {
        PropertiesImpl properties = new PropertiesImpl();

        for (ContentItemProperty contentItemProperty : contentItem.getProperties()) {
            // Only properties the publishable filter accepts are copied, each converted to a typed
            // CMIS property according to its declared type.
            if (PublishablePropertyFilter.include(contentItemProperty.getPropertyId())) {
                AbstractPropertyData<?> propertyData = convertContentItemProperty(contentItemProperty);
                properties.addProperty(propertyData);
            }
        }
        return properties;
    }

    protected ContentStream createContentStream(ContentItem contentItem) {
        // A zero length means no content, so null is returned and the caller sends no stream. The
        // bundle path becomes the file name, and the MIME type comes from the item's
        // cmis:contentStreamMimeType property, which is null if absent.
        if (contentItem.getContentStreamLength().compareTo(BigInteger.ZERO) > 0) {
            ContentStreamImpl contentStream = new ContentStreamImpl(contentItem.getBundlepath(), contentItem.getContentStreamLength(), null, contentItem.getContentStream());
            contentStream.setMimeType(getMimeType(contentItem));
            return contentStream;
        }
        else {
            return null;
        }
    }

    // Throws ImportCancelledException if the import has been cancelled,
    // clearing the cancellation first
    protected void checkCancellation() throws ImportCancelledException {
        // Because the flag is cleared before throwing, a later check does not throw again unless
        // cancellation is requested anew.
        if (importSettings.isImportCancelled()) {
            importSettings.clearImportCancellation();
            throw new ImportCancelledException();
        }
    }

    // Handle path concat cases
    protected String concatenatePaths(String parentPath, String childPath) {
        // Every double slash is collapsed, so /sites/ plus /a gives /sites/a. Replacements do not
        // overlap, so a triple slash only shrinks to two.
        return (parentPath + childPath).replace("//", "/");
    }

    @SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
    private AbstractPropertyData<?> convertContentItemProperty(ContentItemProperty contentItemProperty) {
        PropertyType propertyType = PropertyType.fromValue(contentItemProperty.getPropertyType());
        String propertyId = contentItemProperty.getPropertyId();
        String value = contentItemProperty.getValue();

        // The stored type name has been mapped to the CMIS enum and the raw string is parsed to
        // match. DECIMAL and HTML have no case of their own, so they fall through to a string
        // property along with STRING.
        switch (propertyType) {
        case ID:
            return new PropertyIdImpl(propertyId, value);
        case DATETIME: {
            GregorianCalendar calendar = convertToCalendar(value);
            return new PropertyDateTimeImpl(propertyId, calendar);
        }
        case INTEGER: {
            BigInteger bigInteger = convertToBigInt(value);
            return new PropertyIntegerImpl(propertyId, bigInteger);
        }
        case URI:
            return new PropertyUriImpl(propertyId, value);
        case BOOLEAN:
            Boolean aBoolean = convertToBoolean(value);
            return new PropertyBooleanImpl(propertyId, aBoolean);
        case STRING:
        default:
            return new PropertyStringImpl(propertyId, value);
        }
    }

    private Boolean convertToBoolean(String value) {
        Boolean aBoolean = null;
        // Null or empty gives a null value; otherwise only a case-insensitive true yields TRUE, so
        // yes or 1 become FALSE.
        if (!StringUtils.isEmpty(value)) {
            aBoolean = Boolean.valueOf(value);
        }
        return aBoolean;
    }

    private BigInteger convertToBigInt(String value) {
        BigInteger bigInteger = null;
        // Null or empty gives null; any other text must be a plain integer, since a value like
        // 12.5 makes the BigInteger constructor throw NumberFormatException.
        if (!StringUtils.isEmpty(value)) {
            bigInteger = new BigInteger(value);
        }
        return bigInteger;
    }

    private GregorianCalendar convertToCalendar(String value) {
        GregorianCalendar calendar = null;
        // Only null yields a null calendar. Parsing with a ParsePosition returns null instead of
        // throwing, and the calendar then keeps the current time, so an empty or malformed value
        // becomes now.
        if (value != null) {
            calendar = new GregorianCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            Date date = sdf.parse(value, new ParsePosition(0));
            if (date != null) {
                calendar.setTime(date);
            }
        }
        return calendar;
    }

    private String getMimeType(ContentItem contentItem) {
        return getContentItemProperty(contentItem, "cmis:contentStreamMimeType");
    }

    protected String getContentItemProperty(ContentItem contentItem, String property) {
        // The first matching property wins and null means absent, unlike getObjectTypeId, where
        // the last match wins.
        for (ContentItemProperty contentItemProperty : contentItem.getProperties()) {
            if (property.equals(contentItemProperty.getPropertyId())) {
                return contentItemProperty.getValue();
            }
        }

        return null;
    }
    
    protected void deleteObjectByPath(String repositoryId, final ContentItem contentItem){
        ObjectData samePathObj = null;
        try {
            // The lookup uses the item's content path as stored in the bundle, without the
            // settings' parent path prepended. All versions are deleted, and a missing object is
            // only logged at debug.
            samePathObj = importSettings.getCmisService().getObjectByPath(repositoryId, contentItem.getContentpath(), null, true,
                    IncludeRelationships.NONE, null, null, null, null);
            importSettings.getCmisService().deleteObject(repositoryId, samePathObj.getId(), true, null);
        }
        catch (CmisObjectNotFoundException confe) {
            LOGGER.debug("No object found on path {}, so not deleting it", contentItem.getContentpath());
        }
    }

    protected String getObjectTypeId(ContentItem contentItem) {
        // Defaults to cmis:document when the item carries no cmis:objectTypeId; if several are
        // present, the loop keeps the last value.
        String objectTypeId = BaseTypeId.CMIS_DOCUMENT.value();

        for (ContentItemProperty contentItemProperty : contentItem.getProperties()) {
            if ("cmis:objectTypeId".equals(contentItemProperty.getPropertyId())) {
                objectTypeId = contentItemProperty.getValue();
            }
        }
        
        return objectTypeId;
    }
    
    protected ContentStream reprocessRelationships(ContentItem contentItem, ContentStream itemContentStream) {
        Set<RelationshipTarget> referencedContentIds = contentItem.getContentRelationships().getReferencedContentIds();

        // With no referenced ids, the incoming stream is returned untouched and unread.
        if (referencedContentIds.isEmpty()) {
            return itemContentStream;
        }
        
        try {
            // The whole stream is read into memory and decoded as UTF-8, which consumes the
            // original stream.
            String content = IOUtils.toString(itemContentStream.getStream(), "UTF-8");
            
            for (RelationshipTarget relationshipTarget : referencedContentIds) {
                String oldRelationshipUUID = relationshipTarget.getRelationshipId();
                String newRelationshipUUID = UUID.randomUUID().toString();
                // Each target gets its own new random id, and every occurrence of the old id in
                // the text is replaced. The target object is updated in place, so the bundle's
                // relationship data matches the rewritten content.
                content = content.replaceAll(oldRelationshipUUID, newRelationshipUUID);
                relationshipTarget.setRelationshipId(newRelationshipUUID);
            }
            
            // The length is recomputed from the re-encoded bytes because the rewritten text can
            // differ in byte count; the file name and MIME type are carried over.
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            BigInteger length = BigInteger.valueOf(data.length);
            InputStream resultStreamData = new ByteArrayInputStream(data);
            
            return new ContentStreamImpl(itemContentStream.getFileName(), length, itemContentStream.getMimeType(), resultStreamData);
        } catch (IOException e) {
            // The original stream may already be partly consumed, so it cannot be imported as is
            LOGGER.debug("Cannot copy instance data from structured content stream");
            // On a read failure the import of this item fails instead of storing truncated
            // content.
            throw new UncheckedIOException("Cannot read structured content stream", e);
        }
    }
}
