package com.galdalor.portal.foundation.business.service;

/**
 * Content Repository business service
 *
 */
public interface ContentRepositoryBusinessService {

	/**
	 * Update the properties when the portal name has changed. Update all instances of the old portal name to
	 * the new portal name.
	 *
	 * @param oldPortalName the old portal name
	 * @param newPortalName the new portal name
	 */
	void updatePropertiesOnPortalNameChange(String oldPortalName, String newPortalName);

}
