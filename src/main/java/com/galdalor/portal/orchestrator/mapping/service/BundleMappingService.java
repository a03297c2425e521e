package com.galdalor.portal.orchestrator.mapping.service;

import com.galdalor.portal.foundation.domain.publishing.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for services which map bundles. The service will load the provided bundles,
 * map them and return the mapped bundle as xml stream or via updating the passed in bundle object.
 */
public interface BundleMappingService {

    /**
     * Map a given bundle to a target context. The mapping will be done by updating the UUIDs
     * and references according to the identities in the identities mapping table.
     *
     * @param pBundle        the bundle to update
     * @param pTargetContext the target context for the mapped bundle
     */
    void mapBundle(Bundle pBundle, String pTargetContext);

    /**
     * Maps a bundle provided as stream. The mapping will be done by updating the UUIDs
     * and references according to the identities in the identities mapping table.
     *
     * @param pBundleInputStream the xml stream of the bundle
     * @param pTargetContext     the target context for the mapped bundle
     * @return the new bundle xml stream that is mapped
     */
    InputStream mapBundleStream(InputStream pBundleInputStream, String pTargetContext) throws IOException;


}
