/*
 * Wraps the standard catalog update. A PUT on bb-admin-api/catalog first runs the catalog through
 * CustomServerCatalogBusinessProcess, then passes the returned catalog, not the one received, to
 * the injected ServerCatalogController.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.domain.model.Catalog;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class CustomServerCatalogController {
    private final CustomServerCatalogBusinessProcess customServerCatalogBusinessProcess;
    private final ServerCatalogController serverCatalogController;
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(CustomServerCatalogController.class);

    @Autowired
    public CustomServerCatalogController(CustomServerCatalogBusinessProcess customServerCatalogBusinessProcess, ServerCatalogController serverCatalogController) {
        this.customServerCatalogBusinessProcess = customServerCatalogBusinessProcess;
        this.serverCatalogController = serverCatalogController;
    }

    /**
     * This implementation 'proxies' the call to the standard ServerCatalogController
     *
     * @param catalog the catalog to be get updated
     */
    @RequestMapping(value = "bb-admin-api/catalog", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateCatalog(@RequestBody Catalog catalog) throws Exception {
        // Order matters: the delegate sees only what the custom process returns, so any change
        // made there reaches the standard update. An exception from either step propagates, since
        // the method declares Exception. The response is 204 with no body.
        Catalog updatedCatalog = customServerCatalogBusinessProcess.updateCatalog(catalog);
        LOGGER.debug("updated catalog data, delegating to serverCatalogController");
        serverCatalogController.updateCatalog(updatedCatalog);
    }

}
