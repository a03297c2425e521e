package com.galdalor.portal.contentservices.importexport.domain;

import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItem;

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
@XmlSeeAlso({ZipContentItem.class})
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
  // a bare list as a root. JAXB binds no interface, so the items are bound as ZipContentItem.
  @XmlElement(name = "contentItem", type = ZipContentItem.class)
  public List<ContentItem> getObjects() {
    return this;
  }
}
