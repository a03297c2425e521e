package com.galdalor.portal.foundation.integration.resource.trade;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialised as a "file" element, telling it apart from folders on unmarshalling.
 */
@XmlRootElement(name = "file")
public class FilePath extends AbstractPath {

	/**
	 * JAXB needs this no-argument constructor.
	 */
	public FilePath() {
	}

	/**
	 * Constructor used to create this path from a known canonical relative path.
	 * 
	 * @param path path to be used by this bundle path
	 */
	public FilePath(String path) {
		super(path);		
	}

	@Override
	public boolean isFolder() {
		return false;
	}	

}
