package com.galdalor.portal.foundation.integration.resource.trade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Only explicitly annotated members are bound by JAXB.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractPath {
	
	/**
	 * The path is written as the element's text content, not as a child element or attribute.
	 */
	@XmlValue
	private String path;
	
	/**
	 * The no-argument constructor, which JAXB needs, starts the path as an empty string rather
	 * than null.
	 */
	public AbstractPath() {
		this.path = "";
	}
	
	/**
	 * Constructor used to create this path from a known canonical relative path.
	 * 
	 * @param pPath path to be used by this bundle path
	 */
	public AbstractPath(String pPath) {
		this.path = pPath;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String pPath) {
		this.path = pPath;
	}
	
	public abstract boolean isFolder();

}
