/*
 * Rebuilds a catalog item by item: each item of the given catalog is passed, in catalog order, to
 * the injected ItemIconUpdater, and whatever it returns is added to a fresh Catalog, which is
 * returned. ItemIconUpdaterImpl returns the very item it was given after possibly rewriting its
 * thumbnail URL, so the new catalog can hold the same item objects as the input.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("CustomServerCatalogBusinessProcess")
public class CustomServerCatalogBusinessProcessImpl implements CustomServerCatalogBusinessProcess {

    private final ItemIconUpdater itemIconUpdater;
    private static final StrictLogger LOGGER = LoggerFactory.PM
            .logger(CustomServerCatalogBusinessProcessImpl.class);

    @Autowired
    public CustomServerCatalogBusinessProcessImpl(ItemIconUpdater itemIconUpdater) {
        this.itemIconUpdater = itemIconUpdater;
    }

    @Override
    public Catalog updateCatalog(Catalog catalog) throws ResourceWriteException,
            DataException {
        LOGGER.debug("updateCatalog()");
        Catalog updatedCatalog = new Catalog();
        // An exception from any item stops the loop and propagates, so no partial catalog is
        // returned; an empty input catalog yields an empty new one.
        for (Item inputItem : catalog.getItems()) {
            Item updatedItem = itemIconUpdater.update(inputItem);
            updatedCatalog.add(updatedItem);
        }
        return updatedCatalog;
    }
}
