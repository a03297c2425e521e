package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.BundleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File storage for portal server bundles, kept apart by bundle type.
 */
public interface PortalServerBundleDao {


	/**
	 * Save the specified stream as a bundle at the specified path with the bundle type specified by bundleType
	 * @param is
	 * @param path
	 * @param bundleType
	 * @return the storage path for the saved bundle
	 * @throws OrchestratorIllegalArgumentException
	 * @throws IOException possible error storing the file.
	 */
	public String saveBundle(InputStream is, String path, BundleType bundleType) throws OrchestratorIllegalArgumentException, IOException;
	
	/**
	 * Saves the specified content to a file.
	 * @param content
	 * @param fileName
	 * @param portalSerialNo
	 * @throws IOException
	 */
	public void saveResource(byte[] content, String fileName, String portalSerialNo) throws IOException;
	
	/**
	 * Retrieve the input stream for the specified bundle name and type.
	 * @param bundleName bundle file name without directory names. 
	 * @param bundleType 
	 * @return the input stream for the file
	 * @throws FileNotFoundException
	 */
	public InputStream getBundle(String bundleName, BundleType bundleType) throws FileNotFoundException;

	/**
	 * Returns a File for the bundle name and type.
	 */
	public File getBundleFile(String bundleName, BundleType bundleType);
	
	/**
	 * Checks for the file by name and type, as a check before getBundle, which throws
	 * FileNotFoundException.
	 */
	public boolean isBundleFilePresent(String bundleName, BundleType bundleType);
}
