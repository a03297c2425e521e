package com.galdalor.portal.contentservices.importexport.domain.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Content file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(ContentRelationships.class)
public class ZipContentItem implements ContentItem {
    
    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ZipContentItem.class);
    
    /**
     * Content name (should include full path).
     */
    private String contentpath;
    
    /**
     * Zip entry name.
     */
    private String bundlepath;
    
    /**
     * Zip location.
     */
    @XmlTransient
    private String extractLocation;
    
    /**
     * New object indicator.
     */
    @XmlTransient
    private boolean newObject = false;
    
    /**
     * Content relationships.
     */
    private ContentRelationships contentRelationships = new ContentRelationships();
    
    /**
     * ContentItem properties.
     */
    private List<ZipContentItemProperty> itemproperties;

    /**
     * Constructs a new instance.
     * 
     * @param contentpath the content name
     * @param bundlepath the zip entry name
     * @param itemproperties the content item properties
     * @param extractionLocation Zip location
     */
    public ZipContentItem(final String contentpath, final String bundlepath,
            final List<ZipContentItemProperty> itemproperties, final String extractionLocation) {
        this.contentpath = contentpath;
        this.itemproperties = itemproperties;
        this.extractLocation = extractionLocation;
        // Normalises separators to '/' before storing, so a null bundle path throws a
        // NullPointerException here.
        setBundlePath(bundlepath);
    }

    /**
     * Constructs a new instance.
     */
    public ZipContentItem() {
    }

    /**
     * {@inheritDoc}
     */
    public String getContentpath() {
        return contentpath;
    }
    
    /**
     * {@inheritDoc}
     */
    public void generateContentpath() {
        // For example, a path of /a/b.js becomes /a/b.js_ followed by a UUID. Because the same
        // suffix is used for the properties, they stay consistent with the path.
        final String suffix = "_" + UUID.randomUUID().toString();
        contentpath += suffix;
        if (itemproperties != null) {
            for (ZipContentItemProperty prop : itemproperties) {
                if ("cmis:name".equals(prop.getPropertyId())
                        || "cmis:path".equals(prop.getPropertyId())) {
                    // Only cmis:name and cmis:path are suffixed. Any other property keeps its
                    // value.
                    prop.overrideValue(prop.getValue() + suffix);
                }
            }
        } else {
            // When no properties exist, a cmis:path property is added holding the already-suffixed
            // path. This order matters: the suffix is appended before the property is created.
            itemproperties = new ArrayList<>();
            itemproperties.add(new ZipContentItemProperty("cmis:path", contentpath, "string"));
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getBundlepath() {
        // Stored with '/' separators but returned with the platform separator, so on Windows
        // "js/f.js" comes back as "js\f.js".
        return bundlepath.replace('/', File.separatorChar);
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getContentStream() throws ContentItemException {
        LOGGER.debug("getContentStream({})", extractLocation + bundlepath);
        // The path is checked before opening, so an entry that resolves outside the extract
        // location is never read.
        final File backingFile = resolveBackingFile();
        try {
            return new FileInputStream(backingFile);
        } catch (final FileNotFoundException e) {
            // The caller must close the returned stream.
            throw new ContentItemException("Error reading content (" + extractLocation + bundlepath + ")", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public BigInteger getContentStreamLength() {
        LOGGER.debug("getContentStreamLength({})", extractLocation + bundlepath);
        // A missing file gives a length of 0 rather than an error, because File.length reports 0.
        final File backingFile = resolveBackingFile();
        return BigInteger.valueOf(backingFile.length());
    }

    /**
     * Resolves the extracted file of this item and ensures it lies within the extract location.
     *
     * @return the file backing this content item
     */
    private File resolveBackingFile() {
        // The path is built by plain concatenation, so extractLocation must end with a separator.
        // A null extractLocation becomes the text "null".
        final File backingFile = new File(extractLocation + bundlepath);
        // An empty or null location falls back to the working directory.
        final File base = new File(extractLocation == null || extractLocation.isEmpty() ? "." : extractLocation);
        try {
            final String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling directory such as /tmp/x2 from passing as a
            // child of /tmp/x.
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The canonical form resolves ".." segments and links before the prefix is compared.
            if (!backingFile.getCanonicalPath().startsWith(prefix)) {
                throw new ContentItemException("Content path outside of extract location (" + bundlepath + ")");
            }
        } catch (final IOException e) {
            throw new ContentItemException("Error resolving content (" + extractLocation + bundlepath + ")", e);
        }
        return backingFile;
    }

    /**
     * {@inheritDoc}
     */
    public List<ZipContentItemProperty> getProperties() {
        // Returns the stored list itself, which may be null until generateContentpath is called.
        return itemproperties;
    }

    /**
     * Sets the zip location.
     * 
     * @param extractLocation Zip location
     */
    public void setExtractLocation(final String extractLocation) {
        this.extractLocation = extractLocation;
    }
    
    /**
     * Stores the path with the OS specific separator replaced by '/'.
     * 
     * @param systemDependentPath a path with OS specific separator
     */
    private void setBundlePath(final String systemDependentPath) {
        // The stored form always uses '/' so it is the same on every platform.
        bundlepath = systemDependentPath.replace(File.separatorChar, '/');
    }

    /**
     * {@inheritDoc}
     */
    public ContentRelationships getContentRelationships() {
        return contentRelationships;
    }

    /**
     * Sets the content relationships.
     * 
     * @param contentRelationships the new content relationships
     */
    public void setContentRelationships(final ContentRelationships contentRelationships) {
        // A null value is accepted and is then returned by getContentRelationships.
        this.contentRelationships = contentRelationships;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNewObject() {
        return newObject;
    }

    /**
     * {@inheritDoc}
     */
    public void setNewObject(final boolean newObject) {
        this.newObject = newObject;
    }

}
