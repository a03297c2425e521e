package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainer;

/**
 * Config objectholder for EhCache configs
 */
public interface EhCacheConfig extends ParamConfigContainer {

	/**
	 * Get location
	 * 
	 * @return  returns location
	 */	
	String getLocation();

	/**
	 * Set location
	 * 
	 * @param   location    location
	 */	
	void setLocation(String location);

}
