/*
 * Manages portal links: reading and listing them with in-memory paging, creating and updating
 * them, publishing them, and keeping two kinds of derived state consistent down the link tree. The
 * first is the "generatedUrl" property, built from the parent's generated url plus the link's
 * section name, checked for uniqueness through the link DAO, and rewritten recursively for
 * descendants when a link's url changes. The second is item security: links flagged
 * SecuritySameAsParent receive their parent's rights on creation, on a move to a new parent and
 * when rights change above them, with changes cascaded recursively through sameAsParent children.
 * Generic create, update, publish and rights storage are delegated to the inherited business
 * service, and this class adds the link-specific steps before and after those calls.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.caching.NonAuditableItemUpdateEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLog;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogLevel;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogType;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring bean named "linkBusinessService". The generic superclass is parameterised with Link, and
 * getDaoInstance below points its DAO-based operations at the link DAO.
 */
@Service("linkBusinessService")
public class LinkBusinessServiceImpl extends AbstractGenericBusinessService<Link> implements LinkBusinessService {

    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(LinkBusinessServiceImpl.class);
    /**
     * Read once, in the constructor. Its value caps the page size that getItems applies.
     */
    private static final String MAX_RESULTS_KEY = "foundation.linkBusinessService.getLinks.throttle" + ".maxResultsSize";
    private final LinkDao linkDao;
    /**
     * Maximum number of links getItems returns per call. It stays 200 unless the configured value
     * parses as an integer.
     */
    private int throttleMaxResults = 200;

    @SuppressWarnings({"unchecked"})
    @Autowired
    public LinkBusinessServiceImpl(@Qualifier("portalDao") PortalDao portalDao,
                                   @Qualifier("itemDao") ItemDao<Item> pItemDao,
                                   PortalFoundationDao pPortalFoundationDao,
                                   LinkDao pLinkDao,
                                   @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
                                   @Qualifier("itemHelper") ItemHelper pItemHelper,
                                   @Qualifier("applicationConfiguration") ApplicationConfiguration applicationConfiguration) {
        super(portalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, pItemHelper);
        linkDao = pLinkDao;
        // Runs after the superclass and the DAO field are set. The throttle setting is read only
        // here, not per request.
        setMaxThrottleResults(applicationConfiguration);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected Class getGenericClass() {
        return Link.class;
    }

    @Override
    public ItemDao<Link> getDaoInstance() {
        // Inherited operations that go through getDaoInstance therefore read and write Link
        // entities via the link DAO.
        return linkDao;
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getLink(String pContextItemName, String pItemName, boolean processChildren, int pDepth)
            throws ItemNotFoundException {
        // Checked before any lookup. For example, processChildren=false with depth 2 is rejected,
        // while false with 1, or true with any depth, passes.
        validateProcessChildrenAndDepth(processChildren, pDepth);
        Link globalModel = getUntransformedLink(pContextItemName, pItemName);
        // The stored model is looked up first and then transformed into the returned form, with
        // processChildren and depth passed through unchanged.
        return getTransformer().transform(globalModel, processChildren, pDepth);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getUntransformedLink(String pContextItemName, String pItemName) throws ItemNotFoundException {
        // The context is verified first, so a missing context is reported before the link lookup
        // is attempted.
        assertContextExists(pContextItemName);
        return getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getLink(Filter filter) throws ItemNotFoundException {
        // Lists with no context name, no sorting and depth -1. getItems therefore requires the
        // filter to hold at least one filter definition, and the result is capped by the throttle
        // page size.
        List<Link> links = getItems((String) null, Sorter.NULL, filter, -1);
        Link link = null;
        if (links != null && !links.isEmpty()) {
            // Several matches are an error rather than a choice. A null or empty result returns
            // null instead of throwing ItemNotFoundException.
            if (links.size() > 1) {
                LOGGER.error(LogEvents.ERROR.LINK_BUSINESS_SERVICE_UNIQUE_OBJECT);
                throw new FoundationRuntimeException(
                        "Link should be unique for given set of properties defined in filter");
            }
            link = links.iterator().next();
        }
        return link;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Right<? extends Sid>> getRightsForItem(String pContextItemName, String pItemName)
            throws ItemNotFoundException {
        assertContextExists(pContextItemName);
        Link link = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        List<Right<? extends Sid>> linkRights = securityHelper.getRightsForItem(link);

        // When the link follows its parent, every ItemRight in the result is marked inherited.
        // Other Right kinds are returned unchanged.
        if (link.isSecuritySameAsParent()) {
            for (Right right : linkRights) {
                if (right instanceof ItemRight) {
                    right.setInherited(Boolean.TRUE);
                }
            }
        }

        return linkRights;
    }

    /**
     * Applies the same inherited marking as getRightsForItem, but to an item that is already
     * loaded, which avoids a lookup by name. Items that are not links get their rights back
     * unmarked.
     */
    @SuppressWarnings("unchecked")
    private List<Right<? extends Sid>> getRightsForItemInternal(Item item) throws ItemNotFoundException {
        List<Right<? extends Sid>> itemRights = securityHelper.getRightsForItem(item);

        if (item instanceof Link) {
            Link link = (Link) item;
            if (link.isSecuritySameAsParent()) {
                for (Right right : itemRights) {
                    if (right instanceof ItemRight) {
                        right.setInherited(Boolean.TRUE);
                    }
                }
            }
        }

        return itemRights;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForItem(String pContextItemName, String pItemName, List<Right<? extends Sid>> rights)
            throws FoundationException {
        LOGGER.debug("updateRightsForItem {}-{}", pContextItemName, pItemName);
        assertContextExists(pContextItemName);
        // Loaded fresh from the DAO. Its SecuritySameAsParent property definition may be null, and
        // updateRightsForItemInternal then creates that property.
        Link link = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        PropertyDefinition sameAsParentProperty = link.getPropertyDefinition("SecuritySameAsParent");
        updateRightsForItemInternal(link, rights, sameAsParentProperty);
    }

    /**
     * Updates rights for this Link, records in the SecuritySameAsParent property whether the given rights match the
     * parent, and cascades the rights to children for whom SecuritySameAsParent is true (except below the master page
     * root link).
     *
     * @param link                   child link object.
     * @param rights                 rights to be updated
     * @param sameAsParentProperty   SecuritySameAsParent property
     * @throws FoundationException
     */
    @SuppressWarnings("unchecked")
    private void updateRightsForItemInternal(Link link, List<Right<? extends Sid>> rights,
            PropertyDefinition sameAsParentProperty) throws FoundationException {

        LOGGER.debug("updateRightsForItemInternal {}-{}", link.getContextItemName(), link.getName());

        // Rights are validated before the lock check and before any write, so invalid input never
        // touches the link.
        validateRights(link.getContextItemName(), link.getName(), rights);
        // check if the link is locked
        if (link.isLocked()) {
            throw new ItemLockedException("The item with contextItemName: " + link.getContextItemName() + " and name "
                    + link.getName() + " cannot be updated because it is locked");
        }

        // Compared against the rights that are still stored. It must therefore run before
        // updateRightsInternal replaces them, or it would compare the request with itself.
        boolean sameAsParentRightsCall = isSameAsParentRightsCall(link, rights);

        if (sameAsParentProperty == null) {
            // create the missing property
            link.setProperty(new PropertyDefinition("SecuritySameAsParent", new BooleanPropertyValue(
                    sameAsParentRightsCall)));
            // The link is persisted here only because a new property was added. In the other
            // branch the value is set directly on the loaded property definition.
            getDaoInstance().update(link);
            // secure item after update
            securityHelper.secureUpdatedItem(link);
        } else {
            // A stored value that is not a Boolean is left untouched and only logged.
            Object propertyValue = sameAsParentProperty.getValue().getValue();

            if (propertyValue instanceof Boolean) {
                if (((Boolean) propertyValue).booleanValue() != sameAsParentRightsCall) {
                    sameAsParentProperty.setValue(new BooleanPropertyValue(sameAsParentRightsCall));
                }
            } else {
                LOGGER.warn(LogEvents.WARN.LINK_BUSINESS_TYPE_MISMUCH, link, sameAsParentProperty);
            }
        }

        // Stores the requested rights. Everything below works on what the security helper reports
        // after this write.
        super.updateRightsInternal(link, rights);

        // Only the inherited flag of the first item right is consulted. An empty list counts as
        // not inherited.
        List<ItemRight<? extends Sid>> newRights = securityHelper.getItemRightsForItem(link);
        Boolean newRightsInherited = false;
        if (!newRights.isEmpty()) {
            newRightsInherited = newRights.get(0).getInherited();
        }

        if (newRightsInherited) {
            List<Right<? extends Sid>> updateRights = new ArrayList<Right<? extends Sid>>();
            // When the parent is the context itself, the rights just stored are applied again
            // unchanged. Otherwise only the differences from the parent link's rights are applied,
            // so the link ends up with its parent's profiles.
            if (link.getContextItemName().equals(link.getParentItemName())) {
                updateRights.addAll(newRights);
            } else {
                Link parentLink = getDaoInstance().getByContextItemNameItemName(link.getContextItemName(),
                        link.getParentItemName());
                List<ItemRight<? extends Sid>> parentRights = securityHelper.getItemRightsForItem(parentLink);

                updateRights = calculateRightsForSameAsParentUpdate(parentRights, newRights);
            }
            updateRightsInternal(link, updateRights);
        }

        // Master page root link rights are not cascaded down to the master page links.
        if ("masterpage_root".equals(link.getName())) {
            LOGGER.debug("Master Page Root Link, not cascading rights to master page links.");
        }

        else {
            // Rights are read again because the inherited branch above may have changed them.
            // Children must receive the final set, not the requested one.
            newRights = securityHelper.getItemRightsForItem(link);
            cascadeUpdateRightsForLink(link, newRights);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForItemDuplicated(Link link, List<Right<? extends Sid>> rights,
            PropertyDefinition sameAsParentProperty) throws FoundationException {
        LOGGER.debug("updateRightsForItemDuplicated {}-{}", link.getContextItemName(), link.getName());
        // Public transactional entry into the same internal logic, for a caller that already holds
        // the link and its property definition. It skips the context check and the lookup done by
        // updateRightsForItem.
        updateRightsForItemInternal(link, rights, sameAsParentProperty);
    }

    /**
     * Returns true only when the request's ItemRights, keyed by Sid, number exactly as many as the
     * link's current item rights, and each of them names a current Sid with profile NONE. Example:
     * with current rights for A and B, a request of A:NONE and B:NONE gives true. A:NONE alone, or
     * B with another profile, gives false. Two empty lists also give true. A repeated Sid in the
     * request keeps only its last entry.
     */
    @Override
    public boolean isSameAsParentRightsCall(Link link, List<Right<? extends Sid>> updateRights) {
        boolean isSameAsParentRightsCall = false;
        
        List<ItemRight<? extends Sid>> currentRights = securityHelper.getItemRightsForItem(link);
        Map<Sid, ItemRight> updateItemRightsMap = new HashMap<Sid, ItemRight>();
        for (Right updateRight : updateRights) {
            if (updateRight instanceof ItemRight) {
                updateItemRightsMap.put(updateRight.getSid(), (ItemRight)updateRight);
            }
        }
        
        if (currentRights.size() == updateItemRightsMap.size()) {
            for (ItemRight currentRight : currentRights) {
                if (updateItemRightsMap.containsKey(currentRight.getSid()) 
                        && SecurityProfile.NONE.equals(updateItemRightsMap.get(currentRight.getSid())
                        .getSecurityProfile())) {
                    // Matched NONE entries are removed, so any entry left in the map makes the
                    // result false.
                    updateItemRightsMap.remove(currentRight.getSid());
                }
            }
            
            if (updateItemRightsMap.isEmpty()) {
                isSameAsParentRightsCall = true;
            }
        }
        return isSameAsParentRightsCall;
    }

    @Override
    public Link getLinkByUrl(String url) throws ItemNotFoundException {

        Link link = linkDao.getByUrl(url);
        // A null result from the DAO becomes ItemNotFoundException. A found link is transformed
        // without children and with depth -1.
        if (link == null) {
            LOGGER.debug("Could not find link for url {}", url);
            throw new ItemNotFoundException("No link found for url '" + url + "'");
        }

        return getTransformer().transform(link, false, -1);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinks(String pContextItemName, Sorter pSorter, Filter pFilter, int pDepth)
            throws ItemNotFoundException {
        // Same validation, conversion and in-memory paging as getItems.
        return getItems(pContextItemName, pSorter, pFilter, pDepth);
    }

    @Override
    public void cascadeUpdateRightsForLink(Link pLink, List<ItemRight<? extends Sid>> pParentRights)
            throws FoundationException {

        LOGGER.debug("cascadeUpdateRightsForLink {}-{}", pLink.getContextItemName(), pLink.getName());
        // Only direct children are loaded here. Deeper levels are reached by the recursive call at
        // the end of the loop.
        List<Link> children = (List<Link>) getDaoInstance()
                .getChildrenForGlobalModel(pLink.getName(), pLink.getContextItemName());
        for (Link childLink : children) {
            // Children that keep their own rights are skipped, together with their whole subtree.
            if (childLink.isSecuritySameAsParent()) {

                // check if the link is locked
                if (childLink.isLocked()) {
                    // A locked sameAsParent child aborts the cascade with an exception. Children
                    // processed earlier in the walk have already had their rights written at that
                    // point.
                    throw new ItemLockedException("The item with contextItemName: " + childLink.getContextItemName()
                            + " and name " + childLink.getName() + " cannot be updated because it is locked");
                }

                List<ItemRight<? extends Sid>> childRights = securityHelper.getItemRightsForItem(childLink);

                // Rights before the update, reported in the event
                List<Right<? extends Sid>> oldRights = securityHelper.getRightsForItem(childLink);
                // Only differences from the parent rights are applied. An empty difference means
                // neither an update nor an event for this child.
                List<Right<? extends Sid>> updateRights = calculateRightsForSameAsParentUpdate(pParentRights,
                        childRights);
                if (!updateRights.isEmpty()) {
                    updateRightsInternal(childLink, updateRights);

                    Event event = new UpdateItemRightsEvent(childLink.getContextItemName(), childLink.getName(),
                            securityHelper.getCurrentUser().getUsername(), oldRights, updateRights, childLink);
                    getEventDispatcher().dispatchEvent(event);
                }
                // The rights passed down are the ones this call received, not the child's own.
                // Every sameAsParent descendant is therefore aligned with the same set.
                cascadeUpdateRightsForLink(childLink, pParentRights);
            }
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<Link> getItems(String pContextItemName, Sorter pSorter, Filter pFilter, int pDepth)
            throws ItemNotFoundException {

        assertContextExists(pContextItemName);

        if (pFilter == null) {
            // a filter is mandatory
            LOGGER.debug("One or more parameters are required");
            throw new FoundationIllegalArgumentException("One or more parameters are required");
        }

        List<FilterDefinition> filterDefinitions = pFilter.getFilterDefinitions();

        // With depth -1 there must be at least one filter definition. Example: depth -1 with an
        // empty definition list throws, while depth 1 with an empty list passes.
        if (((pDepth == -1) && (filterDefinitions.isEmpty()))) {
            // depth -1 requires at least one filter definition
            LOGGER.debug("One or more parameters are required");
            throw new FoundationIllegalArgumentException("One or more parameters are required");
        }

        if ((pSorter != null) && (!pSorter.getSorterDefinitions().isEmpty())) {
            // Sorter and field filter definitions are converted in place before the query runs, so
            // the caller's objects are changed as well.
            ConversionHelper.convertTypeSorterToSubTypeSorter(pSorter.getSorterDefinitions());
        }
        if ((!pFilter.getFieldFilterDefinitions().isEmpty())) {
            ConversionHelper.convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
        }
        Filter filterToUse = null;
        // The DAO receives a new Filter carrying only the filter definitions, with offset and page
        // size set to 0. The caller's offset and page size are applied to the returned list below.
        filterToUse = new Filter(filterDefinitions.toArray(new FilterDefinition[filterDefinitions.size()]), 0, 0);

        // Paging is applied here on the full result instead of in the DAO
        Integer offset = pFilter.getOffset();
        if (offset == null) {
            offset = 0;
        }
        Integer pageSize = pFilter.getPageSize();
        // Null, zero, negative and above-throttle page sizes all become the throttle value.
        // Example: with a throttle of 200, a request for 500 gets 200, while 50 stays 50.
        if ((pageSize == null) || (!(pageSize.intValue() > 0)) || (pageSize.intValue() > throttleMaxResults)) {
            // Defaulting to the throttle value.
            pageSize = throttleMaxResults;
        }

        List<Link> globalModels = getDaoInstance().get(pContextItemName, pSorter, filterToUse);

        // Default sorter needs to be applied to ensure correct sorting
        if (pSorter == null || pSorter.getSorterDefinitions().isEmpty()) {
            // Without sort definitions the DAO result is sorted in place with ItemOrderComparator
            // before paging. Paging therefore follows item order.
            Collections.sort(globalModels, ItemOrderComparator.INSTANCE);
        }

        List<Link> presentationModel = new ArrayList<Link>();
        int presentationSize = 0;
        // Example: offset 10, page size 20 and 25 matches return elements 10 to 24, which is 15
        // links. An offset at or past the end returns an empty list. Each link is transformed with
        // children processed at the requested depth.
        for (int i = offset; i < globalModels.size(); i++) {

            if (presentationSize >= pageSize) {
                break;
            }
            Link globalModElement = globalModels.get(i);
            presentationModel.add(getTransformer().transform(globalModElement, true, pDepth));
            presentationSize++;
        }

        return presentationModel;
    }

    /**
     * Computes the rights to apply so that a child ends up with the parent's profiles. It includes
     * parent rights that are missing on the child or carry a different profile, plus a NONE right
     * for each child Sid the parent lacks. Example: parent A:X and B:Y with child A:X and C:Y
     * gives B:Y and C:NONE, while the unchanged A is left out. Equal sets give an empty list.
     */
    private List<Right<? extends Sid>> calculateRightsForSameAsParentUpdate(List<ItemRight<? extends Sid>> parentRights,
            List<ItemRight<? extends Sid>> childRights) {

        List<Right<? extends Sid>> updateRights = new ArrayList<Right<? extends Sid>>();

        Map<Sid, ItemRight> childRightsMap = new HashMap<Sid, ItemRight>();
        for (ItemRight childRight : childRights) {
            childRightsMap.put(childRight.getSid(), childRight);
        }

        for (ItemRight<? extends Sid> parentRight : parentRights) {
            if (childRightsMap.containsKey(parentRight.getSid())) {
                if (!parentRight.getSecurityProfile().equals(
                        childRightsMap.get(parentRight.getSid()).getSecurityProfile())) {
                    // both exist but security profile different
                    updateRights.add(parentRight);
                }
            } else {
                // only parent exists
                childRightsMap.put(parentRight.getSid(), parentRight);
                updateRights.add(parentRight);
            }
        }

        boolean rightFound;
        // Sids are matched by equality through a nested scan, so the cost grows with the product
        // of the two list sizes.
        for (ItemRight childRight : childRights) {
            rightFound = false;
            for (ItemRight parentRight : parentRights) {
                if (childRight.getSid().equals(parentRight.getSid())) {
                    rightFound = true;
                    break;
                }
            }

            if (!rightFound) {
                // The child right's name and Sid are kept, and only the profile is reset to NONE.
                updateRights.add(new ItemRight(childRight.getName(), childRight.getSid(), SecurityProfile.NONE));
            }
        }

        return updateRights;
    }


    @SuppressWarnings({"unchecked"})
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link createItem(String pContextItemName, Link pLink) throws FoundationException {

        // Set first, because generating the url looks up the parent link and the stored section
        // name within this context.
        pLink.setContextItemName(pContextItemName);

        // Throws ItemConflictException when another link already holds the url. In that case
        // nothing is created.
        String generatedUrl = generateAndValidate(pLink);

        // Add GeneratedUrl as persistent property.
        pLink.setProperty(new PropertyDefinition("generatedUrl", new StringPropertyValue(generatedUrl)));


        // Under the global model only a missing flag is defaulted to true. An explicit value
        // supplied by the caller is kept.
        if (securityHelper.isUsingGlobalModel() && (pLink.getProperty("SecuritySameAsParent") == null)) {
            pLink.setProperty(new PropertyDefinition("SecuritySameAsParent", new BooleanPropertyValue(true)));
        }

        Link newLink = super.createItem(pContextItemName, pLink);

        // Without the global model, rights are not copied from the parent.
        if (!securityHelper.isUsingGlobalModel()) {
            return newLink;
        }

        // Links directly under the context, or with no parent name, keep the rights set up by the
        // superclass create.
        if ((!newLink.getContextItemName().equals(newLink.getParentItemName()))
                && (newLink.getParentItemName() != null)) {

            // Link has parent other than context, copy parent rights.
            List<Right<? extends Sid>> parentRights;

            // A parent object already attached to the new link is used directly. Otherwise the
            // parent is looked up by name, which also checks that the context exists.
            if (newLink.getParentItem() != null) {
                parentRights = getRightsForItemInternal(newLink.getParentItem());
            } else {
                parentRights = getRightsForItem(newLink.getContextItemName(), newLink.getParentItemName());
            }

            Map<Sid, Right<? extends Sid>> parentRightsMap = new HashMap<Sid, Right<? extends Sid>>();
            for (Right<? extends Sid> right : parentRights) {
                parentRightsMap.put(right.getSid(), right);
            }

            // Each existing right takes the parent's profile for the same Sid, or NONE when the
            // parent has no right for that Sid. Parent rights for Sids the new link lacks are then
            // appended. Example: parent A:X and B:Y with new-link rights A:Z and C:Y become A:X,
            // C:NONE and B:Y.
            List<Right<? extends Sid>> rights = getRightsForItemInternal(newLink);
            Map<Sid, Right<? extends Sid>> rightsMap = new HashMap<Sid, Right<? extends Sid>>();

            for (Right<? extends Sid> right : rights) {
                rightsMap.put(right.getSid(), right);
            }

            Right<? extends Sid> parentRight;
            for (Right<? extends Sid> right : rights) {
                if (parentRightsMap.containsKey(right.getSid())) {
                    parentRight = parentRightsMap.get(right.getSid());
                    right.setSecurityProfile(parentRight.getSecurityProfile());
                } else {
                    right.setSecurityProfile(SecurityProfile.NONE);
                }
            }

            for (Right<? extends Sid> right : parentRights) {
                if (!rightsMap.containsKey(right.getSid())) {
                    rights.add(right);
                }
            }

            // The merged list is stored through the security helper's creation-time update.
            securityHelper.updateRightsDuringCreation(newLink, rights);
        }

        return newLink;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void publish(Link pItem, PublishResultItem pPublishResultItem) {
        try {
            // The url is regenerated from the current parent and section name. A conflict throws
            // before anything is published.
            String generatedUrl = generateAndValidate(pItem);
            pItem.setProperty(new PropertyDefinition("generatedUrl", new StringPropertyValue(generatedUrl)));

            @SuppressWarnings({"unchecked"}) ItemHandler<Link> handler = getItemHandler(pItem);
            // The order property is validated by the item handler registered for this link before
            // the generic publish runs.
            handler.validateOrderProperty(pItem);

            super.publish(pItem, pPublishResultItem);
        } catch (ItemConflictException e) {
            // Add a PublishResultItemLog here
            LOGGER.debug("Could not publish link {}, generated url would conflict with existing url", pItem.getName());
            // A url conflict is recorded as an ERROR log entry of type DUPLICATE_GENERATED_URL on
            // the result item and is not rethrown, so the caller continues. Other exceptions
            // propagate.
            pPublishResultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                    PublishResultItemLogType.DUPLICATE_GENERATED_URL, "Error publishing "
                    + pItem.getType()
                    + " "
                    + getItemTitleOrName(pItem)
                    + " because it will lead to a duplicate generated URL"
                    ));
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link updateItem(String pContextItemName, String linkName, Link delta) throws FoundationException {
        LOGGER.debug("updateItem {}-{}", pContextItemName, linkName);
        // Read before the update so that the old parent name is still available for the
        // comparisons after super.updateItem.
        Link oldLink = linkDao.getByContextItemNameItemName(pContextItemName, linkName);
        String oldParentItemName = oldLink.getParentItemName();

        // Runs before super.updateItem. It can throw ItemConflictException, and when the url
        // changes it already rewrites the urls of all descendants before this link itself is
        // updated.
        updateGeneratedUrlPropertyOnDelta(oldLink, delta);

        Link updatedLink = super.updateItem(pContextItemName, linkName, delta);

        // Rights are realigned only under the global model, and only when the link moved to a
        // different parent that is not the context and the link follows its parent.
        if (securityHelper.isUsingGlobalModel()
                && (!updatedLink.getContextItemName().equals(updatedLink.getParentItemName()))
                && (updatedLink.getParentItemName() != null)
                && (!updatedLink.getParentItemName().equals(oldParentItemName))
                && updatedLink.isSecuritySameAsParent()) {

            Link parentLink =
                    getDaoInstance().getByContextItemNameItemName(pContextItemName, updatedLink.getParentItemName());
            List<ItemRight<? extends Sid>> parentRights = securityHelper.getItemRightsForItem(parentLink);
            List<ItemRight<? extends Sid>> currentRights = securityHelper.getItemRightsForItem(updatedLink);

            List<Right<? extends Sid>> updateRights = calculateRightsForSameAsParentUpdate(parentRights, currentRights);
            // The difference from the new parent's rights is written directly through the security
            // helper. No cascade to this link's children is started here.
            securityHelper.updateRights(updatedLink, updateRights);
        }

        // invalidate cache so we don't have incorrect caches
        if (updatedLink.getParentItemName() != null && !updatedLink.getParentItemName().equals(oldParentItemName)) {
            clearCachesForChildren(updatedLink.getContextItemName(), updatedLink.getName()); // invalidate caches for
                                                                                             // children
        }

        return updatedLink;
    }

    /**
     * Throws ItemConflictException when the link DAO reports the url as not unique for the given
     * link.
     */
    private void validateGeneratedUrl(Link newLink, String generatedUrl) throws ItemConflictException {
        LOGGER.debug("Validating generated url: {}", generatedUrl);
        if (!linkDao.isUrlUnique(generatedUrl, newLink)) {
            throw new ItemConflictException("Generated url '" + generatedUrl + "' is already assigned to other link");
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateGeneratedUrls(String portalName) throws ItemConflictException {
        List<Link> linksToUpdate = linkDao.getAllLinksWithGeneratedUrlProperty(portalName);
        for (Link linkToUpdate : linksToUpdate) {
            String oldGeneratedUrl = linkToUpdate.getProperty("generatedUrl").getInternalValue();
            String generatedUrl = portalName + oldGeneratedUrl.substring(oldGeneratedUrl.indexOf('/'));
            linkToUpdate.getPropertyDefinition("generatedUrl").setValue(
                    new StringPropertyValue(generatedUrl));
        }
    }

    /**
     * Updates the "generatedUrl" property in delta, if its value has changed. If the property value has changed, the
     * generatedUrl property of all the children is also updated.
     *
     * @throws FoundationException
     */
    private void updateGeneratedUrlPropertyOnDelta(Link oldLink, Link delta) throws FoundationException {
        String pContextItemName = oldLink.getContextItemName();
        String linkName = oldLink.getName();

        String parentLinkName;
        // A parent given in the delta takes precedence, so a move computes the url under the new
        // parent.
        if (delta.getParentItemName() == null) {
            parentLinkName = oldLink.getParentItemName();
        } else {
            parentLinkName = delta.getParentItemName();
        }
        Link parentLink;
        try {
            parentLink = linkDao.getByContextItemNameItemName(pContextItemName, parentLinkName);
        } catch (ItemNotFoundException ex) {
            LOGGER.debug("Parent link could not be found to generate 'generatedUrl'!", ex);
            return;
        }

        String sectionProperty;
        // For the delta, a missing sectionName falls back to the stored link of the delta's name
        // and then to a name. The old link's section name is used only when this yields null.
        String deltaSectionNameOfLink = getSectionNameProperty(pContextItemName, linkName, delta);
        String sectionNameOfLink = getSectionNameProperty(pContextItemName, linkName, oldLink);
        if (deltaSectionNameOfLink == null) {
            sectionProperty = sectionNameOfLink;
        } else {
            sectionProperty = deltaSectionNameOfLink;
        }
        String newGeneratedUrl = createGeneratedUrlPropertyValue(parentLink, linkName, sectionProperty);

        // Compared with the stored value. When the two are equal, nothing is written and the
        // children are left alone.
        String currentGeneratedUrl = (String) oldLink.getProperty("generatedUrl").getValue();

        if (!currentGeneratedUrl.equals(newGeneratedUrl)) {
            // Update the "generatedUrl" property of the link
            validateGeneratedUrl(oldLink, newGeneratedUrl);
            delta.setProperty(new PropertyDefinition("generatedUrl",
                    new StringPropertyValue(newGeneratedUrl)));

            // Update the "generatedUrl" property of all the children
            updateGeneratedUrlPropertyForChildren(pContextItemName, linkName, newGeneratedUrl);
        }
    }

    /**
     * Recursively updates the "generatedUrl" property of all the children based on the generatedUrl property of the
     * parent link.
     *
     * @throws FoundationException
     */
    private void updateGeneratedUrlPropertyForChildren(String pContextItemName, String parentLinkName,
                                                       String generatedUrl) throws FoundationException {
        List<? extends Item> children = linkDao.getChildrenForGlobalModel(parentLinkName, pContextItemName);

        for (Item item : children) {
            if (item instanceof Link) { // Defensive, should always be true
                Link child = (Link) item;
                String childName = child.getName();

                // The child update is sent as a delta built by the item helper from the stored
                // child.
                Link deltaForChildUpdate = (Link) getItemHelper().createDeltaForT(child);

                String sectionName = getSectionNameProperty(pContextItemName, childName, child);
                // Example: a parent url "portal/news" and a child section "sports" give
                // "portal/news/sports".
                String childGeneratedUrl = String.format("%s/%s", generatedUrl, sectionName);

                // A conflict on any child throws and stops the walk. Children updated before it
                // have already been written.
                validateGeneratedUrl(child, childGeneratedUrl);

                deltaForChildUpdate.setProperty(new PropertyDefinition("generatedUrl",
                        new StringPropertyValue(childGeneratedUrl)));
                // Calls the superclass update, so this class's url and rights handling in
                // updateItem is not re-entered for each child.
                super.updateItem(pContextItemName, childName, deltaForChildUpdate);

                // Recursion is depth-first and passes the child's new url as the base for its own
                // children.
                updateGeneratedUrlPropertyForChildren(pContextItemName, childName, childGeneratedUrl);

                // The event for a child is dispatched only after its whole subtree has been
                // updated.
                Event event = new NonAuditableItemUpdateEvent(child);
                getEventDispatcher().dispatchEvent(event);
            }
        }
    }

    /**
     * Walks every descendant depth-first, dispatching a NonAuditableItemUpdateEvent for each link
     * before descending into it. No link data is changed.
     */
    private void clearCachesForChildren(String pContextItemName, String pParentLinkName) {
        List<? extends Item> children = linkDao.getChildrenForGlobalModel(pParentLinkName, pContextItemName);

        for (Item item : children) {
            if (item instanceof Link) { // Defensive, should always be true
                Link child = (Link) item;
                // invalidate caches for child link
                Event event = new NonAuditableItemUpdateEvent(child);
                getEventDispatcher().dispatchEvent(event);

                // invalidate caches for children
                clearCachesForChildren(pContextItemName, child.getName());
            }
        }
    }

    /**
     * Generates the url of a link: the generated url of its parent followed by its section name, prefixed with the
     * context item name when it does not already start with it.
     *
     * @param link The link for which the url must be generated.
     * @return a string representing the generated url.
     */
    private String generateUrlFor(Link link) {

        String contextItemName = link.getContextItemName();
        String linkName = link.getName();
        Link parentLink = null;
        // With no parent name, or when the parent cannot be found, the url is built from the
        // section name alone.
        if (link.getParentItemName() != null) {
            try {
                parentLink = linkDao.getByContextItemNameItemName(contextItemName, link.getParentItemName());
            } catch (ItemNotFoundException e) {
                LOGGER.debug("Parent link not found for link: " + linkName);
            }
        }
        String sectionNameOfLink = getSectionNameProperty(contextItemName, linkName, link);
        String generatedUrl = createGeneratedUrlPropertyValue(parentLink, linkName, sectionNameOfLink);
        // Example: context "portal" with no parent and section "about" gives "about", which
        // becomes "portal/about". A parent directly under the context yields "portal" as its url,
        // so section "sports" gives "portal/sports", which already starts with the context and is
        // kept.
        if (StringUtils.hasText(generatedUrl) && !generatedUrl.startsWith(contextItemName)) {
            generatedUrl = contextItemName + '/' + generatedUrl;
        }
        return generatedUrl;
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getContextAsPerUrl(String pUrl) throws ItemNotFoundException {
        return linkDao.getContextAsPerUrl(pUrl);
    }

    /**
     * Creates the "generatedUrl" property value: the section name (or the link name when there is none), prefixed
     * with the generated url of the parent link if that has one.
     *
     * @param parentLink  The parent for the link for which the property is created.
     * @param linkName    The name (<code>item.name</code>) of the link for which the property is created.
     * @param sectionName The "sectionName" property of the link for which the "generatedUrl" property is created.
     * @return The "generatedUrl" property value
     */
    private String createGeneratedUrlPropertyValue(Link parentLink, String linkName, String sectionName) {

        String generatedUrl;

        if (sectionName == null) {
            generatedUrl = linkName;
        } else {
            generatedUrl = sectionName;
        }

        // Example: section "sports" with a parent url of "portal/news" gives "portal/news/sports".
        // A parent without a generatedUrl text leaves just "sports". The parent prefix is joined
        // with sectionName, not with the link-name fallback.
        if (parentLink != null) {
            String generatedUrlOfParent = getGeneratedUrlProperty(parentLink);
            if (StringUtils.hasText(generatedUrlOfParent)) {
                generatedUrl = String.format("%s/%s", generatedUrlOfParent, sectionName);
            }
        }

        return generatedUrl;
    }

    /**
     * Overrides the 200 default only with a value that parses as an integer, including zero or
     * negative ones. A blank or missing value keeps the default with an info log, and an
     * unparsable value keeps it with a warning.
     */
    private void setMaxThrottleResults(ApplicationConfiguration applicationConfiguration) {
        String sThrottleMaxResults = applicationConfiguration.getString(MAX_RESULTS_KEY);
        if (StringUtils.hasText(sThrottleMaxResults)) {
            try {
                throttleMaxResults = Integer.parseInt(sThrottleMaxResults);
            } catch (NumberFormatException nfe) {
                LOGGER.warn(LogEvents.WARN.LINK_BUSINESS_SERVICE_NUMBER_FORMAT_EXCEPTION,
                        sThrottleMaxResults, throttleMaxResults);
            }
        } else {
            LOGGER.info("Missing configuration value! No value for key '" + MAX_RESULTS_KEY
                    + "' was found. Defaulting to: " + throttleMaxResults);
        }
    }

    /**
     * Only processChildren=false combined with a depth other than 1 is rejected.
     */
    private void validateProcessChildrenAndDepth(boolean pProcessChildren, int pDepth) {
        if ((!pProcessChildren) && (pDepth != 1)) {
            LOGGER.debug("When the processChildren parameter is false, the depth parameter cannot have any value "
                    + "other than 1");
            throw new FoundationIllegalArgumentException(
                    "When the processChildren parameter is false, the depth parameter cannot have any value "
                            + "other than 1");
        }
    }


    /**
     * Returns the "sectionName" property of the link. If the given link lacks it, the stored link with the same name
     * is consulted; without any section name the link's name, or else {@code linkName}, is returned.
     *
     * @param contextName name of context.
     * @param linkName    name of link
     * @param link        link to check.
     */
    private String getSectionNameProperty(String contextName, String linkName, Link link) {

        BasePropertyValue<String> sectionName = link.getProperty("sectionName");
        if (sectionName == null) {
            try {
                // The stored link is looked up by the given link's own name, not by linkName. A
                // link that is not found is ignored.
                Link retLink = linkDao.getByContextItemNameItemName(contextName, link.getName());
                sectionName = retLink.getProperty("sectionName");
            } catch (ItemNotFoundException ex) {
                LOGGER.debug("item not found: '{}'", link.getName());
                // do nothing
            }
        }

        String sectionNameValue;
        // in case the previous found sectionName is still null.
        if (sectionName == null) {
            // in case the item does not yet refer to an existing item
            // just use its name as we don't have a sectionName yet
            if (StringUtils.hasText(link.getName())) {
                sectionNameValue = link.getName();
            } // we might come in a flow where item does not yet have name. Just assume default
            else {
                sectionNameValue = linkName;
            }
        } else {
            // A present property whose value is null returns null. Callers then fall back to a
            // name or to the old section name.
            sectionNameValue = sectionName.getValue();
        }

        return sectionNameValue;
    }

    /**
     * Returns the value of the "generatedUrl" property for a link.
     * <ul>
     * <li>Links whose parent is the context return the context item name.</li>
     * <li>Other links return their "generatedUrl" property value.</li>
     * <li>Links without a non-empty "generatedUrl" property return null.</li>
     * </ul>
     *
     * @param link the targeted link
     * @return the "generatedUrl" property value
     */
    public String getGeneratedUrlProperty(Link link) {
        BasePropertyValue<String> generatedUrl = link.getProperty("generatedUrl");
        if (generatedUrl != null && StringUtils.hasText(generatedUrl.getValue())) {
            // Example: a link under context "portal" that stores "portal/news" returns "portal".
            // Its children therefore get urls of the form "portal/<section>".
            if (link.getContextItemName().equals(link.getParentItemName())) {
                return link.getContextItemName();
            } else {
                return generatedUrl.getValue();
            }
        }

        return null;
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinksForUuids(List<String> pUuidList, boolean pProcessChildren, int pDepth)
            throws ItemNotFoundException {

        // Each link is transformed in the order the DAO returns them, using the same
        // processChildren and depth. Unlike getLink, that combination is not validated here.
        List<Link> untransformedLinks = linkDao.getLinksForUuids(pUuidList);

        List<Link> transformedLinks = new ArrayList<Link>(untransformedLinks.size());
        for (Link link : untransformedLinks) {
            Link transformedLink = getTransformer().transform(link, pProcessChildren, pDepth);
            transformedLinks.add(transformedLink);
        }

        return transformedLinks;
    }

    /**
     * Generates the url for the link and checks that no other link already uses it.
     *
     * @param link The link for which the url must be generated.
     * @return a string representing the generated url.
     */
    private String generateAndValidate(Link link) throws ItemConflictException {
        String generatedUrl = generateUrlFor(link);
        validateGeneratedUrl(link, generatedUrl);
        return generatedUrl;
    }

    /**
     * Recursively tries the section names pSelectionName followed by a counter, starting at the
     * given increment, until the generated url is unique. The link's current section is tried
     * first. Example: "page" with 1, where the current url and "page1" are taken but "page2" is
     * free, ends with section "page2". The given link is modified and returned.
     */
    @Override
    public Link setUnassignedSelectionLinkName(Link pLink, String pSelectionName, int pIncrementValue) {

        if (!linkDao.isUrlUnique(generateUrlFor(pLink), pLink)) {

            pLink.setProperty(new PropertyDefinition("sectionName",
                    new StringPropertyValue(pSelectionName + pIncrementValue)));
            pIncrementValue++;
            pLink = setUnassignedSelectionLinkName(pLink, pSelectionName, pIncrementValue);

        }

        return pLink;

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinksReferringTo(String pReferencedUuid) {
        return linkDao.getLinksReferringTo(pReferencedUuid);
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link createMissingMasterPageLink(Page masterPage) throws FoundationException {
        Link link;

        // An existing link that refers to the page's uuid is reused. When there are several, the
        // first one returned by the DAO is taken.
        List<Link> linksToMasterPage = getLinksReferringTo(masterPage.getUuid());

        if (linksToMasterPage.isEmpty()) {

            // The new link is placed under "masterpage_root", a name whose rights
            // updateRightsForItemInternal does not cascade. It is given a random "link_" name, so
            // it cannot clash with an existing item name.
            link = new Link();

            // set item name
            link.setName("link_" + UUID.randomUUID().toString());
            // set context name
            link.setContextItemName(masterPage.getContextItemName());
            // set parent name
            link.setParentItemName("masterpage_root");

            // set SecuritySameAsParent
            link.setProperty(new PropertyDefinition("SecuritySameAsParent", new BooleanPropertyValue(true)));
            // set section name
            link.setProperty(new PropertyDefinition("sectionName", new StringPropertyValue(masterPage.getName())));
            // set title
            link.setProperty(new PropertyDefinition("title", new StringPropertyValue(masterPage.getTitle())));
            // set link order
            link.setProperty(new PropertyDefinition("order", new DoublePropertyValue(0.0)));
            // set uuid
            StringPropertyValue itemRef = new StringPropertyValue(masterPage.getUuid());
            // The reference value carries the "uuidRef" type together with the master page's uuid.
            itemRef.setType("uuidRef");
            link.setProperty(new PropertyDefinition("ItemRef", itemRef));
            // set item type
            link.setProperty(new PropertyDefinition("itemType", new StringPropertyValue("page")));

            // Goes through this class's createItem, so url generation, the uniqueness check and,
            // under the global model, the copying of parent rights all apply. A conflicting url
            // throws here.
            link = createItem(link.getContextItemName(), link);

        } else {
            link = linksToMasterPage.get(0);
        }

        return link;
    }

}
