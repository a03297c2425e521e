package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("linkBusinessProcess")
public class LinkBusinessProcessImpl implements LinkBusinessProcess {

    /** Logger **/
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkBusinessProcessImpl.class);

    private final transient ItemBusinessService itemBusinessService;
    private final transient PageBusinessProcess pageBusinessProcess;
    private final transient LinkBusinessService linkBusinessService;

    private final transient PortalBusinessService portalBusinessService;
    private final transient ItemBusinessService<Page> pageBusinessService;

    /**
     * Instantiates a new Link business process impl.
     *
     * @param pItemBusinessService     the p item business service
     * @param pPageBusinessProcess     the p page business process
     * @param pLinkBusinessService     the p link business service
     * @param pPortalBusinessService   the p portal business service
     * @param pPageBusinessService     the p page business service
     *
     */
    @Autowired
    public LinkBusinessProcessImpl(@Qualifier("itemBusinessService") ItemBusinessService pItemBusinessService,
        @Qualifier("pageBusinessProcess") PageBusinessProcess pPageBusinessProcess,
        @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
        @Qualifier("portalBusinessService") PortalBusinessService pPortalBusinessService,
        @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageBusinessService) {
        itemBusinessService = pItemBusinessService;
        pageBusinessProcess = pPageBusinessProcess;
        linkBusinessService = pLinkBusinessService;
        portalBusinessService = pPortalBusinessService;
        pageBusinessService = pPageBusinessService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteLinkItem(String pPortalName, String pLinkName, Boolean pOverrule) throws FoundationException {
        // Depth -1 is passed so that the whole link subtree is loaded, which getListOfItemRefs
        // needs for its traversal.
        Link link = linkBusinessService.getLink(pPortalName, pLinkName, Boolean.TRUE, -1);
        List<String> itemRefList = new ArrayList<>();
        getListOfItemRefs(link, itemRefList);
        // Refs are gathered before the delete so that the subtree is still readable. After the
        // delete, the lookups below no longer find this link.
        linkBusinessService.deleteItem(link.getContextItemName(), link.getName());
        for (String itemRef : itemRefList) {
            List<Link> links = getLinksReferencingItem(link.getContextItemName(), itemRef);
            List<Link> linksWithState = new ArrayList<>();
            // Create a counter to count the links without state.
            int cntStateLinksWithoutState = 0;
            for (Link refLink : links) {
                // Links without state keep the target alive. Links with state are removed together
                // with the target.
                if (refLink.getItemRefState() == null) {
                    cntStateLinksWithoutState++;
                } else {
                    linksWithState.add(refLink);
                }
            }

            // If no links without state refer to the item, delete the item this link is referring to
            if (cntStateLinksWithoutState == 0) {
                // The target is only removed when no stateless link still refers to it.
                try {
                    Item item = itemBusinessService.getItemByUuid(itemRef, Boolean.FALSE);
                    // in case of page needs to call pageBusinessProcess
                    if (item instanceof Page) {
                        pageBusinessProcess.deletePageItem(link.getContextItemName(), item.getName(),
                            pOverrule);
                    } else {
                        itemBusinessService.deleteItem(link.getContextItemName(), item.getName());
                    }
                } catch (ItemNotFoundException e) {
                    // A target that is already gone is logged and skipped, so the rest of the
                    // cleanup still runs.
                    LOGGER.info("Item not found with uuid {}", itemRef);
                }
                // Delete all links with state
                for (Link linkWithState : linksWithState) {
                    // This recursion can cascade through further item refs. The arguments run
                    // context first, so the context is passed where the portal name is expected.
                    try {
                        deleteLinkItem(linkWithState.getContextItemName(), linkWithState.getName(), pOverrule);
                    } catch (ItemNotFoundException e) {
                        // A link already removed by an earlier recursion is skipped.
                        LOGGER.info("Link not found with name {}", linkWithState.getName());
                    }
                }
            }
        }

    }

    /**
     * Find link refs recursively traversing link items with state.
     *
     * @param pLink        the link to recursively resolve item refs from.
     * @param pItemRefList the list of refs that are found - use the empty list as seed.
     */
    private void getListOfItemRefs(Link pLink, List pItemRefList) {
        // loop through children - the whole link tree is deleted, therefore we loop through each item
        // to find possible item refs that can be deleted as well.
        for (Item childItem : pLink.getChildren()) {
            // Every child is cast to Link, so a link tree must contain only Link items.
            getListOfItemRefs((Link) childItem, pItemRefList);
        }
        // Check if link item has stateref and if so, append to list
        if (pLink.isStateLink()) {
            pItemRefList.add(pLink.getItemRef());
        }
    }

    /**
     * Get links that refer to the item with itemref.
     *
     * @param pContextItemName the context item name.
     * @param pItemRef         the item ref.
     * @return the links referencing item
     * @throws ItemNotFoundException the item not found exception.
     */
    private List<Link> getLinksReferencingItem(String pContextItemName, String pItemRef) throws ItemNotFoundException {
        // Filter on the ItemRef property
        Filter filter = new Filter(0, 0);
        // Filter(0, 0) is combined with an exact-match property filter on ItemRef.
        filter.getPropertyFilterDefinitions().add(new PropertyFilterDefinition("ItemRef", new StringPropertyValue(pItemRef),
            FilterDefinition.ComparisonParameter.EQUALS));
        // Use depth 1 here as we only need links with the item ref.
        return linkBusinessService.getItems(pContextItemName, Sorter.NULL, filter, 1);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getDefaultLandingLinks(String pPortalName) throws ItemNotFoundException {

        // This returns null rather than an empty list when no landing page is configured or
        // nothing is found.
        List<Link> links = null;

        String defaultLandingPageUrl = portalBusinessService.getSpecialPageUri(pPortalName,
            SpecialPageType.DefaultLandingPage);

        if (defaultLandingPageUrl != null) {
            try {
                // Try the UriItems, might be configured as a Link
                Link link = linkBusinessService.getLinkByUrl(defaultLandingPageUrl);
                // A link found by the URL takes priority. Pages are only searched when the URL
                // lookup throws.
                if (link != null) {
                    // Add the link to the list
                    links = new ArrayList<>();
                    links.add(link);
                }
            } catch (ItemNotFoundException infe1) {
                // UriItem not configured as a link try to get page
                try {
                    // Here the special-page URI is used as the page name in the portal's context.
                    Page page = pageBusinessService.getItem(pPortalName, defaultLandingPageUrl, false);
                    if (page != null) {
                        // Retrieve all the links that point to this page
                        Filter filter = new Filter(0, 0);
                        filter.getPropertyFilterDefinitions().add(
                            new PropertyFilterDefinition("ItemRef", new StringPropertyValue(page.getUuid()),
                                FilterDefinition.ComparisonParameter.EQUALS));

                        // Use depth 1 here as we only need links with the item ref.
                        links = linkBusinessService.getItems(page.getContextItemName(), Sorter.NULL, filter, 1);
                    }
                } catch (ItemNotFoundException infe2) {
                    LOGGER.info("DefaultLanding page links not found for page name {}", defaultLandingPageUrl);
                }
            }
        }
        return links;
    }

}
