/*
 * Serves a portal's link endpoints: reading and replacing a link's access rights, duplicating a
 * link, listing the link tree with paging, sorting and depth, and updating or deleting a link.
 * Each handler delegates to a link service or business process. On a runtime failure it logs a
 * named event with the link and portal before rethrowing. Read results go into the model and are
 * rendered by the inherited marshalling view. Except for depths -1 and 0, the listing fetches one
 * level deeper than asked, then walks the tree to set hasChildren and isDefaultLandingPage and
 * drops that extra level.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Links;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.Rights;
import com.galdalor.portal.manager.versioning.ControllerExceptionLogger;
import com.galdalor.portal.manager.versioning.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.security.acls.model.Sid;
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
public class CustomLinkController extends AbstractBaseItemController<Link> {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(CustomLinkController.class);
    private final CustomLinkBusinessProcess customLinkBusinessProcess;
    private final transient LinkBusinessProcess linkBusinessProcess;
    private final LinkBusinessService linkBusinessService;

    /**
     * Injected by field, unlike the other collaborators, and used only to clear its cache when a
     * rights update fails.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    @Autowired
    public CustomLinkController(@Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService, @Qualifier("customLinkBusinessProcess") CustomLinkBusinessProcess pCustomLinkBusinessProcess, @Qualifier("jaxb2Marshaller") Marshaller pMarshaller, ApplicationConfiguration pApplicationContConfiguration, @Qualifier("linkBusinessProcess") LinkBusinessProcess pLinkBusinessProcess) {
        // The link service is handed to the base controller through a raw ItemBusinessService cast
        // and is also kept with its own type for the calls made here.
        super((ItemBusinessService) pLinkBusinessService, pMarshaller, pApplicationContConfiguration);
        linkBusinessService = pLinkBusinessService;
        customLinkBusinessProcess = pCustomLinkBusinessProcess;
        linkBusinessProcess = pLinkBusinessProcess;
    }

    @RequestMapping(value = "/portals/{portalName}/links/{linkName}/advancedrights", method = RequestMethod.GET)
    public View getRightsForLink(ModelMap pModel, @PathVariable("portalName") String pPortalName, @PathVariable("linkName") String pLinkName) throws ItemNotFoundException {
        List<Right<? extends Sid>> rights;
        try {
            rights = linkBusinessService.getRightsForItem(pPortalName, pLinkName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_GET_RIGHTS_LINK, pLinkName, pPortalName, e.getMessage());
            throw e;
        }
        // The list is wrapped in Rights and stored under the model key "rights" for the
        // marshalling view to render.
        pModel.put("rights", new Rights(rights));
        return createMarshallingView();
    }

    @RequestMapping(value = "/portals/{portalName}/links/{linkName}/advancedrights", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForLink(@PathVariable("portalName") String pPortalName, @PathVariable("linkName") String pLinkName, @RequestBody Rights rights) throws FoundationException {
        try {
            customLinkBusinessProcess.updateRightsForLinkAndReference(pPortalName, pLinkName, rights);
        } catch (FoundationException e) {
            foundationAclService.clearCache();
            throw e;
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_UPDATE_RIGHTS_LINK, pLinkName, pPortalName, e.getMessage());
            foundationAclService.clearCache();
            throw e;
        }
    }

    @RequestMapping(value = "/portals/{portalName}/links/{linkName}/duplicate", method = RequestMethod.POST)
    public ResponseEntity<Link> duplicatePage(@PathVariable("portalName") String pPortalName, @PathVariable("linkName") String pLinkName) throws FoundationException {
        Link duplicatedLink;
        try {
            duplicatedLink = customLinkBusinessProcess.duplicateLink(pPortalName, pLinkName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_DUPLICATING_PAGE, pLinkName, pPortalName, e.getMessage());
            throw e;
        }
        // The response path uses the copy's name returned by the business process, not pLinkName:
        // portal "main" and a copy named "about2" give "/portals/main/links/about2", sent with
        // 201.
        String redirectPath = "/portals/" + pPortalName + "/links/" + duplicatedLink.getName();
        return super.buildResponseEntity(duplicatedLink, redirectPath, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/portals/{portalName}/pagemanagement/links", method = RequestMethod.GET)
    public View getLinks(ModelMap pModelMap, @PathVariable("portalName") String pPortalName, @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions, @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions, @RequestParam(value = "of", required = false) Integer pOffset, @RequestParam(value = "ps", required = false) Integer pLinkSize, @RequestParam(value = "depth", required = false) Integer pDepth) throws ItemNotFoundException {

        // Each of the three optional parameters is passed to getDefault with its own configuration
        // key before Filter and the depth checks use it.
        pOffset = getDefault(pOffset, "foundation.linkController.getLinks.offset.default");
        pLinkSize = getDefault(pLinkSize, "foundation.linkController.getLinks.linkSize.default");
        pDepth = getDefault(pDepth, "foundation.linkController.getLinks.depth.default");

        final Filter filter = new Filter(pFilterDefinitions, pOffset, pLinkSize);
        final Sorter sorter = new Sorter(pSorterDefinitions);

        List<Link> linkList;
        final List<Link> defaultLandingLinks;
        try {
            // Depths -1 and 0 are passed through unchanged, and any other depth asks for one extra
            // level. For example, depth 2 fetches 3, so processSubTree can tell whether the
            // deepest shown links have children before dropping them.
            if (pDepth == -1 || pDepth == 0) {
                linkList = linkBusinessService.getItems(pPortalName, sorter, filter, pDepth);
            } else {
                linkList = linkBusinessService.getItems(pPortalName, sorter, filter, pDepth + 1);
            }
            // Default landing links are fetched inside the same try, so a failure there is logged
            // with the same event.
            defaultLandingLinks = linkBusinessProcess.getDefaultLandingLinks(pPortalName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_GET_LINKS, pPortalName, e.getMessage());
            throw e;
        }

        // Runs outside the try, so this handler does not log its failures.
        postProcessTree(linkList, pDepth, defaultLandingLinks);

        Links links = new Links(linkList);
        links.setTotalSize(-1);
        pModelMap.addAttribute("links", links);
        return createMarshallingView();
    }

    @RequestMapping(value = "/portals/{portalName}/pagemanagement/links/{linkName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateLink(@PathVariable("portalName") String pPortalName, @PathVariable("linkName") String pLinkName, @RequestBody Link pLink) throws FoundationException {
        try {
            customLinkBusinessProcess.updateLink(pPortalName, pLinkName, pLink);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_UPDATE_LINK, pLinkName, pPortalName, e.getMessage());
            throw e;
        }
        // Logged only after the business process returns without an exception.
        LOG.info("Item {} updated", pLinkName);
    }

    @RequestMapping(value = "/portals/{portalName}/pagemanagement/links/{linkName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteLink(@PathVariable("portalName") String pPortalName, @PathVariable("linkName") String pLinkName, @RequestParam(value = "overrule", required = false, defaultValue = "true") Boolean pOverrule) throws FoundationException {
        try {
            // pOverrule defaults to true when the request omits it and is passed unchanged to the
            // business process.
            customLinkBusinessProcess.deleteLink(pPortalName, pLinkName, pOverrule);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_DELETE_LINK, pLinkName, pPortalName, e.getMessage());
            throw e;
        }
    }

    /**
     * Marks each top-level link with isDefaultLandingPage and starts its subtree walk at level 0.
     */
    private static void postProcessTree(List<Link> topLevelLinks, int maxDepth, List<Link> pDefaultLandingLinks) {
        for (Link link : topLevelLinks) {
            final boolean isDefaultLandingPage = isDefaultLandingPage(pDefaultLandingLinks, link.getUuid());
            link.setProperty(new PropertyDefinition("isDefaultLandingPage", new BooleanPropertyValue(isDefaultLandingPage)));
            processSubTree(link, 0, maxDepth, pDefaultLandingLinks);
        }
    }

    /**
     * A link with children at a level other than maxDepth gets hasChildren true, and its children
     * are either cleared, when the next level equals maxDepth, or walked recursively; otherwise it
     * gets false. With maxDepth 2, a root at level 0 recurses into its children at level 1. Their
     * children, the extra fetched level, are replaced by an empty list while hasChildren stays
     * true. With -1 the level never matches, so the whole tree is kept. With 0, a root gets false
     * even if it has children.
     */
    private static void processSubTree(Link link,
                                       final int currentLevel, final int maxDepth, final List<Link> pDefaultLandingLinks) {
        int level = currentLevel;
        List<Item> childItems = link.getChildren();
        if (childItems != null && childItems.size() > 0 && level != maxDepth) {
            link.setProperty(new PropertyDefinition("hasChildren",
                    BasePropertyValue.BOOLEAN_TRUE));
            if (++level == maxDepth) {
                link.setChildren(Collections.<Item>emptyList());
            } else {
                for (Item child : link.getChildren()) {
                    // Each child is cast to Link, so the tree is expected to hold only links.
                    processSubTree((Link) child, level, maxDepth, pDefaultLandingLinks);
                }
            }
        } else {
            link.setProperty(new PropertyDefinition("hasChildren",
                    BasePropertyValue.BOOLEAN_FALSE));
        }
        // Set on every visited link, including those whose children were just cleared.
        final boolean isDefaultLandingPage = isDefaultLandingPage(pDefaultLandingLinks, link.getUuid());
        link.setProperty(new PropertyDefinition("isDefaultLandingPage", new BooleanPropertyValue(isDefaultLandingPage)));
    }

    /**
     * Linear scan by UUID. A null list or a null UUID gives false, and duplicates in the list make
     * no difference because the loop stops at the first match.
     */
    private static boolean isDefaultLandingPage(List<Link> pDefaultLandingPageLinks, String pLinkUuid) {
        boolean isDefaultLandingPage = false;
        if (pDefaultLandingPageLinks != null) {
            for (Link link : pDefaultLandingPageLinks) {
                if (pLinkUuid != null && pLinkUuid.equals(link.getUuid())) {
                    isDefaultLandingPage = true;
                    break;
                }
            }
        }
        return isDefaultLandingPage;
    }

}
