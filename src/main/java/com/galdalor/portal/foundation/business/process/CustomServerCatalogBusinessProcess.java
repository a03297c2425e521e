package com.galdalor.portal.foundation.business.process;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

/**
 * Server catalog operations of the portal manager.
 */
public interface CustomServerCatalogBusinessProcess {

    /**
     * Moves the uploaded icons of the catalog items into their resources.
     *
     * @param catalog the catalog as sent by the client
     * @return a new catalog with the updated items
     * @throws ResourceWriteException when an icon cannot be stored
     * @throws DataException when a stored item cannot be read
     */
    Catalog updateCatalog(Catalog catalog) throws ResourceWriteException, DataException;
}
