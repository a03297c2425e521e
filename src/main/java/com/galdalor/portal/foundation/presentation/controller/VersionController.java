package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.process.VersionBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.ContentItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.versioning.Versions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.xml.MarshallingView;

/**
 * VersionController is used to view and restore versions.
 *
 * The {@link VersionBusinessProcess} handles the business logic for versions.
 *
 */
@Controller("portalVersionController")
public class VersionController extends AbstractBaseController {
    
    /**
     * Transient so this field is skipped if the controller is ever serialized; all version logic
     * is delegated to it.
     */
    private final transient VersionBusinessProcess versionBusinessProcess;
    /**
     * Used for the version history; the general marshaller passed to the base class is not used by
     * this class's own endpoints.
     */
    private final Marshaller versioningMarshaller;
    
    /**
     * Constructor for injection.
     * 
     * @param pMarshaller
     * @param pVersioningMarshaller
     *            uses special versioning marshaller for this package
     * @param pApplicationConfiguration
     * @param pVersionBusinessProcess
     */
    @Autowired
    public VersionController(@Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            @Qualifier("versioningMarshaller") Marshaller pVersioningMarshaller,
            ApplicationConfiguration pApplicationConfiguration, 
            VersionBusinessProcess pVersionBusinessProcess) {
        
        super( pMarshaller, pApplicationConfiguration );
        versionBusinessProcess = pVersionBusinessProcess;
        this.versioningMarshaller = pVersioningMarshaller;
    }
    
    /**
     * Returns the version history of a link.
     * 
     * @param pModelMap
     *            - Model Map in the servlet context.
     * @param pLinkUuid
     *            - UUID of the link requested for version history
     * @return - view resolver context.
     * @throws ItemNotFoundException
     * @throws VersioningException
     */
    @RequestMapping(value = "/versions/{linkUuid}", method = RequestMethod.GET)
    public View getVersionHistories(ModelMap pModelMap, @PathVariable("linkUuid") String pLinkUuid)
            throws ItemNotFoundException, VersioningException {
        
        // No try/catch here, so any exception from the business process, checked or runtime,
        // reaches the framework unlogged by this controller.
        Versions versions = versionBusinessProcess.getVersions(pLinkUuid);
        pModelMap.addAttribute("versions", versions);
        // Versions is a versioning type and is written by the versioning marshaller.
        return createVersioningMarshallingView();
    }
    
    /**
     * Revert to Previous Version.
     * 
     * @param linkUuid
     *            - UUID of the link to restore
     * @param versionId
     *            - The id of the version to restore.
     * @throws ContentItemNotFoundException
     *             if the versions can not be restored.
     */
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/versions/{linkUuid}/restore/{versionId}", method = RequestMethod.POST)
    public void restorePrevious(@PathVariable("linkUuid") String linkUuid,
        @PathVariable("versionId") String versionId) throws ContentItemNotFoundException, VersioningException {
        
        // Answers 204 with no body on success; a failure propagates as an exception instead.
        versionBusinessProcess.restoreVersion(linkUuid, versionId);
    }
    
    /**
     * Restore previous content version.
     * 
     * @param repoId
     *            - id of the content repository
     * @param objectId
     *            - content url object id
     * @throws ContentItemNotFoundException
     *             if the content versions can not be restored.
     */
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/contentversions/restore", method = RequestMethod.POST)
    public void restorePreviousContent(
            @RequestParam(value = "repoId", required = false, defaultValue = "contentRepository") String repoId,
            @RequestParam("objectId") String objectId) throws ContentItemNotFoundException {
        
        // Only ContentItemNotFoundException is declared here, so the business process must not
        // throw VersioningException from this call.
        versionBusinessProcess.restorePreviousContent(repoId, objectId);
    }

    /**
     * Creates a marshalling view backed by the versioning marshaller, which only handles
     * the versioning types.
     * @return
     */
    protected View createVersioningMarshallingView() {
        // Same content type as PreviewController's copy of this method; the two are kept in step
        // by hand.
        String contentType = "application/xml;charset=UTF-8";
        
        MarshallingView view = new MarshallingView(versioningMarshaller);
        view.setContentType(contentType);
        return view;
    }
}
