package com.galdalor.portal.orchestrator.integration.persistence;

import java.io.IOException;
import java.util.List;

/**
 * DAO for publishing content bundles.
 */
public interface ContentBundleDao {
    /**
     * Saves a bundle into the given host name and portal name. This bundle is of the type 'content bundle' created off a bbar file.
     * @param pBundle The byte array of the file.
     * @param pHostname The host name to save the bundle for
     * @param pPortalName The portal name to save the bundle for
     * @return The UUID of the bundle created based off the given bytes
     * @throws IOException In case IO problems occur during the save of the bundle (e.g. corrupted bbar file, problems
     * on the filesystem etc etc)
     */
    String saveBundle(byte[] pBundle, String pHostname, String pPortalName) throws IOException;

    /**
     * Saves a content bundle as {@link #saveBundle} does, without the validation messages that content services put
     * into it.
     * @return the validation messages of the bundle, empty if it holds none
     * @throws IOException In case the bundle can't be read or saved
     */
    List<String> saveBundleWithMessageFiltration(byte[] pBundle, String pBaseLocation, String pBundleName)
            throws IOException;
}
