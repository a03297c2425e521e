/*
 * Implements portal-level operations: item and container lookups, rights updates, and duplicating
 * a whole portal under a new name. Duplication checks that the target name is free, exports the
 * original, drops the server-level parts of the bundle, and deep-copies the bundle through a JAXB
 * marshal/unmarshal round trip. It then rewrites the title and link URLs for the new name, imports
 * the copy, corrects the landing page and copies the content repository. All collaborators are
 * injected once in the constructor and kept in final fields, so the class holds no other state
 * between calls.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.business.process.ContentRepositoryBusinessProcess;
import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.CustomPortalBusinessProcess;
import com.galdalor.portal.foundation.business.process.ExportBusinessProcess;
import com.galdalor.portal.foundation.business.process.ImportBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalBusinessProcess;
import com.galdalor.portal.foundation.business.service.ContentBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Custom portal operations for the PM (Presentation Manager).
 * </p>
 */
@Service("customPortalBusinessProcess")
public class CustomPortalBusinessProcessImpl implements CustomPortalBusinessProcess {
    
    /** The logger. */
    private static final StrictLogger LOG = LoggerFactory.PM
            .logger(CustomPortalBusinessProcessImpl.class);
    
    /**
     * portalBusinessService.
     */
    private final PortalBusinessService portalBusinessService;

    /**
     * portalBusinessProcess.
     */
    private final PortalBusinessProcess portalBusinessProcess;

    /**
     * containerBusinessService.
     */
    private final ItemBusinessService<Container> containerBusinessService;
    
    /** The link business service. */
    private final LinkBusinessService linkBusinessService;

    /** The link business process. */
    private final CustomLinkBusinessProcess customLinkBusinessProcess;

    /** The item business service. */
    private final ItemBusinessService<Item> itemBusinessService;
    
    /**
     * Reference to export business process for {@link Portal} instances.
     */
    private final ExportBusinessProcess exportBusinessProcess;
    
    /**
     * Reference to import business process for {@link Portal} instances.
     */
    private final ImportBusinessProcess importBusinessProcess;
    
    /**
     * Jaxb2 marshaller.
     */
    private final Jaxb2Marshaller marshaller;    
    
    /** The content business service. */
    private final ContentBusinessService contentBusinessService;
    
    /**
     * content repository business process.
     */
    private final ContentRepositoryBusinessProcess contentRepositoryBusinessProcess;

    /**
     * Constructor.
     * 
     * @param pPortalBusinessProcess
     *            the portal business process
     * @param pPortalBusinessService
     *            the portal business service
     * @param pContainerBusinessService
     *            the container business service
     * @param pLinkBusinessService
     *            the link business service
     * @param pCustomLinkBusinessProcess
     *            the custom link business process
     * @param pItemBusinessService
     *            the item business service
     * @param pExportBusinessProcess
     *            Reference to {@link ExportBusinessProcess} instance
     * @param pImportBusinessProcess
     *            Reference to {@link ImportBusinessProcess} instance
     * @param pMarshaller
     *            The JAXB marshaller used to clone export bundles
     * @param pContentBusinessService
     *            the content business service
     * @param contentRepositoryBusinessProcess
     *            the content repository business process
     */
    @Autowired
    public CustomPortalBusinessProcessImpl(
            @Qualifier("portalBusinessProcess") final PortalBusinessProcess pPortalBusinessProcess,
            @Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService,
            @Qualifier("containerBusinessService") final ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService,
            @Qualifier("customLinkBusinessProcess") final CustomLinkBusinessProcess pCustomLinkBusinessProcess,
            @Qualifier("itemBusinessService") final ItemBusinessService<Item> pItemBusinessService,
            final ExportBusinessProcess pExportBusinessProcess,
            final ImportBusinessProcess pImportBusinessProcess,
            @Qualifier("jaxb2Marshaller")
            final Jaxb2Marshaller pMarshaller,
            final ContentBusinessService pContentBusinessService,
            final ContentRepositoryBusinessProcess contentRepositoryBusinessProcess
            ) {
        // Dependencies are only stored here; no call is made to them during construction, so the
        // order of these assignments has no effect.
        super();
        portalBusinessProcess = pPortalBusinessProcess;
        portalBusinessService = pPortalBusinessService;
        containerBusinessService = pContainerBusinessService;
        linkBusinessService = pLinkBusinessService;
        customLinkBusinessProcess = pCustomLinkBusinessProcess;
        itemBusinessService = pItemBusinessService;
        importBusinessProcess = pImportBusinessProcess;
        exportBusinessProcess = pExportBusinessProcess;
        marshaller = pMarshaller;
        contentBusinessService = pContentBusinessService;
        this.contentRepositoryBusinessProcess = contentRepositoryBusinessProcess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item getItem(final String portalName,
            final String itemName) throws ItemNotFoundException {

        return itemBusinessService.getItem(portalName, itemName, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseContainer getContainer(
            final String portalName, final String itemName)
            throws ItemNotFoundException {
        
        // The result is cast to BaseContainer, so an item that is not a BaseContainer fails with a
        // ClassCastException instead of an ItemNotFoundException.
        return (BaseContainer) containerBusinessService.getItem(portalName,
                itemName, true);
    }

    /**
     * {@inheritDoc}.
     *
     * @param portalName
     *            the actual portal
     * @param rights
     *            new rights
     * @throws FoundationException
     *             Thrown
     */
    @Override
    public void updateRightsForPortal(final String portalName,
            final List<Right<? extends Sid>> rights)
            throws FoundationException {
        
        // Portal rights are applied first and stay applied even if the master page step below is
        // skipped.
        portalBusinessProcess.updateRightsForPortal(portalName, rights);

        // If we don't have permission to read the root link, then don't
        // attempt to revoke permissions from the master pages.
        try {
            // Reads the master page root link only as a permission probe; the returned link is
            // discarded.
            linkBusinessService.getLink(portalName, "masterpage_root",
                Boolean.FALSE, Integer.valueOf(1));
        } catch (AccessDeniedException ae) {
            LOG.info("You do not have access to the master page root link,"
                    + " so permissions on master pages cannot be "
                    + " recalculated.");
            // An early return ends the call quietly: the caller gets no exception, and only the
            // portal's own rights have changed.
            return;
        }

        // Reached only when the probe succeeded, so master page links get the same rights list as
        // the portal.
        customLinkBusinessProcess.updateRightsForMasterPageLinks(portalName, rights);
    }
    
    /**
     * Runs in one transaction that rolls back on any Exception, so a failure during import,
     * landing page update or repository copy undoes the earlier steps made inside it.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {
            Exception.class })
    public void duplicatePortal(final String original, String target)
            throws FoundationException {
        
        // Trimming first makes the existence check, the bundle override, the title and every URL
        // rewrite use the same name. For example, " shop2 " becomes "shop2". A null target throws
        // a NullPointerException here.
        target = target.trim();
        //check for portal existance
        try {
            // A successful lookup means the name is taken, so the method throws
            // ItemAlreadyExistsException. The expected path for a free name is the
            // ItemNotFoundException caught below, after which execution continues.
            portalBusinessService.getPortal(target, false);
            //if we reach here, the portal's existing!!
            throw new ItemAlreadyExistsException("Portal " + target
                    + " already exists");
        } catch (ItemNotFoundException e) {
            LOG.debug("Portal {} not found continuing execution", target);
            //continue execution
        }
        //export original portal.
        ExportBundle exportBundle = exportBusinessProcess.exportPortal(original, false);
        //empty unnecessary items.
        exportBundle.getServerContainers().clear();
        // Server containers, server pages, server widgets and templates are cleared before
        // cloning, so the import carries only the portal's own items.
        exportBundle.getServerPages().clear();
        exportBundle.getServerWidgets().clear();
        exportBundle.getTemplates().clear();
        //marshall the portal
        StringWriter writer = new StringWriter();
        // Marshalling to a string and unmarshalling it yields an independent deep copy, so the
        // edits below act on fresh objects rather than on the exported bundle.
        marshaller.marshal(exportBundle, new StreamResult(writer));
        //unmarshall the portal, thus cloning
        ExportBundle importBundle = (ExportBundle) marshaller.unmarshal(new StreamSource(
                new StringReader(writer.toString())));
        //set the target context item
        importBundle.setOverrideContextItemName(target);
        //set the title to the new portal
        Portal importPortal = importBundle.getPortals().get(0);
        // The first portal in the copied bundle gets its title replaced by the target name. The
        // same object is read again later for its landing page.
        importPortal.setProperty(new PropertyDefinition("title",
                (BasePropertyValue) new StringPropertyValue(target)));
        //set the Url for all links
        for (Link link : importBundle.getLinks()) {
            // Only non-external links that have a Url property are rewritten. The target name is
            // prepended to the old value, so "/home" with target "shop2" becomes "shop2/home".
            if (link.getProperty("Url") != null
                    && !link.isExternalLink()) {
                String oldUrl = (String)link.getProperty("Url").getValue();
                // Blank or empty URLs are left unchanged instead of becoming just the target name.
                if (StringUtils.isNotBlank(oldUrl)) {
                    link.setProperty(new PropertyDefinition("Url",
                            (BasePropertyValue) new StringPropertyValue(
                                    target + oldUrl)));
                }
            }
            // generatedUrl is handled for every link, external or not. Each occurrence of the
            // original name is replaced, so "/shop/home" with original "shop" and target "shop2"
            // becomes "/shop2/home".
            if (link.getProperty("generatedUrl") != null) {
                String oldUrl = (String)link.getProperty("generatedUrl").getValue();
                if (StringUtils.isNotBlank(oldUrl)) {
                    link.setProperty(new PropertyDefinition("generatedUrl",
                            (BasePropertyValue) new StringPropertyValue(
                                    StringUtils.replace(oldUrl, original, target))));
                }
            }
        }
        //import the portal
        try {
            importBusinessProcess.importBundle(importBundle);
        } catch (ImportException e1) {
            // The checked ImportException is wrapped in a runtime exception, which still triggers
            // the transaction rollback.
            throw new FoundationRuntimeException(e1);
        }
        //re-set landingpage.
        Portal targetPortal = portalBusinessService.getPortal(target, false);
        // The landing page is taken from the cloned bundle's portal, which still holds the
        // original value. It is rewritten the same way as generatedUrl and applied to the freshly
        // imported portal, then saved.
        targetPortal.setDefaultLandingPage(StringUtils.replace(
                importPortal.getDefaultLandingPage(),
                original, target));
        portalBusinessService.updatePortal(target, targetPortal);
        
        // The content copy must come after the import and the update, because it needs the stored
        // target portal and its UUID.
        duplicateContentRepository(original, targetPortal);
    }

    /**
     * Gives the target portal its own content repository and fills it with a copy of the original
     * portal's repository.
     */
    private void duplicateContentRepository(final String originalPortalName,
            final Portal targetPortal) throws FoundationException {

        // The target repository is created before the copy, so copyRepository has a destination.
        contentRepositoryBusinessProcess.createRepository(targetPortal);
        String srcRepositoryId = contentRepositoryBusinessProcess.getRepositoryId(originalPortalName);
        // The source is addressed by the repository id looked up from the original portal's name.
        // The destination is addressed by the target portal's UUID.
        contentBusinessService.copyRepository(srcRepositoryId, targetPortal.getUuid());
    }
}
