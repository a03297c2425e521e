package com.galdalor.portal.orchestrator.business.service.common;

import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service-layer component responsible for bundle manipulation operations.
 */
public interface BundleBusinessService {
	
	/**
	 * Accesses a bundle from the file system
	 * 
	 * @param zipFileLocation	The location containing the bundle zip artifact
	 * @param bundleType		The type of Bundle
	 * @return {@link InputStream} The file {@link InputStream}
	 * @throws FileNotFoundException
	 */	
	InputStream getBundleStream(String zipFileLocation, BundleType bundleType) throws FileNotFoundException ;
	
	/**
	 * Get the bundle file from the given location
	 * 
	 * @param baseLocation		Directory containing the file to retrieve
	 * @param bundleType		The type of bundle
	 * @return {@link File} The bundle file
	 */
	File getBundleFile(String baseLocation, BundleType bundleType);
	
	/**
	 * Saves a bundle {@link InputStream} to the default location
	 * 
	 * @param pInputStreamToSave	The {@link InputStream} containing the input stream
	 * @param pTargetBundleName	The bundle name
	 * @throws IOException
	 */	
	void saveBundle(InputStream pInputStreamToSave, String pTargetBundleName) throws IOException;
	
	/**
	 * Saves a resource to the file system
	 * 
	 * @param pResourceBytes		The byte array containing the resource
	 * @param pTargetFolder			The folder to save the resource to
	 * @param pTargetResourceName	The resource name
	 * @throws IOException
	 */	
	public void saveResource(byte[] pResourceBytes, String pTargetFolder, String pTargetResourceName) throws IOException;
	
	/**
	 * Saves a the resource bundle to the file system
	 * 
	 * @param pInputStreamToSave	The {@link InputStream} containing the resource bundle
	 * @param pTargetResourceBundleName	The resource bundle name
	 * @throws IOException
	 */	
	void saveResourceBundle(InputStream pInputStreamToSave, String pTargetResourceBundleName) throws IOException;
	
	/**
	 * Save an inbound bundle to the default file system location
	 * 
	 * @param pBundleStream	The {@link InputStream} containing the inbound bundle
	 * @param pBundleName	The bundle name
	 * @return {@link String} New file name
	 * @throws IOException
	 */	
	String saveInboundBundle(InputStream pBundleStream, String pBundleName) throws IOException;
	
	/**
	 * Create a {@link WorkPackage} from a source archive
	 * @param zipFilePath The file source to be used
	 * @param configurationDTO
	 * @return {@link WorkPackage} Object representing the partial package
	 */	
	WorkPackage extractWorkPackageBundle(String zipFilePath, ConfigurationDTO configurationDTO);
	
	/**
	 * Create a {@link BackbaseArchive} object from a zipped archive
	 * @param zipLocation
	 * @param configurationDTO
	 * @return {@link BackbaseArchive} Object representing the archive which contains has been zipped
	 */	
	BackbaseArchive extractNextBackbaseArchiveBundle(String zipLocation, ConfigurationDTO configurationDTO);
	
	/**
	 * Create a {@link BackbaseArchive} object from an archive, applying filters according to the {@link ConfigurationDTO} configuration
	 * @param zipLocation
	 * @param configurationDTO
	 * @return {@link BackbaseArchive}  Object representing the archive which contains has been zipped
	 */	
	BackbaseArchive extractBackbaseArchiveBundle(String zipLocation, ConfigurationDTO configurationDTO);
	
	/**
	 * Creates a portal work package bundle for distribution to target orchestrators
	 * @param baseLocation	The zip input file base location
	 * @param targetLocation	The output file location
	 * @param workPackage		The work package object
	 * @param portalName	The portal name
	 * @return {@link WorkPackageBundle} object
	 * @throws IOException
	 */	
	WorkPackageBundle createBundle(String baseLocation, String targetLocation, WorkPackage workPackage, String portalName) throws IOException;
	
	/**
	 * Creates a portal work package bundle for distribution to target orchestrators
	 * @param baseLocation	The zip input file base location
	 * @param targetLocation	The output file location
	 * @param archive		The {@link BackbaseArchive} object
	 * @return {@link BackbaseArchiveBundle} object
	 * @throws IOException
	 */	
	BackbaseArchiveBundle createBundle(String baseLocation, String targetLocation, BackbaseArchive archive) throws IOException;
	
	/**
	 * Verify if an bundle contains metadata.xml
	 * @param pBundleName the bundle name
	 * @return boolean true if the metadata xml is present in the bundle
	 */	
	boolean verifyBundleContainsMetadata(String pBundleName);

	/**
	 * Verify if the specified type of bundle file exists.
	 * @param baseLocation - the target location of the bundle file
	 * @param bundleType - The type of bundle to check
	 * @return Boolean indicating whether or not the file is present.
	 */
	boolean isBundleFilePresent(String baseLocation, BundleType bundleType);
}
