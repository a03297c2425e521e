/*
 * Node list that JAXB can handle as a root element, where each entry maps to a node element
 * through getObjects.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Simple wrapper around a list of nodes to make it Unmarshallable 
 */
@XmlRootElement
@XmlSeeAlso(Node.class)
public class Nodes extends GenericList<Node> {

  public Nodes() {
  }

  public Nodes(Collection<? extends Node> pCollection) {

    super((Collection) pCollection);
  }

  public Nodes(int initialCapacity) {

    super(initialCapacity);
  }

  /**
   * Returns this list itself rather than a copy, so changes made through it change the wrapper.
   */
  @XmlElement(name = "node")
  public List<Node> getObjects() {
    return this;
  }
}
