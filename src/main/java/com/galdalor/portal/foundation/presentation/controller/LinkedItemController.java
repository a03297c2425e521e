package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller related to linked Item.
 */
@Controller
public class LinkedItemController extends AbstractBaseController {
   
    /**
     * Does the work for every endpoint; this controller only maps requests to it.
     */
    private final LinkedItemBusinessProcess linkedItemBusinessProcess;
    
    /**
     * Constructor for LinkedItemController.
     * @param pLinkedItemBusinessProcess instance of LinkedItemBusinessProcess
     * @param pMarshaller OXML marshaller
     * @param pApplicationConfiguration instance of ApplicationConfiguration
     */
    @Autowired
    public LinkedItemController(
            @Qualifier("linkedItemBusinessProcess") final LinkedItemBusinessProcess pLinkedItemBusinessProcess,
            @Qualifier("jaxb2Marshaller") final Marshaller pMarshaller,
            final ApplicationConfiguration pApplicationConfiguration) {
        super(pMarshaller, pApplicationConfiguration);
        linkedItemBusinessProcess = pLinkedItemBusinessProcess;
    }

   
    //*******************************  MODIFY a Linked Item instance (POST/PUT/DELETE) *************************//
    /**
     * Default POST request to add a child to the Item.
     * @param pModel Model object
     * @param pLinkedItemUuid uuid of the linked Item
     * @param pCreateStateLink flag to determine if persistance layer needs to create state link or not.
     * @param pChildItem Container instance of Item request
     * @return Added Child Item.
     * @throws FoundationException raised in case of exception.
     */
    @RequestMapping(value = "/portals/{portalName}/linkeditems/{linkedItemUuid}/children",
            method = RequestMethod.POST)
    @ResponseBody
    public Item addChildItem(final ModelMap pModel, @PathVariable("linkedItemUuid") final String pLinkedItemUuid,
            @RequestParam(value = "createStateLink", defaultValue = "true", required = false)
            final boolean pCreateStateLink, @RequestBody final Container pChildItem)
            throws FoundationException {
        // The portal name in the path is not passed here; only the linked item uuid, the flag and
        // the body are. The flag defaults to true when absent.
        Item childInfo =
                linkedItemBusinessProcess.addChild(pLinkedItemUuid, pCreateStateLink, pChildItem);
        return childInfo;
    }


    /**
     * Default PUT request to update an existing child Item on the linked Item.
     * @param pModel Model object
     * @param pPortalName name of the portal
     * @param pChildItemUuid uuid of the Item
     * @param pChildItem Container instance of Item request
     * @return updated child info
     * @throws FoundationException raised in case of exception.
     */
    @RequestMapping(value = "/portals/{portalName}/linkeditems/{linkedItemUuid}/children/{childItemUuid}",
            method = RequestMethod.PUT)
    @ResponseBody
    public Item updateChildItem(final ModelMap pModel, @PathVariable("portalName") final String pPortalName,
            @PathVariable("childItemUuid") final String pChildItemUuid, @RequestBody final Container pChildItem)
            throws FoundationException {
        // Unlike add and delete, update uses the portal name and child uuid but ignores the linked
        // item uuid from the path.
        Item childInfo =
                linkedItemBusinessProcess.updateChild(pPortalName, pChildItemUuid, pChildItem);
        return childInfo;
    }


    /**
     * Default DELETE request to delete existing child Item specified.
     * @param pModel Model object
     * @param pLinkedItemUuid uuid of the Item
     * @param pChildItemUuid uuid of the Item
     * @return deleted Item.
     * @throws FoundationException raised in case of exception.
     */
    @RequestMapping(value = "/portals/{portalName}/linkeditems/{linkedItemUuid}/children/{childItemUuid}",
            method = RequestMethod.DELETE)
    @ResponseBody
    public Item removeChildItem(final ModelMap pModel, @PathVariable("linkedItemUuid") final String pLinkedItemUuid,
            @PathVariable("childItemUuid") final String pChildItemUuid) throws FoundationException {
        // The portal name in the path is not used; the deleted item is returned as the response
        // body.
        return linkedItemBusinessProcess.deleteChild(pLinkedItemUuid, pChildItemUuid);
    }
}
