/*
 * Accepts an admin PUT that replaces a content type within a portal and answers 204 with no body.
 * The request body is given the name and portal from the path, passed through the icon updater,
 * and then stored through the item service injected under the "contentTypeBusinessService"
 * qualifier. No exception is caught here, so every failure propagates to Spring and is not logged
 * by this class.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class CustomContentTypeController {

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(CustomContentTypeController.class);
    private final ItemBusinessService<ContentType> itemBusinessService;
    private final ItemIconUpdater itemIconUpdater;

    @Autowired
    // CHECKSTYLE.OFF
    public CustomContentTypeController(@Qualifier("contentTypeBusinessService") ItemBusinessService<ContentType> pItemBusinessService, ItemIconUpdater itemIconUpdater) {
        // CHECKSTYLE.ON
        itemBusinessService = pItemBusinessService;
        this.itemIconUpdater = itemIconUpdater;
    }

    @RequestMapping(value = "/bb-admin-api/portals/{portalName}/contenttypes/{contentType}", method = RequestMethod.PUT) // update
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateContentType(@PathVariable("portalName") String portalName, @PathVariable("contentType") String contentTypeName, @RequestBody ContentType contentType) throws FoundationException, ResourceWriteException, DataException {
        LOGGER.debug("updateContentType({},{})", portalName, contentTypeName);
        // The name and portal from the path are set before anything else, so the URL, not the
        // body, decides which content type is changed.
        contentType.setName(contentTypeName);
        contentType.setContextItemName(portalName);
        // The updater receives the same instance that updateItem stores, so its changes to the
        // item are saved with it.
        itemIconUpdater.update(contentType);
        itemBusinessService.updateItem(portalName, contentTypeName, contentType);
    }

}
