/*
 * Adds portal-level endpoints: replicating an item tree, updating a portal's advanced rights and
 * duplicating a whole portal. Lookups, rights updates and duplication go through
 * CustomPortalBusinessProcess. The tree copy itself is done by the static
 * DelegatingTreeReplicatorProcess.instance. When a rights update fails, the ACL service cache is
 * cleared before the error is rethrown.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomPortalBusinessProcess;
import com.galdalor.portal.foundation.business.process.impl.DelegatingTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.security.Rights;
import com.galdalor.portal.manager.versioning.ControllerExceptionLogger;
import com.galdalor.portal.manager.versioning.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

@Controller
public class CustomPortalController extends AbstractBaseController<Portal> {

	private static final StrictLogger LOG = LoggerFactory.PM
			.logger(CustomPortalController.class);

    private final CustomPortalBusinessProcess customPortalBusinessProcess;

    /**
     * This collaborator is field-injected, unlike the constructor-injected process. It is used
     * only to clear the cache after a failed rights update.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

	@Autowired
	public CustomPortalController(
			@Qualifier("customPortalBusinessProcess") CustomPortalBusinessProcess pCustomPortalBusinessProcess,
			@Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
			ApplicationConfiguration pApplicationContConfiguration) {
		super(pMarshaller, pApplicationContConfiguration);
		this.customPortalBusinessProcess = pCustomPortalBusinessProcess;
	}

	/**
	 * includeSelf and deletefirst default to false and targetName is optional. All three are
	 * passed to the replicator as given, and the response is 200 with the copy rendered.
	 */
	@RequestMapping(value = "/portals/{portalName}/items/{itemName}/replicate", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public View copyItemTree(ModelMap pModel, @PathVariable String portalName,
			@PathVariable String itemName,
			@RequestParam(value = "targetName", required = false) String targetName,
			@RequestParam(value = "includeSelf", required = false, defaultValue = "false") Boolean includeSelf,
			@RequestParam(value = "deletefirst", required = false, defaultValue = "false") Boolean deleteFirst)
			throws FoundationException {
        try {
            final Item item = customPortalBusinessProcess.getItem(portalName,
                    itemName);

            // When no targetName is sent, a null target goes to duplicateItem; what null means
            // there is decided by the replicator.
            BaseContainer target = null;
            if (targetName != null) {
                target = customPortalBusinessProcess.getContainer(portalName,
                        targetName);
            }

            // perform duplication
            final Item duplicated = DelegatingTreeReplicatorProcess.instance
                    .duplicateItem(item, target, includeSelf, deleteFirst);
            // get item
            final Item duplicatedTransformed = customPortalBusinessProcess
                    .getItem(duplicated.getContextItemName(),
                            duplicated.getName());

            // create view
            pModel.put(duplicatedTransformed.getTitle().toLowerCase(),
                    duplicatedTransformed);
            // The copy is read back through the process by its context and name, then stored in
            // the model under its lower-cased title. For example, the title "Home" gives the key
            // "home".
            return createMarshallingView();
        } catch (final RuntimeException e) {
            // Logs the item, target and portal names. targetName may be null here when it was not
            // sent.
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_COPY_ITEM_TREE,
                    itemName, targetName, portalName, e.getMessage());
            throw e;
        }
	}

	/**
	 * Replaces the portal's advanced rights with the body and answers 204 on success.
	 */
	@RequestMapping(value = "/portals/{portalName}/advancedrights", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateRightsForPortal(
			@PathVariable(value = "portalName") String portalName,
			@RequestBody Rights rights) throws FoundationException {
        try {
            customPortalBusinessProcess.updateRightsForPortal(portalName, rights);
        } catch (FoundationException e) {
            // The cache is cleared on a checked failure too, but a FoundationException is rethrown
            // without the error log that runtime failures get.
            foundationAclService.clearCache();
            throw e;
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_UPDATE_RIGHTS_FOR_PORTAL,
                    portalName, e.getMessage());
            foundationAclService.clearCache();
            throw e;
        }
	}

	/**
	 * targetName is required, so a request without it is rejected before the process is called. No
	 * failure logging is done here.
	 */
	@RequestMapping(value = "/portals/{portalName}/duplicate", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void duplicatePortal(
			@PathVariable(value = "portalName") String portalName,
			@RequestParam(value = "targetName", required = true) String targetName)
			throws FoundationException {
		customPortalBusinessProcess.duplicatePortal(portalName, targetName);
	}
}
