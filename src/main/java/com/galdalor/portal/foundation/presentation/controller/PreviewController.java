/*
 * Serves GET requests that return a page, a link or the restore warnings as they stood at a given
 * version, and passes the link UUID and version UUID to the injected preview business process for
 * each one. The page handler puts the built page in the model under "item" and returns a view name
 * taken from that page's template. The link handler returns the inherited marshalling view, while
 * the warnings handler returns a view backed by the separate versioning marshaller. Each handler
 * logs any runtime exception with the UUIDs, the portal name and the message, then rethrows it.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ContentVersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersionNotFoundException;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.process.PreviewBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.versioning.RestoreWarnings;
import com.galdalor.portal.manager.versioning.ControllerExceptionLogger;
import com.galdalor.portal.manager.versioning.LoggerFactory;
import com.galdalor.portal.manager.versioning.logging.ErrorLogEvents;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.xml.MarshallingView;

/**
 * PreviewController is used to get versioned content
 * 
 *
 */
@Controller
public class PreviewController extends AbstractBaseController<Page> {
    
    /**
     * Shared by all three handlers, which pass it to ControllerExceptionLogger together with their
     * event code.
     */
    private static final StrictLogger LOG = LoggerFactory.PM.logger(PreviewController.class);
    
    private final transient PreviewBusinessProcess previewBusinessProcess;
    /**
     * Kept apart from the general marshaller passed to the base class, and read only by
     * createVersioningMarshallingView.
     */
    private final Marshaller versioningMarshaller;
    
    @Autowired
    public PreviewController(@Qualifier("previewService") PreviewBusinessProcess pPreviewService,
            @Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            @Qualifier("versioningMarshaller") Marshaller pVersioningMarshaller,
            ApplicationConfiguration pApplicationContConfiguration) {
        
        // The general marshaller and the configuration go to the base class; this class keeps only
        // the preview process and the versioning marshaller.
        super(pMarshaller, pApplicationContConfiguration);
        previewBusinessProcess = pPreviewService;
        this.versioningMarshaller = pVersioningMarshaller;
    }

    /**
     * Gets a page at a particular version
     * 
     * @param pModelMap
     * @param request
     * @param response
     * @param pPortalName
     * @param linkUuid
     * @param pVersionUuid
     * @return
     * @throws VersioningException
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{linkUuid}/version/{versionUuid}/preview",
        method = RequestMethod.GET)
    public String getPage(ModelMap pModelMap, HttpServletRequest request, HttpServletResponse response, 
        @PathVariable("portalName") String pPortalName, @PathVariable("linkUuid") String linkUuid,
        @PathVariable("versionUuid") String pVersionUuid) throws VersioningException, ItemNotFoundException {
        try {
            // Only the two UUIDs reach the business process; the portal name is used just as a
            // logging argument.
            Page versionedPage = previewBusinessProcess.buildPageAtVersion(linkUuid, pVersionUuid);
    
            pModelMap.addAttribute("item", versionedPage);
            // Sets the DONT_CACHE request attribute to true for this versioned render, for any
            // request-scoped code that checks it.
            request.setAttribute("DONT_CACHE", Boolean.TRUE);
            // The view name comes from the versioned page's own template, so the page renders with
            // the template it had at that version. If the template is null, the resulting
            // NullPointerException is logged and rethrown by the RuntimeException branch.
            return versionedPage.getTemplate().getDeviceSpecificViewName();
        }  catch (VersionNotFoundException vnfe) {
            // A missing version, and below a missing content version, are both rethrown as
            // ItemNotFoundException with the original message and cause kept.
            throw new ItemNotFoundException(vnfe.getMessage(), vnfe);
        } catch (ContentVersionNotFoundException cvnfe) { 
            throw new ItemNotFoundException(cvnfe.getMessage(), cvnfe);
        } catch (RuntimeException e) {
            // The argument order matches the placeholders of event 006: page UUID, version,
            // portal, then cause.
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_PREVIEW_GET_PAGE_VERSION,
                    new Object[]{linkUuid, pVersionUuid, pPortalName, e.getMessage()});
            // Rethrows the same exception, so the caller sees exactly what the business process
            // threw, after it has been logged.
            throw e;
        }
    }
    
    
    /**
     * Gets a link at a particular version.
     * 
     * @param pModelMap
     * @param request
     * @param response
     * @param pPortalName       the name of the portal.
     * @param pLinkUuid         the UUID of the link to be rendered.
     * @param pVersionUuid      the UUID of the version to use.
     * @return
     * @throws VersioningException
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkUuid}/version/{versionUuid}",
            method = RequestMethod.GET)
    public View getLink(ModelMap pModelMap, HttpServletRequest request, HttpServletResponse response,
            @PathVariable("portalName") String pPortalName, @PathVariable("linkUuid") String pLinkUuid,
            @PathVariable("versionUuid") String pVersionUuid) throws VersioningException, ItemNotFoundException {
        try {

            // Unlike getPage, this method maps no checked version exceptions, so they leave
            // through the throws clause unchanged.
            Link versionedLink = previewBusinessProcess.buildLinkAtVersion(pLinkUuid, pVersionUuid);

            pModelMap.addAttribute("link", versionedLink);
            // Uses the view inherited from the base class, not the versioning marshaller, to
            // render the "link" model attribute.
            return createMarshallingView();

        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_PREVIEW_GET_LINK_VERSION,
                    new Object[]{pLinkUuid, pVersionUuid, pPortalName, e.getMessage()});
            throw e;
        }
    }
    
    
    /**
     * Gets the warnings that apply when restoring a page to a particular version.
     * 
     * @param pModelMap
     * @param request
     * @param response
     * @param pPortalName
     * @param pLinkUuid
     * @param pVersionUuid
     * @return
     * @throws VersioningException
     * @throws ItemNotFoundException
     */
    @RequestMapping( value = "/portals/{portalName}/pages/{linkUuid}/version/{versionUuid}/restorable",
                     method = RequestMethod.GET )
    public View getRestoreWarnings( ModelMap pModelMap, HttpServletRequest request, 
            HttpServletResponse response, 
            @PathVariable("portalName")    String pPortalName, 
            @PathVariable("linkUuid")      String pLinkUuid,
            @PathVariable("versionUuid")   String pVersionUuid ) 
            throws VersioningException, ItemNotFoundException {
        try {
            final RestoreWarnings restoreWarnings = 
               previewBusinessProcess.getRestoreWarnings( pLinkUuid, pVersionUuid );
            pModelMap.addAttribute( "restorewarnings", restoreWarnings );
            // RestoreWarnings is written with the versioning marshaller view.
            return createVersioningMarshallingView();
            
        } catch( final RuntimeException ex ) {
            // Reuses the page-version event 006, so these failures are logged as "getting page
            // uuid" with the same argument order.
            ControllerExceptionLogger.handle( ex, LOG, 
                           ErrorLogEvents.CTRL_DB_EX_PREVIEW_GET_PAGE_VERSION,
                           new Object[]{pLinkUuid, pVersionUuid, pPortalName, ex.getMessage()});
            throw ex;
        }
    }
    
    
    
    /**
     * Creates a marshalling view backed by the versioning marshaller, which only handles
     * the versioning types.
     * @return
     */
    protected View createVersioningMarshallingView() {
        // Fixed XML content type with a UTF-8 charset for every versioning response.
        String contentType = "application/xml;charset=UTF-8";
        
        // A new view is built on each call around the single shared versioning marshaller.
        MarshallingView view = new MarshallingView(versioningMarshaller);
        view.setContentType(contentType);
        return view;
    }
    

}
