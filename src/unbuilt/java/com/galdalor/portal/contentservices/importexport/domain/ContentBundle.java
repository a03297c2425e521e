/*
 * Holds the content items unpacked from a bundle and the bundle format, both fixed at
 * construction.
 */
package com.galdalor.portal.contentservices.importexport.domain;

import java.util.Collection;
import java.util.List;

public class ContentBundle {
  private final List<ContentItem> contentItems;
  private final String format;

  public ContentBundle(final List<ContentItem> items, final String format) {
    this.contentItems = items;
    this.format = format;
  }

  public Collection<ContentItem> getContents() {
    // Returns the list passed to the constructor, not a copy.
    return this.contentItems;
  }

  public String getFormat() {
    return this.format;
  }
}
