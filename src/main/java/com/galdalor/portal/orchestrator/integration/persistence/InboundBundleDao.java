package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;

import java.io.IOException;
import java.io.InputStream;

/**
 * DAO for InboundBundle domain objects.
 */
public interface InboundBundleDao {
    /**
     * Gets the next work package for the host and ConfigurationDTO provided 
     * @param pHostName Hostname of the DCS we are checking.
     * @param pConfiguration Configuration of the DCS, containing the inbound directory to which the verifier will pick up work packages.
     * @return The work package which was found and extracted.
     * @see BackbaseArchive
     */
    WorkPackage extractNextWorkPackage(String pHostName, ConfigurationDTO pConfiguration);

    /**
     * Extracts the given work package bundle file into the extract location of the configuration.
     * @param pZipFilePath The path of the bundle file.
     * @param pConfiguration The locations to extract to and to move the bundle file to afterwards.
     * @return The extracted work package.
     */
    WorkPackage extractWorkPackage(String pZipFilePath, ConfigurationDTO pConfiguration);
    
    /**
     * Saves an inbound bundle.
     * 
     * @param pInputStream The input stream which contains the archive.  This input stream is consumed by this method
     * and needs to be 'reset' afterwards should it need to be used again.
     * @param pFilename The file name of the bundle
     * @return The UUID of the saved bundle.
     * @throws OrchestratorIllegalArgumentException In case the format of the bundle could not be verified for e.g. an incorrect metadata entry and / or missing
     * entries
     * @throws IOException In case IO operations fail (filesystem io issues.. zip io problems etc).
     */
    String saveInbound(InputStream pInputStream, String pFilename) throws OrchestratorIllegalArgumentException, IOException;

    /**
     * Picks the next archive waiting in the inbound directory that the given configuration names
     * for this host, as the work package variant does, but returns the archive itself instead of
     * an extracted work package.
     */
    BackbaseArchive extractNextBackbaseArchive(String pHostName, ConfigurationDTO pConfiguration);

    /**
     * Looks up one archive by its UUID inside the inbound directory of the given configuration,
     * instead of taking whatever comes next.
     */
    BackbaseArchive extractBackbaseArchive(String pUUID, ConfigurationDTO pConfiguration);

    /**
     * Checks a metadata entry read from an archive; an entry that fails here is the kind of bad
     * metadata that makes saving an inbound bundle throw.
     */
    boolean verifyMetadataEntry(String pMetadata);
}
