/*
 * JAXB-bound result of a link delete check, with root element delete-check and two flags
 * marshalled as has-children and has-references; the controller sets both after walking the link
 * tree and looking up references.
 */
package com.galdalor.portal.foundation.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @xsd.element name = "delete-check"
 */
@XmlRootElement(name = "delete-check")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DeleteCheck implements Serializable {
	
	private static final long serialVersionUID = 616821964269844680L;
	
	/**
	 * Both flags start false, so a flag that is never set reads as no children or no references.
	 */
	private boolean children = false;
	private boolean references = false;
	
	/**
	 * 
	 * @xsd.element name = "has-children"
	 */
	@XmlElement(name = "has-children")
	public boolean isChildren() {
		return children;
	}
	
	public void setChildren(boolean children) {
		this.children = children;
	}
	
	/**
	 * 
	 * @xsd.element name = "has-references"
	 */
	@XmlElement(name = "has-references")
	public boolean isReferences() {
		return references;
	}
	
	public void setReferences(boolean references) {
		this.references = references;
	}
	
}
