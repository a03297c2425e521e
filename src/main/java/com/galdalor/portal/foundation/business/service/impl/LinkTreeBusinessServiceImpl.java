/*
 * Builds a sorted, permission-filtered tree of links for one context item.
 * generateLinkTreeWithParents computes how deep the requested link sits and fetches links with
 * their parents from LinkTreeDao for that depth. It then decorates the readable links with a
 * security profile, a default-landing flag and a selected flag. Finally it indexes all fetched
 * links by name, wires each readable link under its parent, and sorts every level with
 * ItemOrderComparator, all inside one read-only transaction.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.integration.LinkTreeDao;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.LinkTreeBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.nexus.utils.ItemUtils;
import com.galdalor.portal.manager.nexus.logging.WarnLogEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("linkTreeBusinessService")
public class LinkTreeBusinessServiceImpl implements LinkTreeBusinessService {
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(LinkTreeBusinessServiceImpl.class);

    /**
     * All four collaborators are injected once by the constructor and never reassigned.
     */
    private final transient LinkTreeDao linkTreeDao;
    private final transient LinkBusinessService linkBusinessService;
    private final transient SecurityHelper securityHelper;
    private final transient LinkBusinessProcess linkBusinessProcess;

    @Autowired
    public LinkTreeBusinessServiceImpl(
            @Qualifier("linkTreeDao")
            final LinkTreeDao pLinkTreeDao,
            @Qualifier("linkBusinessService")
            final LinkBusinessService pLinkBusinessService,
            @Qualifier("securityHelper")
            final SecurityHelper pSecurityHelper,
            @Qualifier("linkBusinessProcess")
            final LinkBusinessProcess pLinkBusinessProcess) {
        linkTreeDao = pLinkTreeDao;
        securityHelper = pSecurityHelper;
        linkBusinessService = pLinkBusinessService;
        linkBusinessProcess = pLinkBusinessProcess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Link generateLinkTreeWithParents(final String contextItemName, final String pUuid)
            throws FoundationDataException, ItemNotFoundException {

        // Runs first because it throws IllegalArgumentException for a null or empty UUID, so
        // setIsSelected can later call equals on pUuid safely.
        int depth = getDepthByUuid(contextItemName, pUuid);
        final List<Link> results = linkTreeDao.getLinksWithParent(contextItemName, pUuid, depth);

        // Links the user cannot read get no display properties and are left out of the tree,
        // together with everything below them.
        final List<Link> filteredResults = filterResultsForSecurity(results);
        setDisplayProperties(contextItemName, pUuid, filteredResults);
        // The table is built from the unfiltered results, so a readable link whose parent is
        // unreadable still finds that parent as a key and is not taken as the root.
        final Map<String, Link> lookupTable = generateLookupTable(results);

        final Link rootLink = convertToLinkTree(lookupTable);
        return recursivelySortChildren(rootLink);
    }

    /**
     * Sorts depth first: a link's children are reordered before each child is visited, and a null
     * root, as when no root link was kept, is returned as null.
     */
    private Link recursivelySortChildren(final Link rootLink)
    {
        if (rootLink == null)
        {
            return null;
        }
        rootLink.reorderChildren(ItemOrderComparator.INSTANCE);
        for(Item child: rootLink.getChildren()       )
        {
            recursivelySortChildren((Link)child);
        }
        return rootLink;

    }

    private Link convertToLinkTree(final Map<String, Link> lookupTable) {
        Link root = null;
        // A link whose parent name is a key in the table is attached to that parent; otherwise it
        // is taken as the root. Links the user cannot read are not attached, so nothing below them
        // reaches the tree.
        for (final Link link : lookupTable.values()) {
            if (!currentUserHasPermission(link)) {
                continue;
            }
            if (isRootOfTree(lookupTable, link)) {
                root = link;
            } else {
                // The parent is present here because isRootOfTree has just confirmed that its name
                // is a key in the table.
                final Link parent = lookupTable.get(link.getParentItemName());
                parent.addChildItem(link);
            }
        }
        return root;
    }

    private boolean isRootOfTree(final Map<String, Link> lookupTable, final Link link) {
        // A link counts as a root when its parent name matches no fetched link's name, using the
        // keys stored by generateLookupTable.
        return !lookupTable.containsKey(link.getParentItemName());
    }

    private Map<String, Link> generateLookupTable(final List<Link> links) {
        final Map<String, Link> lookupMap = new HashMap<String, Link>();
        for (final Link link : links) {
            // Keys are link names; if two links share a name, the later one in the list replaces
            // the earlier.
            lookupMap.put(link.getName(), link);
        }
        return lookupMap;
    }

    private List<Link> setDisplayProperties(final String contextItemName, final String pUuid, final List<Link> links)
            throws ItemNotFoundException {

        // Fetched once per tree, so every link is tested against the same list instead of querying
        // per link.
        final List<Link> defaultLandingLinks = linkBusinessProcess.getDefaultLandingLinks(contextItemName);

        for (final Link currentLink : links) {

            setSecurityProfile(currentLink);
            setIsDefaultLandingLink(defaultLandingLinks, currentLink);
            setIsSelected(pUuid, currentLink);
        }
        return links;
    }

    private void setIsSelected(final String pUuid, final Link link) {
        // pUuid is already known to be non-empty here, so a link with a null UUID simply compares
        // false.
        if (pUuid.equals(link.getUuid())) {
            setAsSelected(link);
        }
    }

    private void setIsDefaultLandingLink(final List<Link> defaultLandingLinks, final Link currentLink) {
        final String linkUid = currentLink.getUuid();
        // Every decorated link gets this property, set to false when it is not a default landing
        // page, so it is always present.
        final boolean isDefaultLandingPage = ItemUtils.isDefaultLandingPage(defaultLandingLinks, linkUid);
        currentLink.setProperty(new PropertyDefinition("isDefaultLandingPage",
                new BooleanPropertyValue(isDefaultLandingPage)));
    }

    private List<Link> filterResultsForSecurity(final List<Link> links) {
        final List<Link> filteredResults = new ArrayList<Link>();
        for (final Link result : links) {
            if (currentUserHasPermission(result)) {
                filteredResults.add(result);
            }
        }
        return filteredResults;
    }

    private void setSecurityProfile(final Link currentLink) {
        currentLink.setSecurityProfile(securityHelper.getSecurityProfileForUser(currentLink));
    }

    private void setAsSelected(final Item currentLink) {
        // Stored as the string value true through ItemUtils, not as a BooleanPropertyValue like
        // isDefaultLandingPage.
        ItemUtils.setProperty("selected", "true", currentLink);
    }

    private boolean currentUserHasPermission(final Item currentLink) {
        // Used both when choosing links to decorate and when building the tree, so a link must
        // pass the READ check in both places.
        return securityHelper.hasPermissionBoolean(currentLink, BasePermission.READ);
    }

    private int getDepthByUuid(final String contextName, final String uuID) throws ItemNotFoundException,
            FoundationDataException {
        if (uuID == null || uuID.equals("")) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            throw new IllegalArgumentException("UUID cannot be null or empty" + uuID);
        }

        int depth = 0;

        // When checkDatabaseType returns true, the depth is counted here by walking parent links;
        // otherwise the DAO computes it from the context name and UUID.
        if (linkTreeDao.checkDatabaseType()) {

            Link link = linkBusinessService.getItemByUuid(uuID, false);
            final String contextItemName = link.getContextItemName();

            String parentLinkName = "";
            // Counts the steps until a link's parent is the context item. Example: if the
            // requested link's parent is the context item, the loop never runs and depth is 0; if
            // its parent's parent is, one parent lookup happens and depth is 1.
            while (!contextItemName.equals(link.getParentItemName())) {
                parentLinkName = link.getParentItemName();

                link = linkBusinessService.getUntransformedItem(contextItemName, parentLinkName);
                depth++;
            }
        }else{
            depth = linkTreeDao.getDepthByUuid(contextName, uuID);
        }

        LOGGER.debug("Calculated Depth : {}", depth);

        return depth;
    }

}
