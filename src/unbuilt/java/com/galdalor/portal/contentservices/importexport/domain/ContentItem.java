/*
 * Describes one content object of an unpacked bundle and serves its content from a file below the
 * extract location. JAXB binds its fields to XML, except the extract location, which must be set
 * through the constructor or setExtractLocation before the content is read. Reading builds the
 * file path from the extract location plus the bundle path and refuses any file that resolves
 * outside that location. generateContentpath appends one random suffix to the path and to the
 * cmis:path and cmis:name properties so they stay matched.
 */
package com.galdalor.portal.contentservices.importexport.domain;

import com.galdalor.portal.contentservices.importexport.domain.impl.ContentRelationships;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItemProperty;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ContentRelationships.class})
public class ContentItem {
  private static final Logger LOGGER;

  static {
    LOGGER = LoggerFactory.getLogger(ContentItem.class);
  }

  private String contentpath;
  private String bundlepath;

  // Not bound by JAXB, so an unmarshalled item has it null until setExtractLocation is called.
  @XmlTransient
  private String extractLocation;
  // Starts empty so the getter returns an object until the setter replaces it.
  private ContentRelationships contentRelationships = new ContentRelationships();

  private List<ContentItemProperty> itemproperties;

  public ContentItem(final String contentpath, final String bundlepath, final List<ContentItemProperty> itemproperties, final String extractLocation) {

    this.contentpath = contentpath;
    this.itemproperties = itemproperties;
    this.extractLocation = extractLocation;
    // Stored with forward slashes; a null bundlepath throws NullPointerException here.
    setBundlePath(bundlepath);
  }

  public ContentItem() {
    super();
  }

  /**
   * @return the contentpath
   */
  public String getContentpath() {
    return this.contentpath;
  }

  /**
   * generate a new contentpath.
   */
  public void generateContentpath() {
    // One suffix serves every change: path /docs/a becomes /docs/a_ plus a UUID, and matching
    // properties get the same tail.
    final String uniqueSuffix = "_" + UUID.randomUUID().toString();
    this.contentpath = this.contentpath + uniqueSuffix;
    if (this.itemproperties != null) {
      for (final ContentItemProperty prop : this.itemproperties) {
        // Ensure that name and path id's are modified
        if ("cmis:path".equals(prop.getPropertyId()) || "cmis:name".equals(prop.getPropertyId())) {
          prop.overrideValue(prop.getValue() + uniqueSuffix);
        }
      }
    } else {
      // With no properties, a new list holds only cmis:path with the new path; no cmis:name is
      // added.
      this.itemproperties = new ArrayList<>();
      this.itemproperties.add(new ZipContentItemProperty("cmis:path", this.contentpath, "string"));
    }
  }

  /**
   * @return Returns the bundlepath (Unix-style)
   */
  public String getBundlepath() {
    return this.bundlepath;
  }

  /**
   * Get the Content Stream.
   *
   */
  public InputStream getContentStream() {
    LOGGER.debug("getContentStream({}{})", this.extractLocation, this.bundlepath);
    try {
      final File backingFile = resolveBackingFile();
      return new FileInputStream(backingFile);
    } catch (IOException e) {
      // Wraps the IOException, including the outside-location refusal, in ContentItemException,
      // which the method does not declare.
      throw new ContentItemException("Error reading content (" + this.extractLocation + this.bundlepath + ")", e);
    }
  }

  /**
   * Get the Content Stream Length.
   *
   */
  public BigInteger getContentStreamLength() {
    LOGGER.debug("getContentStreamLength({}{})", this.extractLocation, this.bundlepath);
    try {
      final File backingFile = resolveBackingFile();
      // File.length gives 0 for a missing file, so this does not throw in that case.
      return BigInteger.valueOf(backingFile.length());
    } catch (IOException e) {
      throw new ContentItemException("Error reading content (" + this.extractLocation + this.bundlepath + ")", e);
    }
  }

  private File resolveBackingFile() throws IOException {
    // A null extract location becomes the text null.
    final String base = String.valueOf(this.extractLocation);
    final File baseDir = new File(base).getCanonicalFile();
    final File backingFile = new File(base + this.bundlepath);
    // Canonical paths resolve .. and symlinks, so docs/../../f is refused; Path.startsWith
    // compares whole name elements, so /tmp/xy does not count as inside /tmp/x.
    if (!backingFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
      throw new FileNotFoundException("Content is outside the extract location (" + base + this.bundlepath + ")");
    }
    return backingFile;
  }

  /**
   * @return the properties
   */
  public List<ContentItemProperty> getProperties() {
    return this.itemproperties;
  }

  /**
   * @param extractLocation
   *            the extractLocation to set
   */
  public void setExtractLocation(final String extractLocation) {
    this.extractLocation = extractLocation;
  }

  private void setBundlePath(final String bundlepath) {
    this.bundlepath = bundlepath.replace(File.separatorChar, '/');
  }

  /**
   * @return Returns the contentRelationships
   */
  public ContentRelationships getContentRelationships() {
    return this.contentRelationships;
  }

  /**
   * @param pContentRelationships
   *            The contentRelationships to set.
   */
  public void setContentRelationships(final ContentRelationships pContentRelationships) {
    this.contentRelationships = pContentRelationships;
  }
}
