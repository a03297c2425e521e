package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.PageDao;
import com.galdalor.portal.foundation.model.LinkedItem;
import com.galdalor.portal.foundation.nexus.utils.ItemUtils;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * A business process implementation for creating {@link Container} items that act as tabs.
 */
@Service("linkedItemBusinessProcess")
public class LinkedItemBusinessProcessImpl implements LinkedItemBusinessProcess {

    /**
     * Field CAN_EDIT_FIELD.
     */
    private static final String CAN_EDIT_FIELD = "canEdit";

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(LinkedItemBusinessProcessImpl.class);
    /**
     * Field LINK_NAME_PROPERTY_NAME.
     */
    private static final String LINK_NAME_PROPERTY_NAME = "linkName";
    /**
     * Field IS_SELECTED_CHILD_MAP_KEY.
     */
    private static final String IS_SELECTED_CHILD_MAP_KEY = "isSelectedChild";
    /**
     * Field HIDE_TAB_PROPERTY_NAME.
     */
    private static final String HIDE_TAB_PROPERTY_NAME = "hideTab";
    /**
     * Field LINK_UUID_PROPERTY_NAME.
     */
    private static final String LINK_UUID_PROPERTY_NAME = "linkUuid";
    /**
     * Field SELECTED_CHILD_PROPERTY_NAME.
     */
    private static final String SELECTED_CHILD_PROPERTY_NAME = "selectedChild";
    /**
     * Field SELECTED_CHILD_PROPERTY_LABEL.
     */
    private static final String SELECTED_CHILD_PROPERTY_LABEL = "Default tab";
    /**
     * Field SHOW_BANNER_PROPERTY_NAME.
     */
    private static final String SHOW_BANNER_PROPERTY_NAME = "showBanner";
    /**
     * Field URL_STRING_KEY.
     */
    private static final String URL_STRING_KEY = "urlString";
    /**
     * Field TAB_SELECTED_CLASS_NAME.
     */
    private static final String TAB_SELECTED_CLASS_NAME = "bp-TabCont-tab-selected";
    /**
     * Field FETCH_ALL_CHILDREN_PROPERTY.
     */
    private static final String FETCH_ALL_CHILDREN_PROPERTY = "fetchAllChildren";
    /**
     * Field PARENT_LINK_UUID.
     */
    private static final String PARENT_LINK_UUID = "parentLinkUUID";
    /**
     * Field linkBusinessService.
     */
    private final transient LinkBusinessService linkBusinessService;
    /**
     * Field containerBusinessService.
     */
    private final transient ItemBusinessService<Container> containerBusinessService;
    /**
     * Field itemBusinessService.
     */
    private final transient ItemBusinessService<Item> itemBusinessService;
    /**
     * Field pageDao.
     */
    private final transient PageDao pageDao;

    /**
     * Constructor for LinkedItemBusinessProcessImpl.
     *
     * @param pLinkBusinessService        of type LinkBusinessService
     * @param pContainerBusinessService   of type ItemBusinessService<Container>
     * @param pItemBusinessService        of type ItemBusinessService<Item>
     * @param pPageDao                    of type PageDao
     */
    @Autowired
    public LinkedItemBusinessProcessImpl(@Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService,
                                         @Qualifier("containerBusinessService") final ItemBusinessService<Container> pContainerBusinessService,
                                         @Qualifier("itemBusinessService") final ItemBusinessService<Item> pItemBusinessService,
                                         @Qualifier("pageDao") final PageDao pPageDao) {
        linkBusinessService = pLinkBusinessService;
        containerBusinessService = pContainerBusinessService;
        itemBusinessService = pItemBusinessService;
        pageDao = pPageDao;
    }

    /**
     * Method createLinkedItem.
     * {@inheritDoc}
     *
     * @param pLinkedItem of type Container
     * @throws FoundationException when the linked item container cannot be created
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#createLinkedItem(Container)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public void createLinkedItem(final Container pLinkedItem) throws FoundationException {
        // The root link is looked up once and reused for both new children and for the
        // parentLinkUUID property, so all tabs hang off the same link and the stored UUID matches
        // the links actually created.
        Link selectedRootLink = findRootLink(pLinkedItem);
        // Two tabs are created up front. Only the first one's info is kept, because its name
        // becomes the default selected child below.
        Item firstChildInfo = addChild(pLinkedItem.getUuid(), pLinkedItem, selectedRootLink, new Container());
        // This second call sees the first child already added to pLinkedItem's in-memory children,
        // so it gets order "2.0" and the default title "Tab 2".
        addChild(pLinkedItem.getUuid(), pLinkedItem, selectedRootLink, new Container());
        Container linkedItemDeltaInfo = new Container();
        // Storing the root link's UUID lets addChild reuse it instead of walking the hierarchy
        // again, and lets updateLinkedItem detect a move.
        ItemUtils.setProperty(PARENT_LINK_UUID, selectedRootLink.getUuid(), "uuidRef",
                linkedItemDeltaInfo, pLinkedItem);
        ItemUtils.setProperty(SELECTED_CHILD_PROPERTY_NAME, firstChildInfo.getName(), PropertyType.STRING.value(),
                SELECTED_CHILD_PROPERTY_LABEL, linkedItemDeltaInfo, pLinkedItem);
        // The view hint limits editing of the default tab to design mode.
        ItemUtils.setViewHint(SELECTED_CHILD_PROPERTY_NAME, "text-input,designModeOnly,user", pLinkedItem, linkedItemDeltaInfo);
        // All the linked item's new properties go out in one delta update, after both children and
        // their links exist.
        containerBusinessService.updateItem(pLinkedItem.getContextItemName(), pLinkedItem.getName(), linkedItemDeltaInfo);
    }

    /**
     * Method updateLinkedItem.
     * {@inheritDoc}
     *
     * @param pLinkedItemDelta of type Container
     * @throws FoundationException when the linked item container cannot be updated
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#updateLinkedItem(Container)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public void updateLinkedItem(final Container pLinkedItemDelta) throws FoundationException {
        // A delta without a parent name is not a move, so no link re-parenting is needed.
        if (pLinkedItemDelta.getParentItemName() == null) {
            return;
        }
        Item parentItem = itemBusinessService.getItem(pLinkedItemDelta.getContextItemName(), pLinkedItemDelta.getParentItemName(), false);
        if (parentItem == null) {
            // the parent doesn't exist for this linked item
            return;
        }
        Link selectedRootLink = findRootLink(parentItem);
        if (selectedRootLink == null) {
            // nothing to do without a root link
            return;
        }
        // The stored container is read because the incoming delta need not carry the
        // parentLinkUUID property or the children.
        Container existing = containerBusinessService.getItem(pLinkedItemDelta.getContextItemName(), pLinkedItemDelta.getName(), true);
        String parentLinkUUID = ItemUtils.getPropertyInternalValue(existing, PARENT_LINK_UUID);

        // Without a stored root link there is nothing to compare against. If it equals the newly
        // resolved root, the container has not changed link branch, so both cases leave everything
        // as is.
        if (parentLinkUUID == null || parentLinkUUID.equals(selectedRootLink.getUuid())) {
            return;
        }

        // we need to update all the child tabs to reflect the new link path
        for (Item item : existing.getChildren()) {
            String linkNamePropValue = ItemUtils.getPropertyInternalValue(item, LINK_NAME_PROPERTY_NAME);
            if (linkNamePropValue == null) {
                // nothing set
                continue;
            }
            // This is a minimal Link delta that only changes the parent, moving each child's state
            // link under the new root link.
            Link delta = new Link();
            delta.setContextItemName(item.getContextItemName());
            delta.setName(linkNamePropValue);
            delta.setParentItemName(selectedRootLink.getName());
            linkBusinessService.updateItem(item.getContextItemName(), linkNamePropValue, delta);
        }
        // after updating all the children we can safely update the property on the existing
        ItemUtils.setProperty(PARENT_LINK_UUID, selectedRootLink.getUuid(), "uuidRef", pLinkedItemDelta);
        containerBusinessService.updateItem(pLinkedItemDelta.getContextItemName(), pLinkedItemDelta.getName(), pLinkedItemDelta);
    }

    /**
     * Main method for doing the recursive walk up the hierarchy to find the parent link
     *
     * @param item The item to begin walking from
     * @return The currently calculated root link
     */
    private Link findRootLink(Item item) throws ItemNotFoundException {
        // This recurses up the parent chain until it reaches either a Page or a container with a
        // non-empty linkName. The first one found wins, so a nearer container's link overrides the
        // page link.
        LOGGER.debug("enter findRootLink");
        Link selectedRootLink;
        if (item instanceof Page) {
            LOGGER.debug("base condition met");
            selectedRootLink = findPageLink(item);
        } else {
            // do we have a root link associated? If so get it.
            BasePropertyValue linkNameProp = item.getProperty(LINK_NAME_PROPERTY_NAME);
            // A missing property, a null value and an empty string are all treated as "no link
            // set".
            if (linkNameProp == null || linkNameProp.getInternalValue() == null || linkNameProp.getInternalValue().equals("")) {
                // get the parent
                String parentItemName = item.getParentItemName();
                if (parentItemName == null) {
                    // no parent: assume that the container is free floating under a page
                    // that hasn't been saved yet so still keep looking for
                    // a page link
                    LOGGER.debug("default exit for findRootLink");
                    // Falling back to the page link relies on getPageId still resolving. If no
                    // page or page link is found, findPageLink throws ItemNotFoundException.
                    selectedRootLink = findPageLink(item);
                } else {
                    Item parentItem = itemBusinessService.getItem(item.getContextItemName(), parentItemName, false);
                    if (parentItem == null) {
                        // assume this tab is probably free floating
                        // but the page has not been saved yet.
                        LOGGER.debug("found a container without a parent");
                        selectedRootLink = findPageLink(item);
                    } else {
                        // keep search up the hierarchy
                        LOGGER.debug("keep search up the hierarchy");
                        selectedRootLink = findRootLink(parentItem);
                    }
                }
            } else {
                // great we got one
                String linkName = linkNameProp.getInternalValue();
                LOGGER.debug("found a container with a link root link associated - linkName: " + linkName);
                // The named link is loaded in the item's own context.
                selectedRootLink = linkBusinessService.getItem(item.getContextItemName(), linkName, Boolean.FALSE);
            }
        }
        LOGGER.debug("exit findRootLink");
        return selectedRootLink;
    }

    /**
     * Method addChild.
     * {@inheritDoc}
     *
     * @param pLinkedItemUuid   of type String
     * @param createStateLink   of type boolean
     * @param pChildItem        of type Container
     * @throws FoundationException when the linked item child cannot be added or the state links cannot be created
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#addChild(String, boolean, Container)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public Item addChild(final String pLinkedItemUuid, final boolean createStateLink, final Container pChildItem) throws FoundationException {
        Container linkedItem = containerBusinessService.getItemByUuid(pLinkedItemUuid, Boolean.TRUE);
        Link selectedRootLink = null;
        // When createStateLink is false the root link stays null, which tells the private addChild
        // to skip creating a state link.
        if (createStateLink) {
            BasePropertyValue parentLinkUuidProperty = linkedItem.getProperty("parentLinkUUID");
            if (parentLinkUuidProperty == null) {
                // no root link stored on the linked item, so walk up
                // the hierarchy to find it
                selectedRootLink = findRootLink(linkedItem);
            } else {
                // The stored parentLinkUUID is preferred over the recursive walk, so children keep
                // hanging off the same root link that createLinkedItem or updateLinkedItem
                // recorded.
                selectedRootLink = linkBusinessService.getItemByUuid(parentLinkUuidProperty.getInternalValue(), Boolean.FALSE);
            }
        }
        return addChild(pLinkedItemUuid, linkedItem, selectedRootLink, pChildItem);
    }

    /**
     * Performs the addition of a child to a {@link Container} item, and can optionally
     * create a state link which is mapped as a tab.
     *
     * @param pLinkedItemUuid       the UUID of the {@link Container} to add the child to
     * @param pLinkedItem           the existing {@link LinkedItem}
     * @param pSelectedRootLink     the root {@link Link} item to use, of type can be <code>itemType</code>, but is
     *                              typically a state type. If null, it signals that no State links are to be created
     * @param pChildItem            the {@link Item} representing the child item to add
     * @return the {@link Item} containing the child item details
     * @throws FoundationException when the child tab cannot be added
     */
    private Item addChild(final String pLinkedItemUuid, final Container pLinkedItem, final Link pSelectedRootLink, final Container pChildItem) throws FoundationException {

        ItemUtils.addParentInfo(pLinkedItem, pChildItem);

        String contextItemName = pLinkedItem.getContextItemName();
        // Order and default title come from the current child count plus one. For example, with 2
        // existing children the new tab gets order "3.0" and title "Tab 3".
        int childSizeIncrement = pLinkedItem.getChildren().size() + 1;

        String childItemTitle = pChildItem.getTitle();
        if (childItemTitle == null) {
            childItemTitle = "Tab " + childSizeIncrement;
        }
        ItemUtils.setProperty("order", childSizeIncrement + ".0", "double", pChildItem);
        ItemUtils.setProperty("TemplateName", "Column_table", pChildItem);
        ItemUtils.setProperty("numberOfColumns", "1", pChildItem);
        ItemUtils.setProperty("columnWidths", "100%", pChildItem);
        // The title is taken out of the container's definitions. When a state link is created the
        // title is stored on that link, and it is returned to the caller in both cases.
        if (pChildItem.getPropertyDefinitions().containsKey("title")) {
            pChildItem.getPropertyDefinitions().remove("title");
        }

        // create child container item
        containerBusinessService.createItem(contextItemName, pChildItem);

        // cache child container item in memory
        pLinkedItem.addChildItem(pChildItem);

        // assign state link to child container item.
        Link associatedChildItemLink = null;
        // A null root link means the child is created as a plain container with no tab link,
        // linkName, linkUuid or Url.
        if (pSelectedRootLink != null) {
            associatedChildItemLink = ItemUtils.createNewLink(pSelectedRootLink);
            ItemUtils.setProperty("title", childItemTitle, associatedChildItemLink);
            // The State JSON ties the link to this linked item and child. enrichLinkedItem later
            // parses a "name:selectedChild:child" pair out of such a state to pick the selected
            // tab.
            ItemUtils.setProperty("State", ItemUtils.generateJsonObject(pLinkedItem, pChildItem), associatedChildItemLink);
            ItemUtils.setProperty("order", childSizeIncrement + ".0", "double", associatedChildItemLink);
            // ItemRef is set only when the page id resolves to a stored page. A container on an
            // unsaved page gets a link without it.
            if (pLinkedItem.getPageId() != null) {
                Page page = pageDao.getById(pLinkedItem.getPageId());
                if (page != null) {
                    ItemUtils.setProperty("ItemRef", page.getUuid(), "uuidRef", associatedChildItemLink);
                }
            }
            ItemUtils.setProperty("itemType", "state", associatedChildItemLink);
            // When hideTab is "true" the tab bar is hidden and the tabs are exposed through the
            // menu instead. Any other value, or no property, keeps them out of the menu.
            if (pLinkedItem.getProperty(HIDE_TAB_PROPERTY_NAME) != null &&
                    pLinkedItem.getProperty(HIDE_TAB_PROPERTY_NAME).getInternalValue().equals("true")) {
                ItemUtils.setProperty("showInMenu", "true", PropertyType.BOOLEAN.value(), associatedChildItemLink);
            } else {
                ItemUtils.setProperty("showInMenu", "false", PropertyType.BOOLEAN.value(), associatedChildItemLink);
            }
            // The section name mirrors the link name generated by createNewLink.
            ItemUtils.setProperty("sectionName", associatedChildItemLink.getName(), associatedChildItemLink);

            // create child link item
            linkBusinessService.createItem(contextItemName, associatedChildItemLink);

            //set linkname on the newly created container
            Container childItemDeltaInfo = new Container();
            childItemDeltaInfo.setName(pChildItem.getName());
            childItemDeltaInfo.setContextItemName(contextItemName);
            // The child is created before its link, so the link name can only be recorded on it
            // afterwards through this separate delta.
            ItemUtils.setProperty(LINK_NAME_PROPERTY_NAME, associatedChildItemLink.getName(), pChildItem, childItemDeltaInfo);
            containerBusinessService.updateItem(contextItemName, pChildItem.getName(), childItemDeltaInfo);
        }

        // create delta item for id/uuid/contextItemName and add link as extended property
        Item childItemReturnInfo = new Container();
        // The caller gets a fresh summary object carrying the linked item UUID, the resolved title
        // and, when a link was made, its UUID and URL.
        childItemReturnInfo.setUuid(pChildItem.getUuid());
        childItemReturnInfo.setName(pChildItem.getName());
        childItemReturnInfo.setContextItemName(pChildItem.getContextItemName());
        childItemReturnInfo.setExtendedItemName(pChildItem.getExtendedItemName());
        childItemReturnInfo.setParentItemName(pChildItem.getParentItemName());
        ItemUtils.setProperty("linkItemUuid", pLinkedItemUuid, childItemReturnInfo);
        ItemUtils.setProperty("title", childItemTitle, childItemReturnInfo);
        if (associatedChildItemLink != null) {
            ItemUtils.setProperty(LINK_UUID_PROPERTY_NAME, associatedChildItemLink.getUuid(), childItemReturnInfo);
            ItemUtils.setProperty("Url", associatedChildItemLink.getUrl(), childItemReturnInfo);
        }

        return childItemReturnInfo;
    }

    /**
     * Method deleteChild.
     * {@inheritDoc}
     *
     * @param pLinkedItemUuid   of type String
     * @param pChildTabUuid     of type String
     * @throws FoundationException when the linked item cannot be deleted
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#deleteChild(String, String)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public Item deleteChild(final String pLinkedItemUuid, final String pChildTabUuid) throws FoundationException {
        Container childItem = containerBusinessService.getItemByUuid(pChildTabUuid, Boolean.TRUE);
        Container linkedItem = containerBusinessService.getItemByUuid(pLinkedItemUuid, Boolean.TRUE);
        // This is null when the property is absent, and hasText below then skips reselection.
        String selectedItemName = (String) linkedItem.getProperty(SELECTED_CHILD_PROPERTY_NAME, null);

        // Only deleting the currently selected default tab requires choosing a new default.
        if (StringUtils.hasText(selectedItemName) && selectedItemName.equals(childItem.getName())) {
            // need to set a new child.
            Container linkedItemDelta = new Container();
            linkedItemDelta.setName(linkedItem.getName());
            linkedItemDelta.setContextItemName(linkedItem.getContextItemName());
            List<Item> children = linkedItem.getChildren();
            for (Item child : children) {
                // The new default is the first Container child in list order that is not the
                // deleted one. If there is none, no update is made.
                if (!selectedItemName.equals(child.getName()) && (child instanceof Container)) {
                    // first container child other than the one being deleted
                    ItemUtils.setProperty(SELECTED_CHILD_PROPERTY_NAME, child.getName(), PropertyType.STRING.value(), SELECTED_CHILD_PROPERTY_LABEL, linkedItemDelta);
                    ItemUtils.setViewHint(SELECTED_CHILD_PROPERTY_NAME, "text-input,designModeOnly,user", linkedItemDelta);
                    containerBusinessService.updateItem(linkedItem.getContextItemName(), linkedItem.getName(), linkedItemDelta);
                    break;
                }
            }
        }

        // The child is deleted after the default has been moved off it.
        containerBusinessService.deleteItem(childItem.getContextItemName(), childItem.getName());
        Item childItemReturnInfo = new Container();
        childItemReturnInfo.setUuid(childItem.getUuid());
        childItemReturnInfo.setName(childItem.getName());
        return childItemReturnInfo;
    }

    /**
     * Method prepareRender.
     * {@inheritDoc}
     *
     * @param pLinkedItem   of type Item
     * @param pRequestLink  of type Link
     * @param pLinkState    of type String
     * @param pContextPath  of type String
     * @return LinkedItem
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#prepareRender(Item, Link, String, String)
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public LinkedItem prepareRender(final Item pLinkedItem, final Link pRequestLink,
                                    final String pLinkState, final String pContextPath) {
        Container container = (Container) pLinkedItem;
        LinkedItem linkedItem = new LinkedItem();
        linkedItem.setContextPath(pContextPath);
        linkedItem.setName(pLinkedItem.getName());
        linkedItem.setUuid(pLinkedItem.getUuid());
        boolean canEdit = canEdit(container);
        linkedItem.setEdit(canEdit);
        // The tab bar is shown only when hideTab is explicitly "false". Absence or any other value
        // yields an inline "display:none;" style.
        String canShowTabBar = (pLinkedItem.getProperty(HIDE_TAB_PROPERTY_NAME) != null &&
                pLinkedItem.getProperty(HIDE_TAB_PROPERTY_NAME).getInternalValue().equals("false")) ? "" : "display:none;";
        linkedItem.setCanShowTabBar(canShowTabBar);
        // The no-banner CSS class is applied only when showBanner is explicitly "false".
        String canShowTopBanner = (pLinkedItem.getProperty(SHOW_BANNER_PROPERTY_NAME) != null &&
                pLinkedItem.getProperty(SHOW_BANNER_PROPERTY_NAME).getInternalValue().equals("false")) ? "bd-st-nobanner" : "";
        linkedItem.setCanShowTopBanner(canShowTopBanner);
        // Fetching all children is the default. Only an explicit "false" turns it off.
        boolean fetchAllChildren = pLinkedItem.getProperty(FETCH_ALL_CHILDREN_PROPERTY) == null ||
                !pLinkedItem.getProperty(FETCH_ALL_CHILDREN_PROPERTY).getInternalValue().equals("false");
        linkedItem.setFetchAllChildren(fetchAllChildren);
        enrichLinkedItem(pLinkState, pRequestLink, container, linkedItem, pContextPath);
        return linkedItem;
    }

    /**
     * Enrich the {@link LinkedItem} with data required for rendering.
     *
     * @param pLinkState         the {@link Link} states
     * @param pLinkItem          the requested {@link Link}
     * @param pItem              the {@link Item} to use
     * @param pLinkedItemViewData the {@link LinkedItem} to do the enrichment on
     * @param pContextPath       the path context for the portal
     */
    private void enrichLinkedItem(final String pLinkState, final Link pLinkItem,
                                  final Container pItem, final LinkedItem pLinkedItemViewData, String pContextPath) {
        String itemName = pItem.getName();
        String[] state = getState(pLinkState, itemName, pLinkItem);
        // Every rendered linked item is expected to have a selectedChild property, as set by
        // createLinkedItem.
        String selectedChildName = pItem.getProperty(SELECTED_CHILD_PROPERTY_NAME).getInternalValue();

        List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
        List<Item> children = pItem.getChildren();

        pLinkedItemViewData.setChildren(children);

        for (Item child : children) {
            String childName = child.getName();
            HashMap<String, Object> tmpChild = new HashMap<String, Object>();
            // A null or empty requested tab falls back to the stored default tab. Otherwise the
            // tab named in the state wins.
            if (state[1] == null || state[1].equals("")) {
                if (selectedChildName.equals(childName)) {
                    tmpChild.put(IS_SELECTED_CHILD_MAP_KEY, TAB_SELECTED_CLASS_NAME);
                    pLinkedItemViewData.setSelectedChild(child);
                } else {
                    tmpChild.put(IS_SELECTED_CHILD_MAP_KEY, "");
                }
            } else {
                if (state[1].equals(childName)) {
                    tmpChild.put(IS_SELECTED_CHILD_MAP_KEY, TAB_SELECTED_CLASS_NAME);
                    pLinkedItemViewData.setSelectedChild(child);
                } else {
                    tmpChild.put(IS_SELECTED_CHILD_MAP_KEY, "");
                }
            }

            BasePropertyValue linkNameProperty = child.getProperty(LINK_NAME_PROPERTY_NAME);
            String internalValue = linkNameProperty != null ? linkNameProperty.getInternalValue() : null;
            // Children without a linkName were created without a state link, so they get an empty
            // urlString and their own edit right.
            if (internalValue != null && !internalValue.equals("")) {
                try {
                    String contextItemName = child.getContextItemName();
                    Link link = linkBusinessService.getLink(contextItemName, internalValue, false, 1);
                    // The URL is built from the context path and the link's URL, for example
                    // "/portal" and "home/tab1" give "/portal/home/tab1".
                    tmpChild.put("linkUrl", pContextPath + '/' + link.getUrl());
                    tmpChild.put(LINK_UUID_PROPERTY_NAME, link.getUuid());
                    tmpChild.put(CAN_EDIT_FIELD, canEdit(link));
                    tmpChild.put("title", link.getTitle());
                } catch (ItemNotFoundException infe) {
                    tmpChild.put(CAN_EDIT_FIELD, canEdit(child));
                    tmpChild.put("title", child.getTitle());
                } catch (AccessDeniedException e) {
                    tmpChild.put(CAN_EDIT_FIELD, canEdit(child));
                    tmpChild.put("title", child.getTitle());
                }
            } else {
                tmpChild.put(URL_STRING_KEY, "");
                tmpChild.put(CAN_EDIT_FIELD, canEdit(child));
            }
            tmpChild.put("name", childName);
            tmpChild.put("uuid", child.getUuid());

            childList.add(tmpChild);
        }
        pLinkedItemViewData.setChildList(childList);
    }

    /**
     * Determines if the current user can edit the {@link Item}.
     *
     * @param pItem the {@link Item} to check.
     * @return true if the user can edit, else false
     */
    private boolean canEdit(final Item pItem) {
        // Edit is allowed when the item's profile ranks at or above COLLABORATOR.
        return SecurityProfile.compare(pItem.getSecurityProfile(), SecurityProfile.COLLABORATOR) >= 0;
    }

    /**
     * Returns the container name associated with the passed in state in index 0
     * and the tab item within in the passed in state in index 1.
     * <p/>
     * Can return an empty string in case no update is required of the current state.
     *
     * @param pLinkState the state of the item
     * @param pItemName  the name of the linked item to get the latest state of
     * @return container name associated with the passed in state
     */
    private String[] getContainerName(final String pLinkState, final String pItemName) {
        // The state holds comma-separated entries, one per linked item.
        String[] states = pLinkState.split(",");
        for (int j = 0; j < states.length; j++) {
            // Braces, quotes, URL-encoded quotes and HTML-escaped quotes are stripped so JSON in
            // any of these encodings reduces to the same form. For example
            // {"tabs1":selectedChild:"tab2"} becomes tabs1:selectedChild:tab2, which splits into
            // ["tabs1", "tab2"].
            String tmpStates = states[j].replaceAll("\\{|\\}|\"|\\%22|\\&quot\\;", "");
            String[] tempStatesObject = tmpStates.split(":selectedChild:");
            if (tempStatesObject[0].equals(pItemName)) {
                return tempStatesObject;
            }
        }
        // When no entry names this item, two empty strings are returned, so the stored default tab
        // is used.
        return new String[]{"", ""};
    }

    /**
     * Returns the state from either the passed in {@link Link} or
     * pLinkState reference.
     *
     * @param plinkState state of the item
     * @param pItemName  name of the item to get the state for
     * @param pLinkItem  the link
     * @return string array containing index 0 the container name associated
     * with the passed in state, and index 1 the last updated
     * state.
     */
    private String[] getState(final String plinkState, final String pItemName, final Link pLinkItem) {
        // When a link is given but has no State property, both slots stay null. The caller treats
        // a null slot the same as an empty one.
        String[] statesObj = new String[2];
        if (pLinkItem == null) {
            if (plinkState == null) {
                statesObj[0] = "";
                statesObj[1] = "";
            } else {
                statesObj = getContainerName(plinkState, pItemName);
            }
        } else {
            // A requested link's State takes precedence over the plinkState string.
            StringPropertyValue stateProperty = (StringPropertyValue) pLinkItem.getProperty("State");
            if (stateProperty != null) {
                String temp = stateProperty.getInternalValue();
                statesObj = getContainerName(temp, pItemName);
            }
        }
        return statesObj;
    }

    /**
     * Method updateChild.
     * {@inheritDoc}
     *
     * @param pPortalName     of type String
     * @param pChildItemUuid  of type String
     * @param pChildItem      of type Container
     * @throws FoundationException when the linked item cannot be updated
     * @see com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess#updateChild(String, String, Container)
     */
    @SuppressWarnings("checkstyle:LineLength")
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public Item updateChild(final String pPortalName, final String pChildItemUuid, final Container pChildItem) throws FoundationException {

        // The child is resolved by UUID only to get its name, since updateItem addresses items by
        // name.
        Container updatedChildItem = containerBusinessService.getItemByUuid(pChildItemUuid, false);
        String titleValue = ItemUtils.getPropertyInternalValue(pChildItem, "title");
        // The title is kept off the container and, when the child has a link, written to that link
        // instead, matching how addChild stores titles.
        if (pChildItem.getPropertyDefinitions().containsKey("title")) {
            pChildItem.getPropertyDefinitions().remove("title");
        }
        updatedChildItem = containerBusinessService.updateItem(pPortalName, updatedChildItem.getName(), pChildItem);
        Item childItemReturnInfo = new Container();
        childItemReturnInfo.setUuid(updatedChildItem.getUuid());
        childItemReturnInfo.setName(updatedChildItem.getName());
        // The updated child's linkName property may be absent or empty when it has no state link.
        String linkName = ItemUtils.getPropertyInternalValue(updatedChildItem, LINK_NAME_PROPERTY_NAME);

        if (linkName != null && linkName.length() > 0) {
            Link link = new Link();
            link.setName(linkName);
            link.setContextItemName(pPortalName);
            // An empty or absent title leaves the link's existing title unchanged.
            if (titleValue != null && titleValue.length() > 0) {
                ItemUtils.setProperty("title", titleValue, link);
                ItemUtils.setProperty("title", titleValue, childItemReturnInfo);
            }
            // The link is still updated without a title so that its current UUID and URL can be
            // returned.
            Link updatedLink = linkBusinessService.updateItem(pPortalName, linkName, link);
            ItemUtils.setProperty(LINK_UUID_PROPERTY_NAME, updatedLink.getUuid(), childItemReturnInfo);
            ItemUtils.setProperty(LINK_NAME_PROPERTY_NAME, linkName, childItemReturnInfo);
            ItemUtils.setProperty("Url", updatedLink.getUrl(), childItemReturnInfo);
        }
        return childItemReturnInfo;
    }

    /**
     * Finds the page link associated to the context item. This is designed
     * to check if we have reached a page so that it's safe to hang a container
     * off this link.
     *
     * @param item The link ref item.
     * @return The link of type itemType. There could be multiple links referring
     * to the page item.
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     *          When the page link can not be found.
     */
    private Link findPageLink(final Item item) throws ItemNotFoundException {
        // The page is resolved from the item's page id, and every link referring to that page is
        // then scanned.
        Page page = pageDao.getById(item.getPageId());
        List<Link> links = linkBusinessService.getLinksReferringTo(page.getUuid());
        if (!links.isEmpty()) {
            for (Link link : links) {
                String itemType = link.getProperty("itemType", "unknown");
                // The first link of type page or targeting is returned. Links without itemType
                // read as "unknown" and are skipped, so state links to the same page are never
                // chosen.
                if ("page".equals(itemType) || "targeting".equals(itemType)) {
                    return link;
                }
            }
        }
        throw new ItemNotFoundException("Page link not found");
    }
}
