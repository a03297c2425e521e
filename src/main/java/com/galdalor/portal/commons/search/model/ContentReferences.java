/*
 * Holds a list of SolrEntity results that JAXB marshals under a contentReferences root element;
 * since it is an ArrayList itself, callers fill it with the usual list methods, and the
 * constructors match ArrayList's.
 */
package com.galdalor.portal.commons.search.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List of all content references, can be fixed also aliases and page names.
 */
@XmlRootElement(name = "contentReferences")
@XmlSeeAlso(SolrEntity.class)
public class ContentReferences extends ArrayList<SolrEntity> {

  private static final long serialVersionUID = 6073754534102240906L;

  public ContentReferences() {
    super();
  }

  public ContentReferences(Collection<? extends SolrEntity> collection) {
    super(collection);
  }

  public ContentReferences(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Returns the list itself, so JAXB writes every entry as a contentReference element.
   */
  @XmlElement(name = "contentReference")
  public List<SolrEntity> getObjects() {
    return this;
  }

}
