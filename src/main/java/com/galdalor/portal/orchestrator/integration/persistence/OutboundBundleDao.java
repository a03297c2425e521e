package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;

import java.io.IOException;

/**
 * Packs directory contents from a bundle into archive or work package bundles.
 */
public interface OutboundBundleDao {


	/**
	 * Descent into the specified directory and bundle and filter all relevant backbase archives. 
	 * This method will add results to the specified {@link BackbaseArchiveBundle}
	 * 
	 * @param directory relative to the root of the bundle directory
	 * @param bundleFile the bundle on file system.
	 * @param archiveBundle results will be added to this bundle object.
	 * @throws IOException
	 */
	public void bundleDirectory(String directory, String bundleFile, BackbaseArchiveBundle archiveBundle) throws IOException;

	/**
	 * Work package variant; includeMetadata decides whether metadata files go into the bundle as
	 * well.
	 */
	public void bundleDirectory(String directory, String bundleFile, WorkPackageBundle workPackageBundle, boolean includeMetadata) throws IOException;

}
