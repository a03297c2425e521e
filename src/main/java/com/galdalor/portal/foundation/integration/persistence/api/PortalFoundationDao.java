package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.PortalFoundation;

/**
 * Retrieves the factory defaults for all content items
 *
 */
public interface PortalFoundationDao {


    /**
     * Takes no context or portal name, so every caller gets the same factory defaults; no
     * permission annotation is declared here.
     */
    PortalFoundation get();
}
