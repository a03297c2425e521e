/*
 * Handles bundle file operations for the orchestrator by passing each call straight to one of
 * three persistence DAOs, chosen by the kind of bundle. Portal server and resource bundles, bundle
 * files and presence checks go to the portal server bundle DAO. Inbound saving, extraction and
 * metadata checks go to the inbound DAO. Outbound bundle building goes to a hashing DAO for work
 * packages or a non-hashing DAO for archives. The only state held is these injected DAOs.
 */
package com.galdalor.portal.orchestrator.business.service.common.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;
import com.galdalor.portal.orchestrator.integration.persistence.InboundBundleDao;
import com.galdalor.portal.orchestrator.integration.persistence.OutboundBundleDao;
import com.galdalor.portal.orchestrator.integration.persistence.PortalServerBundleDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation class for the BundleBusinessService Service.
 */
@Service("bundleBusinessService")
public class BundleBusinessServiceImpl implements BundleBusinessService {

	/**
	 * Logger object.
	 */
	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(BundleBusinessServiceImpl.class);
	
	/**
	 * Dao for portal server bundle operations.
	 */
	private final PortalServerBundleDao portalServerBundleDao;

	/**
	 * Dao for inbound bundle operations.
	 */
	private final InboundBundleDao inboundBundleDao;
	
	/**
	 * Dao for hashed folder tree bundle operations.
	 */
	private final OutboundBundleDao hashingBundleDao;
	/**
	 * Dao for normal folder tree bundle operations.
	 */
	private final OutboundBundleDao nonHashingBundleDao;
	
	/**
	 * Constructor for the Service Impl.
	 */
	@Autowired
	public BundleBusinessServiceImpl(@Qualifier("portalServerBundleDao") PortalServerBundleDao pPortalServerBundleDao,
										@Qualifier("bundleFileDao") InboundBundleDao pInboundBundleDao,
										@Qualifier("workPackageBundleHashingDao") OutboundBundleDao pHashingBundleDao,
										@Qualifier("bundleFileDao") OutboundBundleDao pHonHashingBundleDao) {
		// The qualifier bundleFileDao is given for both the inbound DAO and the non-hashing
		// outbound DAO, so both fields resolve to the one bean of that name, seen through two
		// interfaces.
		portalServerBundleDao = pPortalServerBundleDao;
		inboundBundleDao = pInboundBundleDao;
		hashingBundleDao = pHashingBundleDao;
		nonHashingBundleDao = pHonHashingBundleDao;
	}

	@Override
	public File getBundleFile(String baseLocation, BundleType bundleType) {
		return portalServerBundleDao.getBundleFile(baseLocation, bundleType);
	}

	@Override
	public void saveBundle(InputStream pInputStreamToSave, String pTargetBundleName) throws IOException {
		// Portal server bundles and resource bundles share this DAO method and differ only in the
		// BundleType passed: PORTAL_SERVER here, RESOURCE in saveResourceBundle.
		portalServerBundleDao.saveBundle(pInputStreamToSave, pTargetBundleName, BundleType.PORTAL_SERVER);
	}

	@Override
	public void saveResource(byte[] pResourceBytes, String pTargetFolder, String pTargetResourceName) throws IOException {
		portalServerBundleDao.saveResource(pResourceBytes, pTargetFolder, pTargetResourceName);
	}

	@Override
	public void saveResourceBundle(InputStream pInputStreamToSave, String pTargetResourceBundleName) throws IOException {
		portalServerBundleDao.saveBundle(pInputStreamToSave, pTargetResourceBundleName, BundleType.RESOURCE);
	}
	
	@Override
	public WorkPackageBundle createBundle(String baseLocation, String targetLocation,	WorkPackage workPackage, String portalName) throws IOException {
		LOGGER.debug("Creating workpackage bundle from {}", baseLocation);
		// The bundle object is built from the work package and portal name before bundling and
		// handed to the DAO; this same instance is returned, and an IOException from the DAO
		// escapes before any return.
		WorkPackageBundle workpackageBundle = new WorkPackageBundle(workPackage, portalName);
		// Unlike the archive overload, this goes through the hashing DAO and passes a trailing
		// true argument.
		hashingBundleDao.bundleDirectory(baseLocation, targetLocation, workpackageBundle, true);
		return workpackageBundle;		
	}
	
	@Override
	public BackbaseArchiveBundle createBundle(String baseLocation, String targetLocation, BackbaseArchive archive) throws IOException {
		// Archives go through the non-hashing DAO with no extra argument, so the two createBundle
		// overloads differ by parameter list and by the DAO that builds the bundle.
		BackbaseArchiveBundle barb = new BackbaseArchiveBundle(archive);
		nonHashingBundleDao.bundleDirectory(baseLocation, targetLocation, barb);
		return barb;
	}

	@Override
	public String saveInboundBundle(InputStream pBundleStream, String pBundleName) throws IOException {
		// Returns the file name given back by the inbound DAO, which the interface describes as
		// the new file name, so callers should locate the saved bundle by it rather than by
		// pBundleName.
		return inboundBundleDao.saveInbound(pBundleStream, pBundleName);
	}

	@Override
	public WorkPackage extractWorkPackageBundle(String zipFilePath, ConfigurationDTO configurationDTO) {
		return inboundBundleDao.extractWorkPackage(zipFilePath, configurationDTO);
	}	

	@Override
	public BackbaseArchive extractNextBackbaseArchiveBundle(String zipLocation, ConfigurationDTO configurationDTO) {
		// Work package, next-archive and whole-archive extraction all read through the inbound
		// DAO, with the caller's ConfigurationDTO passed on directly.
		return inboundBundleDao.extractNextBackbaseArchive(zipLocation, configurationDTO);
	}	

	@Override
	public BackbaseArchive extractBackbaseArchiveBundle(String zipFilePath, ConfigurationDTO configurationDTO) {
		return inboundBundleDao.extractBackbaseArchive(zipFilePath, configurationDTO);
	}

	@Override
	public boolean verifyBundleContainsMetadata(String pZipFileName) {
		return inboundBundleDao.verifyMetadataEntry(pZipFileName);
	}

	@Override
	public InputStream getBundleStream(String zipFileLocation, BundleType bundleType) throws FileNotFoundException {
		// A missing bundle surfaces as the DAO's FileNotFoundException; nothing is caught here.
		return portalServerBundleDao.getBundle(zipFileLocation, bundleType);
	}

	@Override
	public boolean isBundleFilePresent(String baseLocation, BundleType bundleType) {
		return portalServerBundleDao.isBundleFilePresent(baseLocation, bundleType);
	}
}
