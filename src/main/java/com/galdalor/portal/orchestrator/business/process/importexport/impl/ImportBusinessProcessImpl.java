/*
 * Imports portal data into a portal server and its content repositories, either from the next
 * archive found in the configured import folder or from an uploaded zip file. Both paths first
 * resolve the working folders from configuration. An archive with metadata then goes through
 * importBackbaseArchive, which rejects old-format bundles, imports shared content, creates and
 * fills each portal content repository listed in the portal-server bundle, and finally sends the
 * model and resource bundles to the portal server. Before each of these steps the import history
 * service is checked for a pending cancellation, which ends the run early. A zip without metadata
 * is sent straight to the portal server as a resource bundle, and missing portals and contents
 * come back in the response.
 */
package com.galdalor.portal.orchestrator.business.process.importexport.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.importexport.ImportBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportHistoryService;
import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.DetailedOrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.ImportCancelledException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportExceptionType;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("importBusinessProcess")
public class ImportBusinessProcessImpl implements ImportBusinessProcess {

	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ImportBusinessProcessImpl.class);

	/**
	 * Passed as portalsToAddTo when the folder-driven import runs, since that path has no
	 * caller-supplied portal list.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private final transient ImportExportConfigurationService configurationService;
	private final transient ContentBusinessService contentBusinessService;
	private final transient PortalBusinessService portalBusinessService;
	private final transient BundleBusinessService bundleBusinessService;
	private final transient ImportHistoryService importHistoryService;
	private final transient Jaxb2Marshaller marshaller;

	@Autowired
	public ImportBusinessProcessImpl(
			ImportExportConfigurationService pConfigurationService,
			ContentBusinessService pContentBusinessService,
			PortalBusinessService pPortalBusinessService,
			BundleBusinessService pBundleBusinessService,
			ImportHistoryService importHistoryService,
			@Qualifier("portalServerMarshaller") Jaxb2Marshaller pMarshaller) {

		configurationService = pConfigurationService;
		contentBusinessService = pContentBusinessService;
		portalBusinessService = pPortalBusinessService;
		bundleBusinessService = pBundleBusinessService;
		this.importHistoryService = importHistoryService;
		marshaller = pMarshaller;
	}

	/**
	 * Reads the configuration service on every call instead of caching it. The failed, suspicious
	 * and completed folders are each derived from their own configured location together with the
	 * base import location, while the import and extraction folders come from the base location
	 * alone.
	 */
	private ConfigurationDTO determineFileLocations() {
		ConfigurationDTO configurationDTO = new ConfigurationDTO();

		String baseLocation = configurationService.getImportLocation();

		String failedLocation = configurationService.getFailedLocation();
		String suspiciousLocation = configurationService.getSuspiciousLocation();
		String completedLocation = configurationService.getCompletedLocation();

		String importFolder = ImportExportLocationUtils.importFolder(baseLocation);
		String extractFolder = ImportExportLocationUtils.extractionFolder(baseLocation);
		String failedFolder = ImportExportLocationUtils.failedFolder(failedLocation, baseLocation);
		String suspiciousFolder = ImportExportLocationUtils.suspiciousFolder(suspiciousLocation, baseLocation);
		String completedFolder = ImportExportLocationUtils.completedFolder(completedLocation, baseLocation);

		configurationDTO.setImportLocation(importFolder);
		configurationDTO.setExtractLocation(extractFolder);
		configurationDTO.setFailedLocation(failedFolder);
		configurationDTO.setSuspiciousLocation(suspiciousFolder);
		configurationDTO.setCompletedLocation(completedFolder);

		LOGGER.debug("Import requested, searching for Backbase archive at {}", importFolder);
		LOGGER.debug("Extraction folder {}", extractFolder);
		LOGGER.debug("Failed folder {}", failedFolder);
		LOGGER.debug("Suspicious folder {}", suspiciousFolder);
		LOGGER.debug("Completed folder {}", completedFolder);

		return configurationDTO;
	}

	@Override
	public void importPortal() throws OrchestratorImportException {
		ConfigurationDTO configurationDTO = determineFileLocations();

		// A null result means no archive was waiting in the import folder.
		BackbaseArchive backbaseArchive = bundleBusinessService.extractNextBackbaseArchiveBundle(
				configurationDTO.getImportLocation(), configurationDTO);

		if (backbaseArchive == null) {
			// The extraction folder is logged here, not the import folder that was searched.
			LOGGER.info("importPortal requested, but no import data found at {}",
					configurationDTO.getExtractLocation());
		} else {
			importBackbaseArchive(backbaseArchive, EMPTY_STRING_ARRAY);
		}
	}

	/**
	 * Chooses the import route by whether the uploaded zip carries metadata: an archive with
	 * metadata is extracted and fully imported, and any other zip goes to the portal server as a
	 * plain resource bundle.
	 */
	@Override
	public BackbaseArchiveImportResponse importUploaded(String zipFileName, String[] portalsToAddTo) throws OrchestratorImportException {

		BackbaseArchiveImportResponse backbaseArchiveImportResponse;

		if (bundleBusinessService.verifyBundleContainsMetadata(zipFileName)) {
			ConfigurationDTO configurationDTO = determineFileLocations();

			LOGGER.debug("Import requested, extracting {}", zipFileName);

			BackbaseArchive backbaseArchive = bundleBusinessService.extractBackbaseArchiveBundle(zipFileName,
					configurationDTO);

			backbaseArchiveImportResponse = importBackbaseArchive(backbaseArchive, portalsToAddTo);
		} else {
			LOGGER.debug("Uploaded file {} doesn't contain metadata. Importing as resource bundle", zipFileName);
			Host host = configurationService.getPortalServerHost();

			try {
				// No portal-server model bundle is passed, only the zip as the resource file. The
				// returned string lists the portals that could not be added to.
				String missingPortals = portalBusinessService.importBundleAndResources(host, null, new File(zipFileName), portalsToAddTo);
				backbaseArchiveImportResponse = new BackbaseArchiveImportResponse();
				backbaseArchiveImportResponse.setMissingPortals(missingPortals);
			} catch (PortalServerCommunicationException e) {
				LOGGER.error(LogEvents.ERROR.IMPORTING_UPLOADED_BUNDLE_FAILED,
						host, zipFileName, e.getMessage());
				// A reason from the server is kept by raising the detailed exception. Without a
				// reason, the failure is wrapped in the generic portal-server import error.
				if (e.getReason() != null) {
					throw new DetailedOrchestratorImportException(e.getMessage(), e.getReason());
				}
				throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_IMPORTING_TO_PORTAL_SERVER
						.getMessage(), e);
			}
		}

		return backbaseArchiveImportResponse;
	}

	@Override
	public void dispatchCancelImport() throws OrchestratorImportException {
		// The portal server is cancelled before the content service, so if the portal call throws,
		// content cancellation is not reached.
		Host host = configurationService.getPortalServerHost();
		portalBusinessService.cancelImport(host);
		contentBusinessService.cancelImport();
	}

	/**
	 * Works inside the per-package extraction folder and always tries to delete it afterwards. A
	 * cancellation caught here returns the response with only the fields set before the cancelled
	 * step.
	 */
	private BackbaseArchiveImportResponse importBackbaseArchive(BackbaseArchive backbaseArchive, String[] portalsToAddTo)
			throws OrchestratorImportException {

		BackbaseArchiveImportResponse backbaseArchiveImportResponse = new BackbaseArchiveImportResponse();

		String baseLocation = configurationService.getImportLocation();
		String packageId = backbaseArchive.getPackageId();
		LOGGER.debug("Extracting archive ID {}", packageId);
		// Folder derived from the base import location and the archive's package id, and it is the
		// folder removed in the finally block.
		String extractedPackageLocation = ImportExportLocationUtils.extractionFolderForPackage(baseLocation,
				packageId);
		try {
			File portalServerBundleOld = bundleBusinessService.getBundleFile(extractedPackageLocation,
					BundleType.OLD_PORTAL_SERVER_FOR_VALIDATION_ONLY);

			// An old-format bundle aborts the whole import before any content is written.
			if (portalServerBundleOld.exists()) {
				LOGGER.warn(LogEvents.WARN.COULD_NOT_IMPORT_BUNDLE_IN_OLD_FORMAT);
				throw new OrchestratorImportException(LogEvents.WARN.COULD_NOT_IMPORT_BUNDLE_IN_OLD_FORMAT.getMessage());
			}

			// importing shared content
			String contentNotUploaded = importSharedContent(backbaseArchive, extractedPackageLocation);
			// If any portal repository below fails, this value is replaced, not extended, by the
			// list of those repository results.
			backbaseArchiveImportResponse.setMissingContents(contentNotUploaded);

			File portalServerBundle = bundleBusinessService.getBundleFile(extractedPackageLocation,
					BundleType.PORTAL_SERVER);

			// The bundle is optional; without it no portal repositories are created, but the model
			// and resource import still runs.
			if (portalServerBundle != null && portalServerBundle.exists()) {
				// importing content in Portal repositories if any was exported
				ExportBundle exportBundle = (ExportBundle) marshaller.unmarshal(new StreamSource(portalServerBundle));

				StringBuilder missingContents = new StringBuilder();
				// Repositories are imported one by one in bundle order. A cancellation request
				// stops the loop at the next repository, and a repository that raises a
				// DataException is added to the list instead of aborting the import.
				for (ContentRepository repository : exportBundle.getPortalContentRepositories()) {
					String result = createPortalRepositoryAndImportContent(extractedPackageLocation,
							repository.getRepositoryId());
					// Null or empty results mean the repository imported fully, so only non-empty
					// results are appended, directly one after another.
					if (StringUtils.hasLength(result)) {
						missingContents.append(result);
					}
				}

				// log the Portal repositories that were not uploaded
				if (missingContents.length() > 0) {
					LOGGER.warn(LogEvents.WARN.PORTAL_REPOS_NOT_UPLOADED, missingContents);
					backbaseArchiveImportResponse.setMissingContents(missingContents.toString());
				}
			}

			// import the Portal Server model and resources
			String missingPortals = importPortalServerModelAndResources(extractedPackageLocation, portalsToAddTo);
			backbaseArchiveImportResponse.setMissingPortals(missingPortals);
		} catch (ImportCancelledException ex) {
            // Lets the history service complete the cancellation. The exception is not rethrown,
            // so callers receive a normal, partly filled response.
            importHistoryService.finishImportCancellation();
		} finally {
			// deleteQuietly never throws and returns false when the folder could not be removed,
			// which is only logged.
			if (!FileUtils.deleteQuietly(new File(extractedPackageLocation))) {
				LOGGER.debug("Directory " + extractedPackageLocation + " could not be deleted");
			}
		}

		return backbaseArchiveImportResponse;
	}

	/**
	 * Each bundle is handed to the portal server only if its file exists, otherwise null is passed
	 * in its place. The result is the missing-portals string from the server.
	 */
	private String importPortalServerModelAndResources(String pExtractedPackageLocation, String[] portalsToAddTo) {
		File portalServerBundle = this.bundleBusinessService.getBundleFile(pExtractedPackageLocation,
				BundleType.PORTAL_SERVER);
		// Checked after locating the bundle and before any call to the portal server, so a
		// cancellation sends nothing to it.
		if (this.importHistoryService.isImportCancelling()) {
			throw new ImportCancelledException();
		}
		// The resource bundle is looked up by the name BundleType.RESOURCE gives in the package
		// folder.
		File resourceBundle = new File(pExtractedPackageLocation, BundleType.RESOURCE.toString());
		Host host = this.configurationService.getPortalServerHost();
		try {
			return this.portalBusinessService.importBundleAndResources(host,
					portalServerBundle.exists() ? portalServerBundle : null,
					resourceBundle.exists() ? resourceBundle : null, portalsToAddTo);
		} catch (PortalServerCommunicationException e) {
			// Without a server reason only the message is logged, and the generic portal-server
			// error wraps the cause. With a reason, the detailed exception carries it to the
			// caller.
			if (e.getReason() == null) {
				LOGGER.error(LogEvents.ERROR.IMPORT_PORTAL_SERVER_MODEL_AND_RESOURCES_COMMUNICATION_FAILURE,
						e.getMessage());
				throw new OrchestratorImportException(
						OrchestratorImportExceptionType.ERROR_IMPORTING_TO_PORTAL_SERVER.getMessage(), e);
			}
			LOGGER.error(LogEvents.ERROR.IMPORT_PORTAL_SERVER_MODEL_AND_RESOURCES_COMMUNICATION_FAILURE, e.getReason());
			throw new DetailedOrchestratorImportException(e.getMessage(), e.getReason());
		}
	}

	/**
	 * Runs only when the archive says it includes content, and otherwise returns an empty string.
	 * A successful import is followed by clearing the portal server's templating content cache.
	 */
	private String importSharedContent(BackbaseArchive pBackbaseArchive, String pExtractedPackageLocation) {
		LOGGER.debug("importSharedContent(BackbaseArchive,{})", pExtractedPackageLocation);
		if (this.importHistoryService.isImportCancelling()) {
			throw new ImportCancelledException();
		}
		String response = "";
		if (pBackbaseArchive.isIncludesContent()) {
			try {
				response = this.contentBusinessService.importSharedContent(pExtractedPackageLocation);
				Host portalServerHost = this.configurationService.getPortalServerHost();
				this.portalBusinessService.clearTemplatingContentCache(portalServerHost);
			} catch (Exception e) {
				LOGGER.warn(LogEvents.WARN.EXCEPTION_DURING_IMPORT, e.getMessage());
				throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_IMPORTING_CONTENT
						.getMessage(), e);
			}
		}
		return response;
	}

	/**
	 * Returns text describing content not imported, or an empty string when everything went in.
	 */
	private String createPortalRepositoryAndImportContent(String extractedPackageLocation, String repositoryName) {
		if (importHistoryService.isImportCancelling()) {
			throw new ImportCancelledException();
		}
		String missingContent = "";
		try {
			missingContent = contentBusinessService.importRepository(extractedPackageLocation,
					repositoryName);
			// remove all entries from the content cache in Portal this way
			Host portalServerHost = configurationService.getPortalServerHost();
			// Runs only after a successful repository import, because an exception from
			// importRepository skips it.
			portalBusinessService.clearTemplatingContentCache(portalServerHost);
		} catch (DataException e) {
			// the repository could not be imported; report it as missing
			missingContent = repositoryName;
		} catch (Exception e) {
			LOGGER.warn(LogEvents.WARN.EXCEPTION_DURING_IMPORT, e.getMessage());
			throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_IMPORTING_CONTENT
					.getMessage(), e);
		}
		return missingContent;
	}
}
