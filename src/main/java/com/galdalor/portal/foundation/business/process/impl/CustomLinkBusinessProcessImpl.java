package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.ContentBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.transformers.TransformationHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;
import com.galdalor.portal.manager.versioning.WarnLogEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("customLinkBusinessProcess")
public class CustomLinkBusinessProcessImpl implements CustomLinkBusinessProcess {

    private static final StrictLogger LOG = LoggerFactory.PM.logger(CustomLinkBusinessProcessImpl.class);

    @Autowired
    TransformationHelper transformationHelper;

    // services
    private final PortalBusinessService portalBusinessService;
    private final ItemBusinessService itemBusinessService;

    private final LinkBusinessProcess linkBusinessProcess;
    private final LinkBusinessService linkBusinessService;

    private final ItemBusinessService<Page> pageBusinessService;
    private final ItemBusinessService<Container> containerBusinessService;
    private final ItemBusinessService<Widget> widgetBusinessService;
    private final ContentBusinessService contentBusinessService;
    private final PortalCatalogBusinessProcess portalCatalogBusinessProcess;
    private final SecurityHelper securityHelper;
    
    //DAOs
    private final LinkDao linkDao;
    
    /**
     * Set by duplication and never read in the code here; as a field of a shared service it is
     * shared by all callers at once.
     */
    private String sectionName = null;



    /**
     * Constructor.
     *
     * @param pPortalBusinessService        portal business service
     * @param pPageBusinessService          page business service
     * @param pContainerBusinessService     container business service
     * @param pWidgetBusinessService        widget business service
     * @param pLinkBusinessProcess          link business process
     * @param pLinkBusinessService          link business service
     * @param pItemBusinessService          item business service
     * @param pContentBusinessService       content business service
     * @param pPortalCatalogBusinessProcess portal catalog business process
     * @param pSecurityHelper               security helper
     * @param pLinkDao                      link DAO
     */
    @Autowired
    public CustomLinkBusinessProcessImpl(
            @Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService,
            @Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("containerBusinessService") final ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("widgetBusinessService") final ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("linkBusinessProcess") final LinkBusinessProcess pLinkBusinessProcess,
            @Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService,
            @Qualifier("itemBusinessService") final ItemBusinessService pItemBusinessService,
            @Qualifier("contentBusinessService") final ContentBusinessService pContentBusinessService,
            @Qualifier("portalCatalogBusinessProcess") final PortalCatalogBusinessProcess pPortalCatalogBusinessProcess,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            @Qualifier("linkDao") final LinkDao pLinkDao) {
        this.portalBusinessService = pPortalBusinessService;
        this.pageBusinessService = pPageBusinessService;
        this.containerBusinessService = pContainerBusinessService;
        this.widgetBusinessService = pWidgetBusinessService;
        this.linkBusinessProcess = pLinkBusinessProcess;
        this.linkBusinessService = pLinkBusinessService;
        this.itemBusinessService = pItemBusinessService;
        this.contentBusinessService = pContentBusinessService;
        this.portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
        this.securityHelper = pSecurityHelper;
        this.linkDao = pLinkDao;
    }

    /**
     * Getting list of item references for a given link item and its children link items (if any).
     *
     * @param pLink        given link item (Link item like pageLinks)
     * @param pItemRefList item reference list to append
     */
    private void getListOfItemRefs(final Link pLink, final Set<String> pItemRefList) {
        for (final Item childItem : pLink.getChildren()) {
            Link childLink = (Link)childItem;
            if (childLink.isSecuritySameAsParent()) {
                getListOfItemRefs((Link)childItem, pItemRefList);
            }
        }

        // Only state links that inherit their parent's security contribute their item reference; a
        // child that does not inherit is not descended into, so its subtree is left out too.
        if (pLink.isStateLink() && pLink.isSecuritySameAsParent()) {
            pItemRefList.add(pLink.getItemRef());
        }
    }

    /**
     * Get a list of pageLinks which references a page.
     *
     * @param pContextItemName portal name
     * @param pItemRef         item reference as uuid of page
     * @return a list of page links
     * @throws ItemNotFoundException exception if item not found
     */
    private List<Link> getLinksReferencingItem(final String pContextItemName, final String pItemRef) throws
            ItemNotFoundException {
        // Each matching link for the item reference is returned, so every link that points at the
        // same item is seen when the rights are merged.
        Filter filter = new Filter(0, 0);
        filter.getPropertyFilterDefinitions().add(
                new PropertyFilterDefinition("ItemRef",
                        new StringPropertyValue(pItemRef),
                        FilterDefinition.ComparisonParameter.EQUALS));

        return this.linkBusinessService.getItems(pContextItemName, Sorter.NULL, filter, 1);
    }

    /**
     * Update the rights of a link and its referenced items. When the link is a master page link and the call sets
     * it to inherit the rights of its parent, the master page rights are applied instead.
     *
     * @param pPortalName portal name
     * @param pLinkName   link name
     * @param rights      A list of SecurityRights
     * @throws FoundationException thrown in case something went wrong
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForLinkAndReference(final String pPortalName,
                                                final String pLinkName,
                                                final List<Right<? extends Sid>> rights)
            throws FoundationException {
        Link link = this.linkBusinessService.getUntransformedLink(pPortalName, pLinkName);

        // A master page link that is being reset to its parent's rights takes its rights from the
        // portal and the masterpage_root link instead of the given list, so the rights argument is
        // not applied in this branch.
        if ("masterpage_root".equals(link.getParentItemName())
                && this.linkBusinessService.isSameAsParentRightsCall(link, rights)) {
            updateRightsForMasterPageLink(link);
        } else {
            // The link's own rights are written first so the merge for the referenced items below
            // reads the updated values.
            this.linkBusinessService.updateRightsForItem(pPortalName, pLinkName, rights);
            updateRightsForReference(pPortalName, pLinkName);
            // This call only checks same-as-parent child links and throws ItemLockedException if
            // one is locked; with rollbackFor set to Exception, the rights already written above
            // are rolled back.
            updateRightsForChildLinkReferences(pPortalName, pLinkName);
        }
    }

    /**
     * Checks that no same-as-parent child link of the given link is locked.
     *
     * @param pPortalName portal name
     * @param pLinkName   link name
     * @throws FoundationException thrown in case something went wrong
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForChildLinkReferences(final String pPortalName,
                                                   final String pLinkName) throws FoundationException {
        List<Link> children = (List<Link>) this.linkDao.getChildrenForGlobalModel(pLinkName, pPortalName);
        for (Link childLink : children) {
            if (childLink.isSecuritySameAsParent()) {
                if (childLink.isLocked()) {
                    throw new ItemLockedException("The item with contextItemName: " + childLink.getContextItemName() +
                            " and name " + childLink.getName() + " cannot be updated because it is locked");
                }
            }
        }
    }

    /**
     * Updates the rights for the referenced item of the same as parent link.
     *
     * @param pPortalName portal name
     * @param pLinkName   link name
     * @throws FoundationException thrown in case something went wrong
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForReference(final String pPortalName,
                                         final String pLinkName) throws FoundationException {

        Link link = this.linkBusinessService.getLink(pPortalName, pLinkName, Boolean.TRUE, -1);

        updateRightsForReference(link);
    }

    private void updateRightsForReference(final Link link) throws FoundationException {
        String portalName = link.getContextItemName();
        Set<String> listOfItemRefs = link.getListOfItemRefs();

        updateRightsForReferences(portalName, listOfItemRefs);
    }

    private void updateRightsForReferences(
            final String portalName,
            final Set<String> itemRefList
    ) throws FoundationException {
        for (String itemRef : itemRefList) {
            List<Link> links = getLinksReferencingItem(portalName, itemRef);
            Map<Sid, Right<? extends Sid>> newLinkRights = new HashMap<Sid, Right<? extends Sid>>();

            // Try to fetch item by uuid. In case of a deleted item without a deleted link, the uuid
            // reference is still found, but the item itself can't be retrieved, which leads to an exception.
            // This exception is caught and continued with the other items in the list.

            Item item = null;
            // The item is looked up before any rights are merged so that an item reference whose
            // item no longer exists is skipped without touching the other references in the set.
            try {
                item = itemBusinessService.getItemByUuid(itemRef, Boolean.FALSE);
            } catch (ItemNotFoundException infe) {
                LOG.debug("Item referenced by uuid {} does not exist.", itemRef);
                continue;
            }

            for (Link itemRefLink : links) {
                List<Right<? extends Sid>> itemRefLinkRights = this.linkBusinessService.getRightsForItem(
                        portalName, itemRefLink.getName());
                mergeRights(newLinkRights, itemRefLinkRights);
            }

            List<Right<? extends Sid>> itemRefRights = this.itemBusinessService.getRightsForItem(portalName,
                    item.getName());

            for (Right<? extends Sid> right : itemRefRights) {
                if (right instanceof ItemRight) {
                    // A sid that has an item right on the item but no right from any link that
                    // references it is given NONE, so that right is removed from the item.
                    if (!newLinkRights.containsKey(right.getSid())) {
                        right.setSecurityProfile(SecurityProfile.NONE);
                        newLinkRights.put(right.getSid(), right);
                    } else {
                        Right<? extends Sid> newLinkRight = newLinkRights.get(right.getSid());
                        // When the item already holds the same profile that the links give, the
                        // entry is dropped so no update is sent for it; a different profile stays
                        // in the map and overwrites the item's right.
                        if (newLinkRight.getSecurityProfile().equals(right.getSecurityProfile())) {
                            newLinkRights.remove(right.getSid());
                        }
                    }
                }
            }

            List<Right<? extends Sid>> newLinkRightsList = new ArrayList<Right<? extends Sid>>();
            newLinkRightsList.addAll(newLinkRights.values());
            // The item is only updated when at least one right actually changes, so an item whose
            // rights already match its links is left untouched.
            if (newLinkRightsList.size() > 0) {
                this.itemBusinessService.updateRightsForItem(portalName, item.getName(), newLinkRightsList);
            }
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForMasterPageLinks(
            final String portalName, final List<Right<? extends Sid>> rights) throws FoundationException {

        Filter filter = new Filter();
        FieldFilterDefinition<String> parentItemNameFilterDefinition = new FieldFilterDefinition<String>(
                "parentItemName", FilterDefinition.ComparisonParameter.EQUALS, "masterpage_root");
        filter.addFilterDefinition(parentItemNameFilterDefinition);

        List<Link> pageLinks = this.linkBusinessService.getItems(portalName, null, filter, 1);

        for (Link pageLink : pageLinks) {
            if (pageLink.isSecuritySameAsParent()) {

                List<Right<? extends Sid>> currentRights = this.linkBusinessService.getRightsForItem(
                        portalName, pageLink.getName());

                List<Right<? extends Sid>> newRights = new ArrayList<Right<? extends Sid>>();
                // Only item rights are kept and set to NONE; property rights of the link are not
                // passed on.
                for (Right right : currentRights) {
                    if (right instanceof ItemRight) {
                        right.setSecurityProfile(SecurityProfile.NONE);
                        newRights.add(right);
                    }
                }

                // Each inheriting master page link is passed rights that are all NONE, which makes
                // the call take the master page branch and recompute its rights from the portal.
                updateRightsForLinkAndReference(portalName, pageLink.getName(), newRights);
            }
        }
    }

    /**
     * Override updateItem Link due special logic for updating rights.
     *
     * @param pPortalName portal name
     * @param pLinkName   link name
     * @param pLink       link
     * @return Link changed
     * @throws FoundationException thrown in case something went wrong
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link updateLink(final String pPortalName, final String pLinkName, final Link pLink)
            throws FoundationException {
        boolean updateLinkPermissions = Boolean.FALSE;

        // check if it is add new parent
        if (StringUtils.hasText(pLink.getParentItemName())) {
            // The original link is read before the update is applied, since afterwards its old
            // parent name can no longer be compared with the new one.
            Link originalLink = this.linkDao.getByContextItemNameItemName(pPortalName, pLinkName);
            // The referenced item's rights only need recomputing when an inheriting state link
            // moves under a different parent, because its inherited rights then change.
            if (originalLink.isStateLink()
                    && originalLink.isSecuritySameAsParent()
                    && !originalLink.getParentItemName().equals(pLink.getParentItemName())) {
                updateLinkPermissions = Boolean.TRUE;
            }
        }

        final Link link = this.linkBusinessService.updateItem(pPortalName, pLinkName, pLink);
        if (updateLinkPermissions) {
            updateRightsForReference(link);
        }
        return link;
    }

    /**
     * Override deleteLinkItem due special logic for the rights.
     *
     * @param pPortalName portal name
     * @param pLinkName   linkName
     * @param overrule    alter behaviour
     * @throws FoundationException thrown in case something went wrong
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteLink(final String pPortalName, final String pLinkName,
                                 final boolean overrule) throws FoundationException {
        Link link = this.linkBusinessService.getLink(pPortalName, pLinkName, Boolean.TRUE, -1);
        // The item references are read before the link is deleted because afterwards the link and
        // its children can no longer be read; the rights of those items are then recomputed from
        // the links that remain.
        Set<String> listOfItemRefs = link.getListOfItemRefs();

        this.linkBusinessProcess.deleteLinkItem(pPortalName, pLinkName, overrule);

        // Update the rights of the referenced items
        updateRightsForReferences(pPortalName, listOfItemRefs);
    }

    /**
     * Update the rights of a master page link and its referenced item. A link whose parent is the masterpage_root
     * is marked as 'securitySameAsParent', and its rights are calculated from the rights of the portal and of the
     * 'masterpage_root' link instead of the regular parent rights.
     *
     * @param link A masterpage link
     * @throws FoundationException thrown in case something went wrong
     */
    private void updateRightsForMasterPageLink(final Link link) throws FoundationException {

        PropertyDefinition sameAsParentProperty = link.getPropertyDefinition("SecuritySameAsParent");
        // A link with no SecuritySameAsParent property gets it created and saved, and then is
        // secured again because its rights were originally set without the flag.
        if (sameAsParentProperty == null) {
            link.setProperty(new PropertyDefinition("SecuritySameAsParent",
                    new BooleanPropertyValue(Boolean.TRUE)));
            this.linkDao.update(link);

            // When the boolean is not set yet, the rights were set without it,
            // so the boolean is set to true here
            this.securityHelper.secureUpdatedItem(link);
        } else {
            Object propertyValue = sameAsParentProperty.getValue().getValue();
            if (propertyValue instanceof Boolean) {
                Boolean securitySameAsParent = (Boolean)propertyValue;
                // This compares Boolean references, so a TRUE value held in a separate Boolean
                // object also takes this branch.
                if (securitySameAsParent != Boolean.TRUE) {
                    sameAsParentProperty.setValue(new BooleanPropertyValue(Boolean.TRUE));
                }
            }
        }

        Item item = this.itemBusinessService.getItemByUuid(link.getItemRef(), Boolean.FALSE);

        List<Right<? extends Sid>> currentRights = this.itemBusinessService.getRightsForItem(
                item.getContextItemName(),
                item.getName());

        // For a master page link, the regular behaviour doesn't apply. Instead, it should get the
        // rights of the base master page of that portal. This item is called 'masterpage_root'. Therefore,
        // the masterpage_root item should be untransformed to get its current rights, after which the rights
        // for the master page link should be calculated
        List<Right<? extends Sid>> masterPageRights = calculateMasterPageRights(link, currentRights);

        // Item rights that are present in the current list but missing from the new list
        // are added to the new list with SecurityProfile.NONE, so they get removed.
        Set<String> sidsToRemove = new HashSet<String>();
        for (Right currentRight : currentRights) {
            if (currentRight instanceof ItemRight) {
                boolean rightFound = false;
                for (Right masterPageRight : masterPageRights) {
                    if (masterPageRight instanceof ItemRight) {
                        if (masterPageRight.getSid().equals(currentRight.getSid())) {
                            rightFound = true;
                            break;
                        }
                    }
                }
                // An item right whose sid is not among the master page rights is added with NONE
                // so the update removes it, and the sid is remembered so its property rights can
                // be removed as well.
                if (!rightFound) {
                    sidsToRemove.add(currentRight.getSid().toString());
                    currentRight.setSecurityProfile(SecurityProfile.NONE);
                    masterPageRights.add(currentRight);
                }
            }
        }

        // Property rights should get the SecurityProfile.NONE for all properties of the user
        // that is removed from the rights of the item
        for (Right currentRight : currentRights) {
            if (currentRight instanceof PropertyDefinitionRight) {
                // Sids are compared by their string form here, matching how they were stored in
                // the set above.
                if (sidsToRemove.contains(currentRight.getSid().toString())) {
                    currentRight.setSecurityProfile(SecurityProfile.NONE);
                    masterPageRights.add(currentRight);
                }
            }
        }

        // Update all the rights for the link item and master page link
        List<Right<? extends Sid>> masterPageLinkRights = new ArrayList<Right<? extends Sid>>();
        // Only item rights go to the link itself; property rights apply only to the referenced
        // item, which gets the full list.
        for (Right right : masterPageRights) {
            if (right instanceof ItemRight) {
                masterPageLinkRights.add(right);
            }
        }

        this.securityHelper.updateRights(link, masterPageLinkRights);
        this.itemBusinessService.updateRightsForItem(item.getContextItemName(), item.getName(), masterPageRights);
    }

    private List<Right<? extends Sid>> calculateMasterPageRights(
            final Link link,
            final List<Right<? extends Sid>> currentRights
    ) throws ItemNotFoundException {
        // Get all the rights of the portal
        String portalName = link.getContextItemName();
        Portal portal = portalBusinessService.getUntransformedPortal(portalName);
        List<ItemRight<? extends Sid>> portalRights = this.securityHelper.getItemRightsForItem(portal);

        // Get all the rights of the master page root link
        Link masterPageRootLink =
                linkBusinessService.getUntransformedLink(portalName, "masterpage_root");
        List<ItemRight<? extends Sid>> masterPageRootLinkRights =
                this.securityHelper.getItemRightsForItem(masterPageRootLink);

        // For each of the rights in the portal, check if it is included in the rights of the MasterPageRoot link.
        // In case it is, the right can be kept as it is, but in case it is not included the item, the
        // SecurityProfile.CONSUMER should be set to the portal role.
        List<Right<? extends Sid>> masterPageRights = new ArrayList<Right<? extends Sid>>();
        for (ItemRight portalRight : portalRights) {
            boolean portalRightFound = false;

            for (ItemRight masterPageRootLinkRight : masterPageRootLinkRights) {
                if (portalRight.getSid().equals(masterPageRootLinkRight.getSid())) {
                    portalRightFound = true;
                    break;
                }
            }

            // A portal sid that has no right on the masterpage_root link gets CONSUMER on the
            // master page; a sid that does keeps its portal profile. This changes the right object
            // returned for the portal.
            if (!portalRightFound) {
                portalRight.setSecurityProfile(SecurityProfile.CONSUMER);
            }

            masterPageRights.add(portalRight);
        }

        // The roles of item right list should be now related to the item under consideration (the pageLink item).
        // Property roles however, should be included in the list as well, but with the SecurityProfile.CONTRIBUTOR
        // instead of the SecurityProfile.CONSUMER set from the portal roles.
        Set<String> properties = new HashSet<String>();
        for (Right right : currentRights) {
            if (right instanceof PropertyDefinitionRight) {
                PropertyDefinitionRight propertyDefinitionRight = (PropertyDefinitionRight)right;
                properties.add(propertyDefinitionRight.getName());
            }
        }

        // Before adding to the original list, copy to a temporarily list. Otherwise, there is a concurrent
        // modification error.
        List<Right<? extends Sid>> masterPagePropertyRights = new ArrayList<Right<? extends Sid>>();
        for (Right right : masterPageRights) {
            SecurityProfile securityProfile = right.getSecurityProfile();
            // Property rights are given CONTRIBUTOR where the item right is CONSUMER, and every
            // other profile is kept as it is, one right for each sid and property name.
            if (SecurityProfile.CONSUMER.equals(right.getSecurityProfile())) {
                securityProfile = SecurityProfile.CONTRIBUTOR;
            }

            // When the current rights hold no property rights, no property rights are produced
            // here and only the item rights are returned.
            for (String property : properties) {
                PropertyDefinitionRight propertyDefinitionRight = new PropertyDefinitionRight(property, right.getSid(),
                        securityProfile);
                masterPagePropertyRights.add(propertyDefinitionRight);
            }
        }

        masterPageRights.addAll(masterPagePropertyRights);
        return masterPageRights;
    }

    /**
     * Duplicate link as well as corresponding content item.
     *
     * @param pPortalName portal name
     * @param pLinkName   link name
     * @return Link changed
     * @throws FoundationException       foundation exception
     * @throws ItemNotFoundException     item not found
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Link duplicateLink(final String pPortalName, final String pLinkName)
            throws FoundationException, ItemNotFoundException {
        Map<String, String> map = new HashMap<String, String>();
        Link originalLink = this.linkBusinessService.getLink(pPortalName, pLinkName, true, -1);
        Link duplicatedLink = null;
        if (originalLink.isStateLink()) {
            Item originalItem = this.itemBusinessService.getItemByUuid(originalLink.getItemRef(), Boolean.TRUE);

            // For the use case of duplicating items in assign link, we need to do the following:
            // title<space>duplicate for:
            // -assign items,
            // -assign link itself and
            // -all its children both items and links.
            // This is needed because the items and links should be unique so the section name is suffixed with "duplicate"
            sectionName = originalLink.getSectionName() + "duplicate";

            Item duplicatedItem = duplicateReferencedItemStructure(originalItem, map);

            // Obtain IsLinkToDefinition property from parent
            final Boolean isLinkToDefinition;
            // A link to an assigned item is marked as a link to the definition, which also decides
            // how the section name of every duplicated link is built.
            if (State.ASSIGNED.equals(originalItem.getState())) {
                isLinkToDefinition = Boolean.TRUE;
            } else {
                isLinkToDefinition = Boolean.FALSE;
            }

            // Duplicate the actual Link
            duplicatedLink = duplicateLink(originalLink,
                    originalLink.getParentItemName(),
                    isLinkToDefinition,
                    duplicatedItem.getUuid());
            // Both the uuid and the name of the original link are recorded, since item properties
            // and link state may refer to either form.
            map.put(originalLink.getUuid(), duplicatedLink.getUuid());
            map.put(originalLink.getName(), duplicatedLink.getName());

            if (originalLink.getChildren() != null) {
                duplicateChildLinks(originalLink, duplicatedLink, isLinkToDefinition, map);
            }

            // These properties run after the item tree and every child link were duplicated,
            // because they are rewritten by looking their old values up in the map, which is only
            // complete at this point.
            updateProperty(duplicatedItem, "navShow", map);
            updateProperty(duplicatedItem, "parentLinkUUID", map);
            updateProperty(duplicatedItem, "selectedChild", map);
            updateProperty(duplicatedItem, "linkName", map);

            // This sets the property on the returned object only; no update call follows here to
            // persist it.
            duplicatedLink.setProperty(originalLink.getPropertyDefinition("SecuritySameAsParent"));

        } else {
            // Only state links can be duplicated, because the duplication starts from the item the
            // link references.
            throw new FoundationIllegalArgumentException("Duplicating this link type is not supported.");
        }
        return duplicatedLink;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Link> searchLinks(List<String> linksUUID, Integer pOffset, Integer pLinkSize)
            throws ItemNotFoundException {

        List<Link> presentationModel = new ArrayList<Link>();
        final List<Link> links = linkDao.getLinksForUuids(linksUUID, pOffset, pLinkSize);

        for (Link link : links) {
            // Each link is transformed at depth 1 before it is returned, so callers never see the
            // persisted entity directly.
            presentationModel.add(transformationHelper.transform(link, true, 1));
        }

        return presentationModel;
    }

    /**
     * Duplicate a link.
     *
     * @param originalLink          link to duplicate
     * @param newParentItemName     The name of the parent of the duplicated link
     * @param pIsLinkToDefinition   boolean defining whether the link is to definition
     * @param newItemRef            The value of the new itemRef link
     * @return Duplicate link
     * @throws FoundationException thrown when something goes wrong
     */
    private Link duplicateLink(
            final Link originalLink,
            final String newParentItemName,
            final Boolean pIsLinkToDefinition,
            final String newItemRef
    ) throws FoundationException {
        // Get Link as persisted entity
        Link persistedLink = this.linkBusinessService.getUntransformedItem(
                originalLink.getContextItemName(),
                originalLink.getName()
        );

        Link duplicatedLink = (Link) persistedLink.cloneMerge();
        duplicatedLink.setParentItemName(newParentItemName);
        Double duplicateLinkOrder = getNextOrder(originalLink);

        modifyDuplicatedItem(duplicatedLink);
        modifyDuplicatedLink(duplicatedLink, pIsLinkToDefinition, duplicateLinkOrder);

        duplicatedLink.setProperty(
                new PropertyDefinition("ItemRef", new StringPropertyValue(newItemRef))
        );

        duplicatedLink =
                this.linkBusinessService.createItem(originalLink.getContextItemName(), duplicatedLink);

        List<Right<? extends Sid>> originalRights = this.linkBusinessService.getRightsForItem(
            originalLink.getContextItemName(), originalLink.getName());
        Map<Sid, Right<? extends Sid>> originalRightsMap = new HashMap<Sid, Right<? extends Sid>>();
        for (Right<? extends Sid> right : originalRights) {
            originalRightsMap.put(right.getSid(), right);
        }

        List<Right<? extends Sid>> rights = this.linkBusinessService.getRightsForItem(
                duplicatedLink.getContextItemName(),
                duplicatedLink.getName());
        Map<Sid, Right<? extends Sid>> rightsMap = new HashMap<Sid, Right<? extends Sid>>();
        for (Right<? extends Sid> right : rights) {
            rightsMap.put(right.getSid(), right);
        }

        // The copy starts with whatever rights creation gave it; each sid the original also has
        // gets the original's profile, and every other sid gets NONE so only the original's access
        // carries over.
        for (Right<? extends Sid> right : rights) {
            if (originalRightsMap.containsKey(right.getSid())) {
                Right<? extends Sid> originalRight = originalRightsMap.get(right.getSid());
                right.setSecurityProfile(originalRight.getSecurityProfile());
            } else {
                // Default on NONE if not set yet
                right.setSecurityProfile(SecurityProfile.NONE);
            }
        }

        // Sids the original has but the freshly created link lacks are added as they are, so the
        // copy ends with the same rights as the original.
        for (Right<? extends Sid> right : originalRights) {
            if (!rightsMap.containsKey(right.getSid())) {
                rights.add(right);
            }
        }

        // Use originalLink for SecuritySameAsParent, as the duplicated link in this stage does not have
        // the type of property definition property set.
        PropertyDefinition sameAsParentProperty =
                originalLink.getPropertyDefinition("SecuritySameAsParent");

        this.linkBusinessService.updateRightsForItemDuplicated(duplicatedLink, rights, sameAsParentProperty);

        return duplicatedLink;
    }

    private void duplicateChildLinks(final Link originalLink,
                                     final Link parentLink,
                                     final Boolean pIsLinkToDefinition,
                                     final Map<String, String> pMap) throws FoundationException {
        for (final Item childItem : originalLink.getChildren()) {
            Link originalChildLink = (Link) childItem;
            // Only child links that have a state and point to the same item as their parent are
            // copied; other children are skipped and are not present in the duplicate tree.
            if (originalChildLink.getItemRefState() != null
                    && originalLink.getItemRef().equals(originalChildLink.getItemRef())) {
                Link duplicatedChildLink = duplicateLink(originalChildLink,
                        parentLink.getName(),
                        pIsLinkToDefinition,
                        originalChildLink.getItemRef());

                pMap.put(originalChildLink.getUuid(), duplicatedChildLink.getUuid());
                pMap.put(originalChildLink.getName(), duplicatedChildLink.getName());

                // This runs after the child is recorded in the map and after the item structure
                // has been duplicated, so the map already holds the original-to-copy uuid pairs
                // needed to rewrite ItemRef.
                updateProperty(duplicatedChildLink, "ItemRef", pMap);
                updateStateProperty(duplicatedChildLink, pMap);

                if (originalChildLink.getChildren() != null) {
                    duplicateChildLinks(originalChildLink, duplicatedChildLink, pIsLinkToDefinition, pMap);
                }
            }
        }
    }

    private Item duplicateReferencedItemStructure(
            final Item pOriginalItem,
            final Map pMap
    ) throws FoundationException, ItemNotFoundException {
        //duplicate the item with its children
        Item duplicatedItem = duplicateItem(pOriginalItem, pOriginalItem.getParentItemName(), pMap);
        //retrieve the persistedItem and return persisted copy of item cloned to be used
        return this.itemBusinessService.getItemByUuid(duplicatedItem.getUuid(), Boolean.TRUE);
    }

    /**
     * Duplicate an item and its children.
     *
     * @param originalItem      item to duplicate
     * @param newParentItemName The name of the parent of the duplicated item
     * @return Duplicate item
     */
    private Item duplicateItem(
            final Item originalItem,
            final String newParentItemName,
            final Map pMap
    ) throws FoundationException {
        ItemBusinessService itemSpecBusinessService = assignBusinessServiceAsPerItemType(originalItem.getType());

        // Get item as persisted entity
        Item persistedItem = itemSpecBusinessService.getUntransformedItem(originalItem.getContextItemName(),
            originalItem.getName());

        Item duplicatedItem = persistedItem.cloneMerge();
        duplicatedItem.setParentItemName(newParentItemName);

        modifyDuplicatedItem(duplicatedItem);

        duplicatedItem.setProperty(new PropertyDefinition("title",
            new StringPropertyValue(originalItem.getTitle() + " duplicate")));

        duplicatedItem =
                itemSpecBusinessService.createItem(duplicatedItem.getContextItemName(), duplicatedItem);

        pMap.put(originalItem.getUuid(), duplicatedItem.getUuid());
        // The map gets both the uuid and the name of every duplicated item, including children, so
        // properties and link state pointing at either can be rewritten later.
        pMap.put(originalItem.getName(), duplicatedItem.getName());

        List<Right<? extends Sid>> rights =
                itemSpecBusinessService.getRightsForItem(originalItem.getContextItemName(), originalItem.getName());
        // The copy is given the rights read from the original item, so it has the same access as
        // the original.
        itemSpecBusinessService.updateRightsForItem(duplicatedItem.getContextItemName(),
            duplicatedItem.getName(),
            rights
        );

        if (originalItem instanceof BaseContainer) {
            BaseContainer container = (BaseContainer) originalItem;
            for (final Item childItem : container.getChildren()) {
                // ignore children that are not belonging to this parent
                if (originalItem.getName().equals(childItem.getParentItemName())) {
                    duplicateItem(childItem, duplicatedItem.getName(), pMap);
                }
            }
        }
        return duplicatedItem;
    }

    private void mergeRights(
            final Map<Sid, Right<? extends Sid>> newLinkRights,
            final List<Right<? extends Sid>> itemRefLinkRights) {
        for (Right<? extends Sid> right : itemRefLinkRights) {
            if (newLinkRights.containsKey(right.getSid())) {
                Right<? extends Sid> currentRight = newLinkRights.get(right.getSid());
                // A right from a later link replaces the stored one only when
                // SecurityProfile.compare returns 1 for it, so each sid keeps the strongest
                // profile found across all links; equal profiles keep the first one seen.
                if (SecurityProfile.compare(right.getSecurityProfile(), currentRight.getSecurityProfile()) == 1) {
                    newLinkRights.put(right.getSid(), right);
                }
            } else {
                newLinkRights.put(right.getSid(), right);
            }

        }
    }

    private ItemBusinessService assignBusinessServiceAsPerItemType(final String pItemType) {

        ItemBusinessService businessServiceToReturn;
        // Only pages, containers, widgets and links can be duplicated or updated through this
        // method; every other type throws.
        switch (ItemType.fromString(pItemType)) {
            case PAGE:
                businessServiceToReturn = pageBusinessService;
                break;
            case CONTAINER:
                businessServiceToReturn = containerBusinessService;
                break;
            case WIDGET:
                businessServiceToReturn = widgetBusinessService;
                break;
            case LINK:
                businessServiceToReturn = (ItemBusinessService) linkBusinessService;
                break;
            default:
                LOG.debug("Undefined object type for Portalfoundation: Object {}", pItemType);
                throw new FoundationIllegalArgumentException(
                        "Invalid pItemType " + pItemType
                                + ", this itemType is not"
                                + " supported as a parameter for getItemsForItemType()");
        }

        return businessServiceToReturn;
    }

    private void modifyDuplicatedItem(final Item pItem) {

        if (pItem.getPropertyDefinitions() != null) {
            // generate new generated content item
            for (String propertyName : pItem.getPropertyKeys()) {
                PropertyDefinition property = pItem.getPropertyDefinition(propertyName);
                // Generated content is cloned for each property before the name changes, so the
                // copy does not share content with the original.
                contentBusinessService.cloneGeneratedContent(pItem, property, pItem.getContextItemName());
            }
        }

        // The new name is the type plus the current time in milliseconds, so two copies of the
        // same type made within one millisecond would get the same name.
        pItem.setName(pItem.getType().toLowerCase() + "_" + System.currentTimeMillis());
        // The uuid, page id, publish fields and lock counter are cleared so creation treats the
        // copy as a new, unpublished and unlocked item.
        pItem.setUuid(null);
        pItem.setPageId(null);

        pItem.setNextPublishAction(null);
        pItem.setPublicationStatus(null);
        pItem.setPublishState(null);

        pItem.setLockCounter(0);
    }

    /**
     * Setting all duplicated Link properties.
     *
     * @param pLink               given link
     * @param pIsLinkToDefinition linkToDefinition property
     * @param pDuplicateLinkOrder order of the duplicated link
     */
    private void modifyDuplicatedLink(Link pLink, final Boolean pIsLinkToDefinition, final Double pDuplicateLinkOrder) {
        pLink.setProperty(new PropertyDefinition("title",
                new StringPropertyValue(pLink.getTitle() + " duplicate")));

        String oldSectionName = pLink.getSectionName();

        // Only links that do not point to a definition keep their section name, with "duplicate"
        // appended; the others use the link's own new name, which is unique because it was set
        // just before.
        if (oldSectionName != null && !pIsLinkToDefinition) {
            pLink.setProperty(new PropertyDefinition("sectionName",
                    new StringPropertyValue(oldSectionName + "duplicate")));
            sectionName = oldSectionName + "duplicate";

            String selectionName = pLink.getProperty("sectionName").getInternalValue();
            // Cloned assigned section should be unassigned with counter 1
            pLink = this.linkBusinessService.setUnassignedSelectionLinkName(pLink, selectionName, 1);
        } else {
            pLink.setProperty(new PropertyDefinition("sectionName",
                    new StringPropertyValue(pLink.getName())));
        }

        // The order passed in is set here so the copy sorts directly after the original among its
        // siblings.
        pLink.setProperty(new PropertyDefinition("order",
                new DoublePropertyValue(pDuplicateLinkOrder)));

        // Any Url property is dropped so the copy does not keep the original's URL.
        if (pLink.getPropertyDefinitions().containsKey("Url")) {
            pLink.getPropertyDefinitions().remove("Url");
        }
    }

    private void updateProperty(final Item pDuplicatedItem,
                                final String pPropertyName,
                                final Map<String, String> pMap) throws FoundationException {

        BasePropertyValue<?> prop = pDuplicatedItem.getProperty(pPropertyName);
        // A property is only rewritten when its current value is a key in the map, meaning it
        // refers to an original item or link; any other value is left as it is.
        if (prop != null && pMap.containsKey(prop.getInternalValue())) {
            String newValue = pMap.get(prop.getInternalValue());
            Item updatedDuplicateItem = pDuplicatedItem.newInstanceWithCacheMetaData();
            updatedDuplicateItem.setName(pDuplicatedItem.getName());
            updatedDuplicateItem.setProperty(new PropertyDefinition(pPropertyName, new StringPropertyValue(newValue)));
            ItemBusinessService itemSpecBusinessService = assignBusinessServiceAsPerItemType(
                pDuplicatedItem.getType());
            itemSpecBusinessService.updateItem(pDuplicatedItem.getContextItemName(), pDuplicatedItem.getName(),
                updatedDuplicateItem);
        }


        // The same property is rewritten on every descendant, because children of the duplicated
        // item may refer to original items too.
        if (pDuplicatedItem instanceof BaseContainer) {
            BaseContainer container = (BaseContainer) pDuplicatedItem;
            for (final Item childItem : container.getChildren()) {
                updateProperty(childItem, pPropertyName, pMap);
            }
        }

    }

    private void updateStateProperty(final Link pDuplicatedLink, final Map<String, String> pMap) throws FoundationException {
        String state = pDuplicatedLink.getItemRefState();

        if (state != null) {
            // Replace the original uuids and names in the state with the duplicated ones
            for (Map.Entry<String, String> entry : pMap.entrySet()) {
                // Every key of the map is used as a regular expression by replaceAll, and the map
                // holds both uuids and names of the original items, so each original reference in
                // the state string becomes the duplicated one. A key containing regex
                // metacharacters would be read as a pattern, not as literal text.
                state = state.replaceAll(entry.getKey(), entry.getValue());
            }
            // Only the name and the new State property are set, so the update changes that one
            // property on the persisted link rather than overwriting the duplicated link as a
            // whole.
            Link updatedDuplicateLink = new Link();
            updatedDuplicateLink.setName(pDuplicatedLink.getName());
            updatedDuplicateLink.setProperty(new PropertyDefinition("State", new StringPropertyValue(state)));

            linkBusinessService.updateItem(pDuplicatedLink.getContextItemName(), pDuplicatedLink.getName(),
                    updatedDuplicateLink);
        }
    }


    /**
     * Get Order value according to sorting page.
     *
     * @param pLink given link
     * @return {@link Double}
     * @throws ItemNotFoundException
     */
    private Double getNextOrder(final Link pLink) throws ItemNotFoundException {

        Filter filter = new Filter();
        FieldFilterDefinition<String> fieldFilterDefinition = new FieldFilterDefinition<String>("parentItemName",
            FilterDefinition.ComparisonParameter.EQUALS, pLink.getParentItemName());
        filter.addFilterDefinition(fieldFilterDefinition);

        List<Link> globalModels =
            this.linkBusinessService.getItems(pLink.getContextItemName(), null, filter, 1);

        // The siblings must be sorted by order before the walk below, because the midpoint is
        // taken against the next element in this sorted list.
        Collections.sort(globalModels, ItemOrderComparator.INSTANCE);

        Double nextOrder;
        Double currentOrder = null;

        Iterator iterator = globalModels.iterator();
        Item model;
        int offset = 0;
        while (iterator.hasNext()) {
            model = (Link) iterator.next();
            if (model.getUuid().equals(pLink.getUuid())) {

                currentOrder = ItemOrderComparator.INSTANCE.getDoubleValue(model.getOrder());
                break;
            }
            offset++;
        }
        int globalModelSize = globalModels.size();

        // The link was not found among its siblings, so offset ran past the end and currentOrder
        // is still null; using it below would throw a NullPointerException on unboxing.
        if (offset >= globalModelSize) {
            // The link was not found among its siblings, so currentOrder is still null.
            // In that case fall back to the default order value instead of failing.
            nextOrder = ItemOrderComparator.INSTANCE.getDoubleValue(null);
            LOG.warn(WarnLogEvents.LINK_ITEM_NOT_FOUND, pLink.getUuid(), nextOrder);
        } else if (offset == globalModelSize - 1) {
            // The link is the last sibling in order, so the copy goes one step after it; for
            // example an order of 3.0 gives 4.0.
            nextOrder = currentOrder + 1;
        } else {
            // The copy goes halfway between the link and its next sibling so it sorts directly
            // after the original without renumbering others; for example orders 2.0 and 3.0 give
            // 2.5. Two siblings sharing the same order would give that same value again.
            nextOrder = (currentOrder + ItemOrderComparator.INSTANCE.getDoubleValue(
                    globalModels.get(offset + 1).getOrder())) / 2;
        }

        return nextOrder;
    }
}
