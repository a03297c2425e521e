package com.galdalor.portal.orchestrator.business.service.common;

import java.io.IOException;
import java.util.List;

/**
 * Service layer component for bundle manipulation operations for the Content and Templating package.
 */
public interface ContentBundleBusinessService  {

	/**
	 * Save a bundle to the local filesystem
	 * 
	 * @param bundle The byte[] representing the bundle itself
	 * @param baseLocation The location for storing the bundle
	 * @param bundleName The name for bundle
	 * @return The location of the file system where the bundle name has been stored. 
	 * @throws IOException In the event of an error in saving the input stream.
	 */
	public String saveBundle(byte[] bundle, String baseLocation, String bundleName) throws IOException; 
	
	/**
	 * Save a bundle to the local filesystem and filter the resulting bundle messages.
	 * 
	 * @param bundle The byte[] representing the bundle itself
	 * @param baseLocation The location for storing the bundle
	 * @param bundleName The name for bundle
	 * @return The list of repositories in conflict with the target instance
	 * @throws IOException In the event of an error in saving the input stream.
	 */
	public List<String> saveBundleAndFilterMessages(byte[] bundle, String baseLocation, String bundleName) throws IOException; 

}
