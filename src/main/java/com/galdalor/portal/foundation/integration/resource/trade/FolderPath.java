package com.galdalor.portal.foundation.integration.resource.trade;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialised as a "folder" element, telling it apart from files on unmarshalling.
 */
@XmlRootElement(name = "folder")
public class FolderPath extends AbstractPath {

	/**
	 * JAXB needs this no-argument constructor.
	 */
	public FolderPath() {
	}

	/**
	 * Constructor used to create this path from a known canonical relative path.
	 * 
	 * @param path path to be used by this bundle path
	 */
	public FolderPath(String path) {
		super(path);		
	}

	@Override
	public boolean isFolder() {
		return true;
	}
	
}
