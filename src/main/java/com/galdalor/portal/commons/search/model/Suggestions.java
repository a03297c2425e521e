/*
 * Holds SolrEntity search suggestions as a list that JAXB marshals under a suggestions root
 * element, built like any ArrayList.
 */
package com.galdalor.portal.commons.search.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List of search suggestions.
 */
@XmlRootElement(name = "suggestions")
@XmlSeeAlso(SolrEntity.class)
public class Suggestions extends ArrayList<SolrEntity> {

  private static final long serialVersionUID = 6073785401022440916L;

  public Suggestions() {
    super();
  }

  public Suggestions(Collection<? extends SolrEntity> collection) {
    super(collection);
  }

  public Suggestions(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Returning the list itself makes JAXB write each entry as a suggestion element.
   */
  @XmlElement(name = "suggestion")
  public List<SolrEntity> getObjects() {
    return this;
  }

}
