package com.galdalor.portal.contentservices.importexport.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Wrapper class for a list of content items
 * ContentItem elements
 */

@XmlRootElement(name = "contentItems")
@XmlSeeAlso({ContentItem.class})
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentItems extends ArrayList<ContentItem> {

  public ContentItems(final int initialCapacity) {
    super(initialCapacity);
  }

  public ContentItems() {
    super();
  }

  public ContentItems(final Collection<? extends ContentItem> c) {
    super(c);
  }

  // Exposes the list itself under "contentItem" elements, one per item, because JAXB does not bind
  // a bare list as a root.
  @XmlElement(name = "contentItem")
  public List<ContentItem> getObjects() {
    return this;
  }
}
