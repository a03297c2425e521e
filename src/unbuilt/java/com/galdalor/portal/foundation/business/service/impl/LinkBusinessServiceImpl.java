/*
 * Manages navigation links: reading, listing, creating, updating and publishing them, while
 * keeping each link's "generatedUrl" property derived from its parent's URL and its own section
 * name, and keeping "same as parent" access rights aligned down the link tree. Reads go through
 * the DAO or getItems and are then shaped by the inherited transformer. Writes go through the
 * generic superclass, with URL and rights work added before and after that call. Any URL change is
 * checked for uniqueness before it is written, then pushed recursively to child links, and each
 * child gets a cache event. Rights changes on a link flagged SecuritySameAsParent are recomputed
 * from its parent and cascaded depth-first to flagged children.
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
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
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
 * {@link LinkBusinessService} implementation
 */
@Service("linkBusinessService")
public class LinkBusinessServiceImpl extends AbstractGenericBusinessService<Link> implements LinkBusinessService
{
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkBusinessServiceImpl.class );
    /**
     * Configuration key for the per-call cap on links returned by getItems; only
     * setMaxThrottleResults reads it.
     */
    private static final String MAX_RESULTS_KEY =
            "foundation.linkBusinessService.getLinks.throttle.maxResultsSize";

    /**
     * Serves two roles: link-specific queries (URL lookup, URL uniqueness, UUID lookup,
     * references) directly, and generic item access through the cast in getDaoInstance.
     */
    private final LinkDao linkDao;

    /**
     * Upper bound on the page size in getItems; stays at 200 when the configuration value is blank
     * or not an integer.
     */
    private int throttleMaxResults = 200;

    /**
     * Constructor.
     *
     * @param portalDao         {@link PortalDao}
     * @param pItemDao          {@link ItemDao}
     * @param pPortalFoundationDao {@link PortalFoundationDao}
     * @param pLinkDao          {@link LinkDao}
     * @param pSecurityHelper   {@link SecurityHelper}
     * @param pItemHelper       {@link ItemHelper}
     */
    @Autowired
    public LinkBusinessServiceImpl(@Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao<Item> pItemDao, PortalFoundationDao pPortalFoundationDao,
            LinkDao pLinkDao, @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            @Qualifier("itemHelper") ItemHelper pItemHelper,
            @Qualifier("applicationConfiguration") ApplicationConfiguration applicationConfiguration)
    {
        // The superclass keeps these DAOs and helpers and supplies createItem, updateItem,
        // publish, updateRightsInternal, the transformer and the event dispatcher used below.
        super(portalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, pItemHelper);
        this.linkDao = pLinkDao;

        // The throttle is read only here, so a changed configuration value takes effect only in a
        // new instance.
        setMaxThrottleResults( applicationConfiguration );
    }

    /** {@inheritDoc} */
    @Override
    protected Class getGenericClass()
    {
        return Link.class;
    }

    @Override
    public ItemDao<Link> getDaoInstance()
    {
        // The raw cast lets the LinkDao stand in as ItemDao<Link>, so generic lookups such as
        // getByContextItemNameItemName and getChildrenForGlobalModel all reach the same link DAO.
        return (ItemDao) linkDao;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getLink(String pContextItemName, String pItemName, boolean processChildren, int pDepth)
            throws ItemNotFoundException
    {
        // Checked before any lookup, so processChildren=false with a depth other than 1 fails even
        // when the link doesn't exist.
        validateProcessChildrenAndDepth(processChildren, pDepth);

        Link globalModel = getUntransformedLink(pContextItemName, pItemName);
        // The stored link is passed to the transformer, which builds the returned view down to
        // pDepth levels of children.
        return getTransformer().transform(globalModel, processChildren, pDepth);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getUntransformedLink(String pContextItemName, String pItemName)
            throws ItemNotFoundException
    {
        // The context is asserted first, so an unknown context is reported before the link itself
        // is looked up.
        assertContextExists(pContextItemName);
        return getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Link getLink(Filter filter)
            throws ItemNotFoundException
    {
        // use of 'getItems' due to translation from TypeFilter -> SubTypeFilter
        List<Link> links = getItems(null, Sorter.NULL, filter, -1);

        // Depth -1 makes getItems demand at least one filter definition and caps results at the
        // page size. No match gives null. More than one match is treated as a broken uniqueness
        // rule and fails rather than returning the first.
        Link link = null;
        if (links != null && !links.isEmpty())
        {
            if (links.size() > 1)
            {
                LOGGER.error(LogEvents.ERROR.LINK_BUSINESS_SERVICE_UNIQUE_OBJECT);
                throw new FoundationRuntimeException(
                        "Link should be unique for given set of properties defined in filter");
            }
            link = links.iterator().next();
        }
        return link;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Right<? extends Sid>> getRightsForItem(String pContextItemName, String pItemName)
            throws ItemNotFoundException
    {
        assertContextExists(pContextItemName);
        Link link = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        List<Right<? extends Sid>> linkRights = securityHelper.getRightsForItem(link);
        // When the link follows its parent, each ItemRight in the returned list is flagged
        // inherited so callers show it as coming from the parent. Other Right types keep their
        // flag.
        if (link.isSecuritySameAsParent())
        {
            for (Right right : linkRights)
            {
                if (right instanceof ItemRight)
                {
                    right.setInherited(true);
                }
            }
        }
        return linkRights;
    }

    /**
     * Does the same inherited flagging as getRightsForItem, but for an item already in hand, so
     * createItem can read a parent or a new link without another lookup or context check. Non-Link
     * items return their rights untouched.
     */
    @SuppressWarnings("rawtypes")
    private List<Right<? extends Sid>> getRightsForItemInternal(Item item)
            throws ItemNotFoundException
    {
        List<Right<? extends Sid>> itemRights = securityHelper.getRightsForItem(item);

        if (item instanceof Link)
        {
            Link link = (Link) item;
            if (link.isSecuritySameAsParent())
            {
                for (Right right : itemRights)
                {
                    if (right instanceof ItemRight)
                    {
                        right.setInherited(true);
                    }
                }
            }
        }

        return itemRights;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForItem(String pContextItemName, String pItemName,
            List<Right<? extends Sid>> rights) throws FoundationException
    {
        LOGGER.debug("updateRightsForItem {}-{}", pContextItemName, pItemName);

        assertContextExists(pContextItemName);

        // The property definition is passed through as found; null means the link has never stored
        // the flag, and the internal method then creates it.
        Link link = getDaoInstance().getByContextItemNameItemName(pContextItemName, pItemName);
        PropertyDefinition sameAsParentProperty = link.getPropertyDefinition("SecuritySameAsParent");
        updateRightsForItemInternal(link, rights, sameAsParentProperty);

    }

    /**
     * Applies submitted rights, then reconciles them with the parent when the result is inherited,
     * then cascades to children. Step order matters: the inherited check and the cascade both read
     * rights back after the previous write.
     */
    private void updateRightsForItemInternal(Link link, List<Right<? extends Sid>> rights,
            PropertyDefinition sameAsParentProperty) throws FoundationException
    {
        LOGGER.debug("updateRightsForItemInternal {}-{}", link.getContextItemName(), link.getName());
        // Validation runs before the lock check, so malformed rights fail the same way on locked
        // and unlocked links.
        validateRights(link.getContextItemName(), link.getName(), rights);

        // A locked link is rejected before any property or right is written.
        if (link.isLocked())
        {
            throw new ItemLockedException(
                    "The item with contextItemName: " + link.getContextItemName() + " and name " +
                            link.getName() + " cannot be updated because it is locked");
        }

        // The flag is derived from the submitted rights, not taken from the caller; see
        // isSameAsParentRightsCall.
        boolean sameAsParentRightsCall = isSameAsParentRightsCall(link, rights);
        // With no stored flag, a new property is created, persisted and secured at once. An
        // existing property is only corrected in place when its Boolean value disagrees with the
        // derived flag.
        if (sameAsParentProperty == null)
        {
            link.setProperty(new PropertyDefinition("SecuritySameAsParent",
                    new BooleanPropertyValue(sameAsParentRightsCall)));
            getDaoInstance().update(link);
            securityHelper.secureUpdatedItem(link);
        }
        else
        {
            // check if the UI sent the correct value
            Object propertyValue = sameAsParentProperty.getValue().getValue();
            if (propertyValue instanceof Boolean)
            {
                if (((Boolean) propertyValue).booleanValue() != sameAsParentRightsCall)
                {
                    sameAsParentProperty
                            .setValue(new BooleanPropertyValue(sameAsParentRightsCall));
                }
            }
            else
            {
                // A non-Boolean stored value is left as is and only logged.
                LOGGER.warn(LogEvents.WARN.LINK_BUSINESS_TYPE_MISMUCH, link, sameAsParentProperty);
            }
        }

        // The submitted rights are applied as sent. The same-as-parent reconciliation follows only
        // if the stored result comes back inherited.
        super.updateRightsInternal(link, rights);

        // The inherited flag of the first stored item right decides the branch; with no item
        // rights the link is treated as not inherited.
        List<ItemRight<? extends Sid>> newRights = securityHelper.getItemRightsForItem(link);
        Boolean newRightsInherited = false;
        if (!newRights.isEmpty())
        {
            newRightsInherited = newRights.get(0).getInherited();
        }
        if (newRightsInherited)
        {
            List<Right<? extends Sid>> updateRights = new ArrayList<Right<? extends Sid>>();
            // When the parent is the context item, the stored rights are reapplied unchanged.
            // Otherwise the parent link's rights are compared with them and only the differences
            // are written.
            if (link.getContextItemName().equals(link.getParentItemName())) {
                updateRights.addAll(newRights);
            } else {

                Link parentLink = getDaoInstance().getByContextItemNameItemName(link.getContextItemName(), link.getParentItemName());

                List<ItemRight<? extends Sid>> parentRights =  securityHelper.getItemRightsForItem(parentLink);
                updateRights = calculateRightsForSameAsParentUpdate(parentRights, newRights);

            }
            updateRightsInternal(link, updateRights);

        }

        // Check if we are updating the rights for the master page root link.
        // If we are do not cascade the sharing to all the master page links.
        if("masterpage_root".equals(link.getName()))
        {
            LOGGER.debug("Master Page Root Link, not cascading rights to master page links.");
        }
        else
        {
            // Rights are read again after the possible reconciliation, so the cascade pushes what
            // is now stored, not what was submitted.
            newRights = securityHelper.getItemRightsForItem(link);
            cascadeUpdateRightsForLink(link, newRights);
        }
    }

    /**
     * Update rights for item for duplicated item.
     *
     * @param link                       link to be updated
     * @param rights                     rights to be updated
     * @param sameAsParentProperty       same as parent property
     * @throws FoundationException if an error occurs
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForItemDuplicated(Link link, List<Right<? extends Sid>> rights,
           PropertyDefinition sameAsParentProperty)
           throws FoundationException
    {
         // Takes the same path as updateRightsForItem, but the caller supplies the link and its
         // property, so no context check or lookup happens here.
         LOGGER.debug("updateRightsForItemDuplicated {}-{}", link.getContextItemName(), link.getName());
         updateRightsForItemInternal(link, rights, sameAsParentProperty);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isSameAsParentRightsCall(Link link, List<Right<? extends Sid>> updateRights)
    {
        // True only when every submitted ItemRight sets NONE for a principal the link already
        // holds, one per principal. Example: current rights for A and B, submitted A:NONE and
        // B:NONE gives true. Submitted A:NONE and B:VIEW, or only A:NONE, gives false.
        boolean isSameAsParentRightsCall = false;

        List<ItemRight<? extends Sid>> currentRights = securityHelper.getItemRightsForItem(link);
        // Keyed by principal, so duplicate submissions for the same principal collapse to the last
        // one before the size comparison.
        Map<Sid, ItemRight> updateItemRightsMap = new HashMap<Sid, ItemRight>();
        for (Right updateRight : updateRights)
        {
            if (updateRight instanceof ItemRight<?>)
            {
                updateItemRightsMap.put(updateRight.getSid(), (ItemRight<? extends Sid>) updateRight);
            }
        }

        // A count mismatch means the submission adds or drops principals, so it can't be a
        // same-as-parent call.
        if (currentRights.size() == updateItemRightsMap.size())
        {
            for (ItemRight currentRight : currentRights)
            {
                if (updateItemRightsMap.containsKey(currentRight.getSid()))
                {
                    if (SecurityProfile.NONE.equals(
                            updateItemRightsMap.get(currentRight.getSid()).getSecurityProfile()))
                    {
                        updateItemRightsMap.remove(currentRight.getSid());
                    }
                }
            }
            // if there are no right left in the map after the removals of the NONE rights then all
            // the current rights match one-to-one the update rights so this is a sameAsParentCall
            if (updateItemRightsMap.isEmpty())
            {
                isSameAsParentRightsCall = true;
            }
        }
        return isSameAsParentRightsCall;
    }

    @Override
    public Link getLinkByUrl(String url) throws ItemNotFoundException
    {
        // Lookup by stored URL; a null result becomes ItemNotFoundException instead of returning
        // null.
        Link link = linkDao.getByUrl(url);
        if (link == null)
        {
            LOGGER.debug("Could not find link for url {}", url);
            throw new ItemNotFoundException("No link found for url '" + url + "'");
        }

        // Transformed without children at depth -1, without going through
        // validateProcessChildrenAndDepth.
        return getTransformer().transform(link, false, -1);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinks(String pContextItemName, Sorter pSorter, Filter pFilter, int pDepth)
            throws ItemNotFoundException
    {
        return getItems(pContextItemName, pSorter, pFilter, pDepth);
    }

    @Override
    public void refreshLinkTreeRights(String portalName) throws FoundationException
    {
        // Root links are those whose parent item name is the portal itself.
        FieldFilterDefinition<String> parentItemNameFilterDefinition
            = new FieldFilterDefinition<String>("parentItemName",
                    FilterDefinition.ComparisonParameter.EQUALS, portalName);

        Filter filter = new Filter();
        filter.addFilterDefinition(parentItemNameFilterDefinition);

        // No sorter is passed, so root links come back in DAO order.
        List<Link> rootLinks = linkDao.get(portalName, null, filter);

        for (Link link : rootLinks)
        {
            List<ItemRight<? extends Sid>> itemRights = securityHelper.getItemRightsForItem(link);
            // Only roots whose first item right is inherited are cascaded; their stored rights
            // become the target for every flagged descendant.
            if (itemRights != null && !itemRights.isEmpty() && itemRights.get(0).getInherited())
            {
                cascadeUpdateRightsForLink(link, itemRights);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cascadeUpdateRightsForLink(Link pLink, List<ItemRight<? extends Sid>> pParentRights)
            throws FoundationException
    {
        // Depth-first walk over direct children. Flagged, unlocked children get the difference
        // between pParentRights and their own rights, then the walk recurses into them.
        LOGGER.debug("cascadeUpdateRightsForLink {}-{}", pLink.getContextItemName(), pLink.getName());

        List<Link> children = getDaoInstance().getChildrenForGlobalModel(pLink.getName(), pLink.getContextItemName());

        for (Link childLink : children)
        {
            // Children without the flag are skipped together with their whole subtree, which keeps
            // its own rights.
            if (childLink.isSecuritySameAsParent())
            {
                // One locked flagged child throws and ends the cascade for all children not yet
                // visited.
                if (childLink.isLocked())
                {
                    throw new ItemLockedException("The item with contextItemName: " + childLink.getContextItemName()
                            + " and name "
                            + childLink.getName() + " cannot be updated because it is locked");
                }

                List<ItemRight<? extends Sid>> childRights = securityHelper.getItemRightsForItem(childLink);
                // Old rights are captured before the update so the dispatched event carries both
                // states.
                List<Right<? extends Sid>> oldRights = securityHelper.getRightsForItem(childLink);
                List<Right<? extends Sid>> updateRights = calculateRightsForSameAsParentUpdate(pParentRights,
                        childRights);

                // No update and no event when the child already matches; the walk still descends
                // into it.
                if (!updateRights.isEmpty())
                {
                    updateRightsInternal(childLink, updateRights);

                    Event event = new UpdateItemRightsEvent(childLink.getContextItemName(), childLink.getName(),
                            securityHelper.getCurrentUser().getUsername(), oldRights, updateRights, childLink);
                    getEventDispatcher().dispatchEvent(event);
                }

                // The original parent rights are passed down, not the child's, so every flagged
                // descendant converges on the same set.
                cascadeUpdateRightsForLink(childLink, pParentRights);
            }
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getItems(String pContextItemName, Sorter pSorter, Filter pFilter, int pDepth)
            throws ItemNotFoundException
    {
        // Needs a non-null filter, and with depth -1 at least one filter definition. Sort and
        // field-filter definitions are converted before the query, and paging is applied in memory
        // afterwards.
        assertContextExists(pContextItemName);
        if (pFilter == null)
        {
            LOGGER.debug("One or more parameters are required");
            throw new FoundationIllegalArgumentException("One or more parameters are required");
        }
        List<FilterDefinition> filterDefinitions = pFilter.getFilterDefinitions();

        // filterDefinitions cannot be empty when depth is -1
        if (pDepth == -1 && filterDefinitions.isEmpty())
        {
            LOGGER.debug("One or more parameters are required");
            throw new FoundationIllegalArgumentException("One or more parameters are required");
        }

        // convert T to T1 in sorterList and filterList
        if (pSorter != null && !pSorter.getSorterDefinitions().isEmpty())
        {
            // Only the definition lists are handed to the conversion helper; nothing is assigned
            // back in this method.
            ConversionHelper
                    .convertTypeSorterToSubTypeSorter((pSorter).getSorterDefinitions());
        }
        if (!pFilter.getFieldFilterDefinitions().isEmpty())
        {
            ConversionHelper
            .convertTypeFilterToSubTypeFilter(pFilter.getFieldFilterDefinitions());
        }
        // filterFieldDefinitions are to be handled using two types of filter
        // definitions
        Filter filterToUse = null;
        // The new filter carries only the definitions, with offset 0 and size 0, so the DAO
        // returns every match and paging happens in the loop below.
        filterToUse = new Filter(filterDefinitions.toArray(new FilterDefinition[filterDefinitions
                .size()]), 0, 0);

        Integer offset = pFilter.getOffset();
        if (offset == null)
        {
            offset = 0;
        }

        // Missing, zero, negative or too-large sizes fall back to the cap. Example: a cap of 200
        // with a requested size of 500 gives 200, and a size of 0 also gives 200.
        Integer pageSize = pFilter.getPageSize();
        if (pageSize == null || pageSize <= 0 || pageSize > throttleMaxResults)
        {
            pageSize = throttleMaxResults;
        }

        List<Link> globalModels = getDaoInstance().get(pContextItemName, pSorter, filterToUse);
        if (pSorter == null || pSorter.getSorterDefinitions().isEmpty())
        {
            // Without sort definitions, results are put in item order so that paging by offset is
            // repeatable.
            Collections.sort(globalModels, ItemOrderComparator.INSTANCE);
        }
        List<Link> presentationModel = new ArrayList<Link>();
        int presentationSize = 0;
        // Takes at most pageSize links starting at offset. Example: 15 matches, offset 10, size
        // 200 gives indices 10 to 14; an offset beyond the end gives an empty list. Each link is
        // transformed with children down to pDepth.
        for (int i = offset; i < globalModels.size() && presentationSize < pageSize; i++, presentationSize++)
        {
            Link globalModElement = globalModels.get(i);
            presentationModel.add(getTransformer().transform(globalModElement, true, pDepth));
        }
        return presentationModel;
    }

    /**
     * Calculates a list of rights that needs to be added/updated to a child link from it's parent,
     * in order to achieve same as parent state.
     *
     * @param parentRights rights of the parent link
     * @param childRights rights of the child link
     * @return list of rights to be updated on a child link
     */
    private List<Right<? extends Sid>> calculateRightsForSameAsParentUpdate(
            List<ItemRight<? extends Sid>> parentRights, List<ItemRight<? extends Sid>> childRights)
    {
        // Returns parent rights the child lacks or holds with a different profile, plus NONE for
        // child principals the parent lacks. Example: parent {A:EDIT, B:VIEW}, child {A:VIEW,
        // C:EDIT} gives A:EDIT, B:VIEW, C:NONE.
        List<Right<? extends Sid>> updateRights = new ArrayList<Right<? extends Sid>>();

        Map<Sid, ItemRight> childRightsMap = new HashMap<Sid, ItemRight>();
        for (ItemRight childRight : childRights)
        {
            childRightsMap.put(childRight.getSid(), childRight);
        }

        // A principal present on both sides with an equal profile adds nothing to the result.
        for (ItemRight<? extends Sid> parentRight : parentRights) {
            if (childRightsMap.containsKey(parentRight.getSid())) {
                if (!parentRight.getSecurityProfile().equals(childRightsMap.get(parentRight.getSid())
                        .getSecurityProfile())) {
                    updateRights.add(parentRight);
                }
            } else {
                childRightsMap.put(parentRight.getSid(), parentRight);
                updateRights.add(parentRight);
            }
        }

        // The linear scan over parent rights finds child principals the parent doesn't grant, and
        // each gets an explicit NONE.
        for (ItemRight childRight : childRights) {
            boolean rightFound = false;
            for (ItemRight parentRight : parentRights) {
                if (childRight.getSid().equals(parentRight.getSid())) {
                    rightFound = true;
                    break;
                }
            }
            if (!rightFound) {
                updateRights.add(new ItemRight(childRight.getName(), childRight.getSid(),
                        SecurityProfile.NONE));
            }
        }

        return updateRights;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link createItem(String pContextItemName, Link pLink) throws FoundationException
    {
        // The context is set first because URL generation reads it.
        pLink.setContextItemName(pContextItemName);
        // The URL is generated and checked before anything is stored, so a duplicate URL throws
        // ItemConflictException and no link is created.
        String generatedUrl = generateAndValidate(pLink);
        pLink.setProperty(new PropertyDefinition(("generatedUrl"), new StringPropertyValue(generatedUrl)));

        // In the global model, a new link follows its parent by default unless the caller supplied
        // the flag.
        if (securityHelper.isUsingGlobalModel()
                && pLink.getProperty("SecuritySameAsParent") == null)
        {
            pLink.setProperty(new PropertyDefinition("SecuritySameAsParent",
                    new BooleanPropertyValue(true)));
        }

        Link newLink = super.createItem(pContextItemName, pLink);

        // Outside the global model no rights are merged, and the created link is returned as
        // stored.
        if (!securityHelper.isUsingGlobalModel())
        {
            return newLink;
        }

        // take the rights from the parent unless the parent is the context item itself
        if (!newLink.getContextItemName().equals(newLink.getParentItemName())
                && newLink.getParentItemName() != null)
        {
            // A parent object already loaded on the new link is read directly. Otherwise the
            // parent is looked up by name, which also asserts the context.
            List<Right<? extends Sid>> parentRights;
            if (newLink.getParentItem() != null)
            {
                parentRights = getRightsForItemInternal(newLink.getParentItem());
            }
            else
            {
                parentRights =  getRightsForItem(newLink.getContextItemName(), newLink.getParentItemName());
            }

            // Rights of the new link are read after creation, so they include anything the
            // superclass assigned.
            List<Right<? extends Sid>> rights = getRightsForItemInternal(newLink);

            // merge items that already have ItemRight values with those from parent item and saves
            // item in the database with these values
            securityHelper.mergeRightsFromParent(parentRights, rights);

            // The merged list is written back through the security helper as creation-time rights.
            securityHelper.updateRightsDuringCreation(newLink, rights);
        }

        return newLink;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void publish(Link pItem, PublishResultItem pPublishResultItem)
    {
        try
        {
            // The URL is regenerated at publish time, so a parent or section change since creation
            // is reflected, and its uniqueness is checked again.
            String generatedUrl = generateAndValidate(pItem);
            pItem.setProperty(new PropertyDefinition(("generatedUrl"), new StringPropertyValue(generatedUrl)));

            ItemHandler<Link> handler = getItemHandler(pItem);
            // The item handler checks the order property before the superclass publishes.
            handler.validateOrderProperty(pItem);

            super.publish(pItem, pPublishResultItem);
        }
        catch (ItemConflictException e)
        {
            // A URL conflict is not thrown to the caller; it is recorded on the publish result as
            // an ERROR log of type DUPLICATE_GENERATED_URL, and the link is not published. Other
            // exceptions propagate.
            LOGGER.debug("Could not publish link {}, generated url would conflict with existing url", pItem.getName());
            pPublishResultItem.addLog(
                    new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
                            PublishResultItemLogType.DUPLICATE_GENERATED_URL,
                            "Error publishing " + pItem.getType()
                                    + " " + getItemTitleOrName(pItem)
                                    + " because it will lead to a duplicate generated URL"));
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link updateItem(String pContextItemName, String linkName, Link delta) throws FoundationException
    {
        LOGGER.debug("updateItem {}-{}", pContextItemName, linkName);

        // The old parent name is captured before the update, because the later rights and cache
        // steps fire only when the parent changed.
        Link oldLink = linkDao.getByContextItemNameItemName(pContextItemName, linkName);
        String oldParentItemName = oldLink.getParentItemName();

        // Runs before the superclass update so the delta already carries any new generatedUrl, and
        // child URLs are rewritten in the same transaction.
        updateGeneratedUrlPropertyOnDelta(oldLink, delta);

        Link updatedLink = super.updateItem(pContextItemName, linkName, delta);

        // Rights are recomputed only in the global model, for a link now under a different link
        // (not the context item) that follows its parent. The difference from the new parent is
        // written, and then stored rights are cascaded.
        if (securityHelper.isUsingGlobalModel() &&
                    !updatedLink.getContextItemName().equals(updatedLink.getParentItemName())
                && updatedLink.getParentItemName() != null
                && !updatedLink.getParentItemName().equals(oldParentItemName)
                && updatedLink.isSecuritySameAsParent())
        {
            Link parentLink = getDaoInstance().getByContextItemNameItemName(pContextItemName, updatedLink.getParentItemName());
            List<ItemRight<? extends Sid>> parentRights =  securityHelper.getItemRightsForItem(parentLink);
            List<ItemRight<? extends Sid>> currentRights =  securityHelper.getItemRightsForItem(updatedLink);

            List<Right<? extends Sid>> updateRights = calculateRightsForSameAsParentUpdate(parentRights, currentRights);
            securityHelper.updateRights(updatedLink, updateRights);
            cascadeUpdateRightsForLink(updatedLink, securityHelper.getItemRightsForItem(updatedLink));
        }

        // We need to reset rights to the children of this link because the rights may change depending on the link hierarchy.
        // Clear the caches of all nested links so they get new rights.
        if (updatedLink.getParentItemName() != null && !updatedLink.getParentItemName().equals(oldParentItemName))
        {
            // Any parent change, in any security model, dispatches cache events for the whole
            // subtree, because descendants' rights and URLs depend on the hierarchy.
            clearCachesForChildren(updatedLink.getContextItemName(), updatedLink.getName());
        }

        return updatedLink;
    }

    /**
     * Used to verify that the generated url for a {@link Link} is unique.
     *
     * @param newLink the link to be validated.
     * @param generatedUrl the generated url that has to be unique, this is the computed property
     * @throws ItemConflictException if generatedUrl already exists on an other link.
     */
    private void validateGeneratedUrl(Link newLink, String generatedUrl) throws ItemConflictException
    {
        LOGGER.debug("Validating generated url: {}", generatedUrl);
        // The link itself is passed so the DAO can leave it out when checking whether another link
        // already holds the URL.
        if (!linkDao.isUrlUnique(generatedUrl, newLink))
        {
            throw new ItemConflictException("Generated url '" + generatedUrl + "' is already assigned to other link");
        }
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateGeneratedUrls(String portalName) throws ItemConflictException
    {
        // Replaces the part before the first '/' of each stored generatedUrl with the portal name.
        // Example: portal "shop" and "old/news/sports" gives "shop/news/sports". A value with no
        // '/' makes substring(-1) throw.
        List<Link> linksToUpdate = linkDao.getAllLinksWithGeneratedUrlProperty(portalName);

        for (Link linkToUpdate : linksToUpdate)
        {
            String oldGeneratedUrl = (String) linkToUpdate.getProperty("generatedUrl").getInternalValue();
            String generatedUrl = portalName + oldGeneratedUrl.substring(oldGeneratedUrl.indexOf('/'));
            linkToUpdate.getPropertyDefinition("generatedUrl").setValue(new StringPropertyValue(generatedUrl));
        }
    }

    /**
     * Calculates the 'generatedUrl' property of a link based on the 'generatedUrl' property of the parent and the
     * sectionName property of the link itself.
     *
     * @param existingLink link to be updated
     * @param delta        delta containing changes
     * @throws FoundationException if an error occurs
     */
    private void updateGeneratedUrlPropertyOnDelta(Link existingLink, Link delta)
            throws FoundationException
    {
        String pContextItemName = existingLink.getContextItemName();
        String linkName = existingLink.getName();
        String parentLinkName;
        // A delta without a parent name keeps the existing parent, so the URL is derived from the
        // parent the link will have after the update.
        if (delta.getParentItemName() == null)
        {
            parentLinkName = existingLink.getParentItemName();
        }
        else
        {
            parentLinkName = delta.getParentItemName();
        }

        Link parentLink;
        try
        {
            parentLink = linkDao.getByContextItemNameItemName(pContextItemName, parentLinkName);
        }
        catch (ItemNotFoundException ex)
        {
            // if the delta contains a generatedUrl, we must not update the value if the parent link could not be found
            LOGGER.debug("Parent link could not be found to generate 'generatedUrl'!", ex);
            return;
        }

        // The section name comes from the delta when it has one, otherwise from the existing link.
        // Each lookup falls back as described in getSectionNameProperty.
        String deltaSectionNameOfLink = getSectionNameProperty(pContextItemName, linkName, delta);
        String sectionNameOfLink = getSectionNameProperty(pContextItemName, linkName, existingLink);
        String sectionProperty;
        if (deltaSectionNameOfLink == null)
        {
            sectionProperty = sectionNameOfLink;
        }
        else
        {
            sectionProperty = deltaSectionNameOfLink;
        }

        // Example: parent URL "portal/news", section "sports" gives "portal/news/sports".
        String newGeneratedUrl = createGeneratedUrlPropertyValue(parentLink, linkName, sectionProperty);

        String currentGeneratedUrl = (String) existingLink.getProperty("generatedUrl").getValue();
        // Nothing is validated or written when the URL is unchanged, so children are only
        // rewritten on a real change.
        if (!currentGeneratedUrl.equals(newGeneratedUrl))
        {
            // test for unique value
            validateGeneratedUrl(existingLink, newGeneratedUrl);
            delta.setProperty(new PropertyDefinition("generatedUrl", new StringPropertyValue(newGeneratedUrl)));

            // If the url changes, the children url must change as well
            updateGeneratedUrlPropertyForChildren(pContextItemName, linkName, newGeneratedUrl);
        }
    }

    /**
     * Rewrites every descendant's URL as parent URL, then '/', then section name, depth-first.
     * Each child is stored before its own children are visited.
     */
    private void updateGeneratedUrlPropertyForChildren(String pContextItemName, String parentLinkName, String newGeneratedUrl)
            throws FoundationException
    {
        List<? extends Item> children = linkDao.getChildrenForGlobalModel(parentLinkName, pContextItemName);
        for (Item item : children)
        {
            if (item instanceof Link)
            {
                Link child = (Link) item;
                String childName = child.getName();
                // A fresh delta per child, so only generatedUrl is changed on it.
                Link deltaForChildUpdate = (Link) getItemHelper().createDeltaForT(child);
                String sectionName = getSectionNameProperty(pContextItemName, childName, child);
                // Example: new parent URL "portal/info" and child section "team" gives
                // "portal/info/team". Unlike createGeneratedUrlPropertyValue, this join has no
                // check for an empty parent URL.
                String childGeneratedUrl = String.format("%s/%s", newGeneratedUrl, sectionName);

                // test for unique value
                validateGeneratedUrl(child, childGeneratedUrl);

                deltaForChildUpdate.setProperty(new PropertyDefinition("generatedUrl", new StringPropertyValue(childGeneratedUrl)));
                // use default implementation which does not reset caches
                super.updateItem(pContextItemName, childName, deltaForChildUpdate);

                // The recursion passes the child's new URL, so grandchildren are built from it.
                updateGeneratedUrlPropertyForChildren(pContextItemName, childName, childGeneratedUrl);

                // dispatch event to clear caches - hence: the old generated URL is used to remove item from the caches
                Event event = new NonAuditableItemUpdateEvent(child);
                // The event is dispatched after the whole subtree below the child has been
                // rewritten.
                getEventDispatcher().dispatchEvent(event);
            }
        }
    }

    /**
     * Walks the whole subtree depth-first and dispatches one cache event per descendant link;
     * nothing is written.
     */
    private void clearCachesForChildren(String pContextItemName, String pParentLinkName)
    {
        List<? extends Item> children = linkDao.getChildrenForGlobalModel(pParentLinkName, pContextItemName);
        for (Item item : children)
        {
            if (item instanceof Link)
            {
                Link child = (Link) item;
                // dispatch event to clear caches - hence: the old generated URL is used to remove item from the caches
                Event event = new NonAuditableItemUpdateEvent(child);
                getEventDispatcher().dispatchEvent(event);

                clearCachesForChildren(pContextItemName, child.getName());
            }
        }
    }

    /**
     * The section name is used, or the link name when it is null. It is prefixed with the parent's
     * URL only when that URL has text. Example: no parent and section "about" gives "about".
     */
    private String createGeneratedUrlPropertyValue(Link parentLink, String linkName, String sectionName)
    {
        String generatedUrl;

        // if sectionName is null
        if (sectionName == null)
        {
            generatedUrl = linkName;
        }
        else
        {
            generatedUrl = sectionName;
        }

        if (parentLink != null)
        {
            String generatedUrlOfParent = getGeneratedUrlProperty(parentLink);
            if (StringUtils.hasText(generatedUrlOfParent))
            {
                generatedUrl = String.format("%s/%s", generatedUrlOfParent, generatedUrl);
            }
        }

        return generatedUrl;
    }

    /**
     * Validate the input values of pProcessChildren and pDepth parameters.
     *
     * @param pProcessChildren whether or not to process child item
     * @param pDepth           how deep relationships to process
     */
    private void validateProcessChildrenAndDepth(boolean pProcessChildren, int pDepth)
    {
        // Example: processChildren=false with depth 0 or 2 throws; processChildren=true passes
        // with any depth.
        if (!pProcessChildren && pDepth != 1)
        {
            LOGGER.debug(
                    "When the processChildren parameter is false, the depth parameter cannot have any value other than 1");
            throw new FoundationIllegalArgumentException(
                    "When the processChildren parameter is false, the depth parameter cannot have any value other than 1");
        }
    }

    private String getSectionNameProperty(String contextName, String linkName, Link link)
    {
        // Fallback order: the link's own sectionName property, then the stored link's, then the
        // link's name if it has text, then the linkName argument.
        BasePropertyValue<String> sectionName = link.getProperty("sectionName");
        if (sectionName == null)
        {
            // retrieve sectionName from the stored link
            try
            {
                // The lookup uses the link's own name, not linkName; a missing stored link is only
                // logged.
                Link retLink = linkDao.getByContextItemNameItemName(contextName, link.getName());
                sectionName = retLink.getProperty("sectionName");
            }
            catch (ItemNotFoundException ex)
            {
                LOGGER.debug("item not found: '{}'", link.getName());
            }
        }

        String sectionNameValue;
        if (sectionName == null)
        {
            if (StringUtils.hasText(link.getName()))
            {
                sectionNameValue = link.getName();
            }
            else
            {
                sectionNameValue = linkName;
            }
        }
        else
        {
            // A property that exists but holds null yields null here, and callers then fall back
            // to the link name.
            sectionNameValue = sectionName.getValue();
        }
        return sectionNameValue;
    }

    /**
     * This method gets the 'generatedUrl' property of the provided link. If the link's parent is the
     * context item, the context item name is returned instead.
     *
     * @param link the link whose 'generatedUrl' property needs to be read
     * @return the generated url, or null if the link has no 'generatedUrl' value
     */
    public String getGeneratedUrlProperty(Link link)
    {
        // Example: a link "home" in context "portal" whose parent is the context returns "portal",
        // whatever it stores; a deeper link returns its stored URL. A missing or blank stored
        // value gives null.
        BasePropertyValue<String> generatedUrl = link.getProperty("generatedUrl");
        if (generatedUrl == null || !StringUtils.hasText(generatedUrl.getValue()))
        {
            return null;
        }
        else
        {
            if (link.getContextItemName().equals(link.getParentItemName()))
            {
                return link.getContextItemName();
            }
            else
            {
                return generatedUrl.getValue();
            }
        }
    }

    /**
     * Retrieves the links for the given UUIDs and transforms them.
     *
     * @param pUuidList           list of Link UUIDs
     * @param pProcessChildren    whether or not to process child items
     * @param pDepth              how deep relationships to process
     * @return list of links
     * @throws ItemNotFoundException if a link cannot be found
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinksForUuids(List<String> pUuidList, boolean pProcessChildren, int pDepth)
            throws ItemNotFoundException
    {
        // One DAO call for all UUIDs; each result is transformed with the same children and depth
        // settings, in the order the DAO returns them.
        List<Link> untransformedLinks = linkDao.getLinksForUuids(pUuidList);
        List<Link> transformedLinks = new ArrayList<Link>(untransformedLinks.size());
        for (Link link : untransformedLinks)
        {
            Link transformedLink = getTransformer().transform(link, pProcessChildren, pDepth);
            transformedLinks.add(transformedLink);
        }

        return transformedLinks;
    }

    /**
     * Method to generate URL for given link.
     *
     * @param link {@link Link}
     * @return generated url value
     */
    private String generateUrlFor(Link link)
    {
        String contextItemName = link.getContextItemName();
        String linkName = link.getName();

        Link parentLink = null;
        // A missing parent is only logged; the URL is then built without a parent prefix.
        if (link.getParentItemName() != null) {
            try {
                parentLink = linkDao.getByContextItemNameItemName(contextItemName,
                        link.getParentItemName());
            } catch (ItemNotFoundException e) {
                LOGGER.debug("Parent link not found for link: " + linkName);
            }
        }

        String sectionNameOfLink = getSectionNameProperty(contextItemName, linkName, link);
        String generatedUrl = createGeneratedUrlPropertyValue(parentLink, linkName,
                sectionNameOfLink);

        if (StringUtils.hasText(generatedUrl))
        {
            // A plain prefix test on the text. Example: context "portal" and "about" gives
            // "portal/about", while "portal/about" is left unchanged.
            if (!generatedUrl.startsWith(contextItemName)) {
                generatedUrl = contextItemName + "/" + generatedUrl;
            }

        }
        return generatedUrl;
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getContextAsPerUrl (String pUrl) throws ItemNotFoundException {
        return linkDao.getContextAsPerUrl(pUrl);
    }


    private void setMaxThrottleResults( ApplicationConfiguration applicationConfiguration )
    {
        // Missing or blank keeps 200 with an info log; a non-integer keeps 200 with a warning. Any
        // parsed integer is taken as is.
        String sThrottleMaxResults =
                applicationConfiguration.getString( MAX_RESULTS_KEY );
        if ( StringUtils.hasText( sThrottleMaxResults ) )
        {
            try
            {
                throttleMaxResults = Integer.parseInt( sThrottleMaxResults );
            }
            catch ( NumberFormatException nfe )
            {
                LOGGER.warn( LogEvents.WARN.LINK_BUSINESS_SERVICE_NUMBER_FORMAT_EXCEPTION,
                        sThrottleMaxResults, throttleMaxResults );
            }
        }
        else
        {
            LOGGER.info( "Missing configuration value! No value for key '" + MAX_RESULTS_KEY
                    + "' was found. Defaulting to: " + throttleMaxResults );
        }
    }

    /**
     * Method to generate URL for given Link and validate it to ensure uniqueness.
     *
     * @param link {@link Link}
     * @return generated url
     * @throws ItemConflictException if the generated URL is not unique
     */
    private String generateAndValidate(Link link) throws ItemConflictException
    {
        // Generation and the uniqueness check together, used by createItem and publish, so both
        // reject a URL held by another link.
        String generatedUrl = generateUrlFor(link);
        validateGeneratedUrl(link, generatedUrl);
        return generatedUrl;
    }

    /**
     * Method to set a section name that leads to a unique generated url.
     *
     * @param pLink           the link to set the section name on
     * @param pSelectionName selection name
     * @param pIncrementValue the value used to construct the section name
     * @return link with section name set
     */
    @Override
    public Link setUnassignedSelectionLinkName(Link pLink, String pSelectionName, int pIncrementValue )
    {
        // Example: selection name "Section", increment 1. If the current URL is taken, sectionName
        // becomes "Section1" and the check repeats with 2; if that is also taken, "Section2", and
        // so on. The same link object is returned once a URL is unique.
        String generatedUrl = generateUrlFor( pLink );

        if ( !linkDao.isUrlUnique( generatedUrl, pLink ) )
        {
            pLink.setProperty( new PropertyDefinition( ("sectionName"), new StringPropertyValue(
                    pSelectionName + pIncrementValue ) ) );

            pIncrementValue++;
            pLink = setUnassignedSelectionLinkName( pLink, pSelectionName, pIncrementValue );
        }

        return pLink;
    }

    /**
     * Retrieves a list of {@link Link}s with ItemRef in them that point to the target Item reference
     * which has the uuid passed in as a parameter.
     *
     * @param pReferencedUuid target Item reference uuid to use for the lookup
     * @return a list of all links that contain links referring to the target Item reference
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Link> getLinksReferringTo( String pReferencedUuid )
    {
        return linkDao.getLinksReferringTo( pReferencedUuid );
    }

    @Override
    @Transactional(readOnly = false, noRollbackFor = Exception.class)
    public Link createMissingMasterPageLink( Page masterPage ) throws FoundationException
    {
        // Lookup by the master page's UUID; any existing link referring to it is reused, the first
        // one returned by the DAO.
        List<Link> linksToMasterPage = getLinksReferringTo(masterPage.getUuid());
        if(linksToMasterPage.isEmpty())
        {
            Link link = new Link();
            // A random UUID gives the new link a name no other link holds.
            link.setName( "link_" + UUID.randomUUID().toString() );
            link.setContextItemName( masterPage.getContextItemName() );
            // Placed under "masterpage_root" with the same-as-parent flag, so createItem's
            // parent-rights merge can apply, and later rights edits on that root don't cascade.
            link.setParentItemName("masterpage_root");
            link.setProperty(new PropertyDefinition("SecuritySameAsParent",
                    new BooleanPropertyValue( true )));
            link.setProperty( new PropertyDefinition( ( "sectionName" ), new StringPropertyValue( masterPage.getName() ) ) );
            link.setProperty( new PropertyDefinition( ( "title" ), new StringPropertyValue( masterPage.getTitle() ) ) );
            // The page's order is copied when set; otherwise 0.0 is used.
            link.setProperty( new PropertyDefinition( ( "order" ), masterPage.getOrder() != null ? masterPage.getOrder() :
                new DoublePropertyValue(0.0) ));
            StringPropertyValue itemRef = new StringPropertyValue(masterPage.getUuid());
            itemRef.setType( "uuidRef" );
            // An ItemRef typed "uuidRef" points at the master page; it is how getLinksReferringTo
            // finds this link later.
            link.setProperty( new PropertyDefinition( ( "ItemRef" ), itemRef ) );
            link.setProperty(new PropertyDefinition( ( "itemType" ), new StringPropertyValue( "page" ) ));
            // Created through this class's createItem, so the URL is generated and checked for
            // uniqueness and parent rights are merged.
            return createItem( link.getContextItemName(), link );
        }
        else
        {
            return linksToMasterPage.get(0);
        }
    }
}
