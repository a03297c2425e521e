/*
 * Builds a per-user presentation copy of a cached item tree, merging in the current user's
 * customizations and keeping only what the user's security profiles allow. transformUserModel
 * validates the cache entity and, unless the global model is in use, loads the user's
 * customizations into two maps: one keyed by extended item name and one by parent item name. It
 * then walks the cached tree through transformInternal, which copies each item, assigns its
 * security profile and static flag, merges customization values and attaches the visible children.
 * Items whose customization names a different parent are only collected during the walk and are
 * relocated by moveItems after the whole tree exists, since the target container may be
 * transformed later. Finally postProcessing clears management fields outside the global model and
 * reorders children when customizations were found.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.helper.UserModelHelper;
import com.galdalor.portal.foundation.business.service.transformers.GlobalModelTransformationHelper;
import com.galdalor.portal.foundation.business.service.transformers.UserModelTransformationHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The only fields are the injected collaborators; every working map lives inside one
 * transformUserModel call and is passed down the recursion.
 */
@Service("userModelTransformationHelper")
public class UserModelTransformationHelperImpl implements UserModelTransformationHelper {
    /**
     * Used for the info message when a portal customization lookup fails and for the debug message
     * on static containers.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserModelTransformationHelperImpl.class);

    private final transient UserModelHelper userModelHelper;
    private final transient UnsecuredItemDao unsecuredItemDao;
    private final transient SecurityHelper securityHelper;
    private final transient GlobalModelTransformationHelper globalModelTransformationHelper;

    /**
     * Permission checks in this class go through securityHelper.hasPermissionBoolean after the
     * persistent item has been loaded with unsecuredItemDao.
     */
    @Autowired
    public UserModelTransformationHelperImpl(@Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao,
                                             @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
                                             @Qualifier("userModelHelper") final UserModelHelper pUserModelHelper,
                                             @Qualifier("globalModelTransformationHelper")
                                                final GlobalModelTransformationHelper pGMTransformationHelper) {
        this.unsecuredItemDao = pUnsecuredItemDao;
        this.securityHelper = pSecurityHelper;
        this.userModelHelper = pUserModelHelper;
        this.globalModelTransformationHelper = pGMTransformationHelper;
    }

    /**
     * Returns a newly built presentation tree. It throws AccessDeniedException when the root ends
     * with profile NONE and the caller lacks SYS2SYS, and in that case items are neither moved nor
     * post-processed.
     */
    @Override
    public Item transformUserModel(final GlobalModelCacheEntity pGlobalModelCacheEntity) throws ItemNotFoundException {
        validate(pGlobalModelCacheEntity);

        // transformInternal fills both maps. movedItems is keyed by the cached item name, and
        // transformedBaseContainers by container name, so moveItems can find the old and new
        // parents by name.
        final Map<String, Item> movedItems = new HashMap<String, Item>();
        final Map<String, BaseContainer> transformedBaseContainers = new HashMap<String, BaseContainer>();

        final Item rootItem = pGlobalModelCacheEntity.getCachedItem();

        final Map<String, Item> customizations = new HashMap<String, Item>();
        final Map<String, List<Item>> userItemsOfParent = new HashMap<String, List<Item>>();

        // In the global model both customization maps stay empty, so transformInternal merges with
        // a null customization and adds no personal child items.
        if(!this.securityHelper.isUsingGlobalModel()) {
            populateCustomizationMaps(rootItem, customizations, userItemsOfParent);
        }

        final Item presentationItem = rootItem.newInstanceWithCacheMetaData();

        // True when the root or a descendant from the cached tree had a customization, including
        // hidden ones; this decides whether post-processing reorders children.
        boolean customizationsPresent = transformInternal(
                rootItem,
                presentationItem,
                customizations,
                transformedBaseContainers,
                movedItems,
                userItemsOfParent,
                pGlobalModelCacheEntity.getTransformedItemsByName());

        // The root is checked again here because transformInternal returns early for an
        // unauthorized root and leaves the presentation item mostly unfilled.
        if(hasSecurityProfile(presentationItem) || this.securityHelper.checkRoleInAuthorities(Role.SYS2SYS)) {
            // Moving comes before postProcessing so the reordering and field clearing run on
            // children that are already in their final containers.
            moveItems(transformedBaseContainers, movedItems);
            postProcessing(presentationItem, customizationsPresent);
            return presentationItem;
        } else {
            throw new AccessDeniedException("User has no access for Item");
        }
    }

    /**
     * Reads the global-model flag once and passes it down, so every node in the tree gets the same
     * decision.
     */
    protected void postProcessing(Item item, boolean customizationsPresent) {
        boolean isUsingGlobalModel = this.securityHelper.isUsingGlobalModel();
        postProcessItemRecursively(item, isUsingGlobalModel, customizationsPresent);
    }

    /**
     * Only the first customization per extended item name is kept, because of the containsKey
     * guard, so the DAO's list order decides which one wins. Items without an extended item are
     * still indexed by parent name. Each parent list skips items that are already present
     * according to Item.equals.
     */
    private void populateCustomizationMaps(Item rootItem, Map<String, Item> customizations, Map<String, List<Item>> userItemsOfParent) throws ItemNotFoundException {
        final List<Item> userItems = fetchUserCustomizations(rootItem);

        for(final Item item : userItems) {
            if (item.getExtendedItem() != null && !customizations.containsKey(item.getExtendedItem().getName())) {
                customizations.put(item.getExtendedItem().getName(), item);
            }
            String parentItemName = item.getParentItemName();
            if(parentItemName != null) {
                List<Item> itemsForParentItem;
                if(userItemsOfParent.containsKey(parentItemName)) {
                    itemsForParentItem = userItemsOfParent.get(parentItemName);
                } else {
                    itemsForParentItem = new ArrayList<Item>();
                    userItemsOfParent.put(parentItemName, itemsForParentItem);
                }
                if(!itemsForParentItem.contains(item)) itemsForParentItem.add(item);
            }
        }
    }

    /**
     * Picks one of three lookups by root type. A Portal yields at most one customization, found by
     * uuid when the uuid has text and otherwise by name in the "[BBHOST]" context. A Link yields
     * all of the user's link customizations. Any other item is looked up by page: all page ids
     * from its metadata when there are more than one, else its own page id.
     */
    private List<Item> fetchUserCustomizations(Item rootItem) throws ItemNotFoundException {
        List<Item> userItems;
        // Called outside the try block, so a missing user aborts the whole transform instead of
        // being logged.
        final User user = getCurrentUser();
        if(rootItem instanceof Portal) {
            userItems = new ArrayList<Item>(0);
            try {
                Item persistedPortal;
                if (StringUtils.hasText(rootItem.getUuid())) {
                    persistedPortal = unsecuredItemDao.getByUUID(rootItem.getUuid());
                } else {
                    persistedPortal = unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", rootItem.getName());
                }
                Item userCustomizationForPortal = unsecuredItemDao.getForUser(persistedPortal, user);
                if (userCustomizationForPortal != null) {
                    userItems.add(userCustomizationForPortal);
                }
            } catch (ItemNotFoundException e) {
                // The exception is swallowed, so the transform goes on as if the user had no
                // portal customization.
                if(LOGGER.isInfoEnabled()) LOGGER.info("Exception while fetching customizations on item {} by user {}", new Object[]{rootItem, user}, e);
            }
        } else if(rootItem instanceof Link) {
            userItems = unsecuredItemDao.getLinksForUser(user);
        } else {
            if(rootItem.getItemMetaData().getPageIds().size() > 1) {
                userItems = unsecuredItemDao.getForUserFromPages(rootItem.getItemMetaData().getPageIds(), user);
            } else {
                userItems = unsecuredItemDao.getForUserFromPage(rootItem.getPageId(), user);
            }
        }
        return userItems;
    }

    /**
     * For each moved item, the child with the same name is removed from its current parent's
     * transformed container (the last match wins) and the item is appended to the container named
     * by its parent item name. For example, item "A" placed under "X" whose customization names
     * parent "Y" is removed from X's children, added to Y's, and its parent is set to Y. If either
     * container is not in the map, that side is skipped.
     */
    private void moveItems(Map<String, BaseContainer> pTransformedBaseContainers,
                           Map<String, Item> pMovedItems) {
        if(pMovedItems.isEmpty()) return;

        for (Map.Entry<String, Item> entry : pMovedItems.entrySet()) {
            final Item movedItem = entry.getValue();
            final Item oldParentItem = movedItem.getParentItem();
            final BaseContainer originalParent  = oldParentItem != null
                    ? pTransformedBaseContainers.get(oldParentItem.getName()) : null;
            final BaseContainer newParent = pTransformedBaseContainers.get(movedItem.getParentItemName());

            if (originalParent != null) {
                Item childToRemove = null;
                for (Item childItem : originalParent.getChildren()) {
                    if (childItem.getName().equals(movedItem.getName())) {
                        childToRemove = childItem;
                    }
                }
                originalParent.getChildren().remove(childToRemove);
            }

            if (newParent != null) {
                newParent.getChildren().add(movedItem);
                movedItem.setParentItem(newParent);
            }
        }
    }

    /**
     * Transforms an Item to Presentation Item using userCache.
     *
     * @param pCachedItem
     *            input Item
     * @param pPresentationItem
     *            Resulting Presentation Item
     * @param pCustomizations
     *            map of customized Items indexed by extended Item Name
     * @param pTransformedBaseContainers
     *            map of Transformed BaseContainers to which customized items can be added
     * @param pMovedItems
     *            Customized Items which need to be moved to a new location. key is the item name. value is the item itself
     * @param pCustomizationsByParentItemName
     *            contains users personalizations indexed on parentItemName
     * @param pGlobalModelItemsByName
     *            contains all global model items by name
     * @return true when the pCachedItem or one of its children has customizations
     * @throws ItemNotFoundException
     *            when a persistent item or the current user cannot be found
     */
    private boolean transformInternal(final Item pCachedItem,
                                      final Item pPresentationItem,
                                      final Map<String, Item> pCustomizations,
                                      final Map<String, BaseContainer> pTransformedBaseContainers,
                                      final Map<String, Item> pMovedItems,
                                      final Map<String, List<Item>> pCustomizationsByParentItemName,
                                      final Map<String, Item> pGlobalModelItemsByName) throws ItemNotFoundException {

        // Set pCachedItem Securityprofile to presentationItem,
        // gonna validate it later on
        setSecurityProfile(pCachedItem, pPresentationItem);
        // Fill ItemCacheMetaData on presentation Item
        setCacheMetaDataForItem(pPresentationItem);

        // Items without access stop here, with no merge and no children. The caller's visibility
        // check then drops them, and false reports no customization below this point.
        if(!hasSecurityProfile(pPresentationItem) && !this.securityHelper.checkRoleInAuthorities(Role.SYS2SYS)) {
            return false;
        }

        // Get customized Item
        final Item customizedItem;
        // The static flag was just derived from the security profile, so items whose profile does
        // not rank above CONSUMER never receive customizations, and neither do their children.
        if (pPresentationItem.getItemCacheMetaData().isStatic()) {
            // Do not process customizations for static item and all its children
            customizedItem = null;
        } else {
            customizedItem = pCustomizations.get(pCachedItem.getName());
        }

        // First setFields from GlobalModel
        userModelHelper.mergeItem(pPresentationItem, pCachedItem, customizedItem); // Updating the presentation item with values found in the cached and the customized item

        // Post process item, set fields coming from cache
        postProcessItem(pPresentationItem, pCachedItem);
        pPresentationItem.setReferencedContentItems(pCachedItem.getReferencedContentItems());

        if (customizedItem != null) {
            // A customization triggers a move only when it names a parent different from the
            // cached one; a null parent name leaves the item where it is.
            if (customizedItem.getParentItemName() != null
                    && !customizedItem.getParentItemName().equals(pCachedItem.getParentItemName())) {
                // The key is the cached item's name and the value is the presentation copy.
                // moveItems later detaches the copy from its original parent and attaches it to
                // the customization's parent.
                pMovedItems.put(pCachedItem.getName(), pPresentationItem);
            }
            // Name, extended name and uuid are written after the merge, so the presentation item
            // carries the cached item's identity whatever mergeItem copied from the customization.
            pPresentationItem.setName(pCachedItem.getName());
            pPresentationItem.setExtendedItemName(pCachedItem.getExtendedItemName());
            pPresentationItem.setUuid(pCachedItem.getUuid());
            // Overrides the profile from setSecurityProfile; the static flag set earlier is not
            // recomputed.
            pPresentationItem.setSecurityProfile(SecurityProfile.ADMIN);
            // A hidden customization returns before properties and children are processed. The
            // caller drops the item because it is hidden, yet still counts it as customized.
            if(customizedItem.isHidden()) {
                pPresentationItem.setHidden(true);
                return true;
            }
        }

        setSecurityProfileForProperties(pPresentationItem, pCachedItem, customizedItem);

        boolean transformedChildPresent = false;

        // The container is registered in the map before its children are walked, so moveItems can
        // later reach any transformed container by name, including ones that were not added to the
        // result.
        if (pCachedItem instanceof BaseContainer) {

            final BaseContainer cachedBaseContainer = (BaseContainer) pCachedItem;
            final BaseContainer presentationBaseContainer = (BaseContainer) pPresentationItem;

            pTransformedBaseContainers.put(presentationBaseContainer.getName(), presentationBaseContainer);

            // The recursive call sits to the left of ||, so every child is transformed even after
            // an earlier child has already returned true.
            for (Item childItem : cachedBaseContainer.getChildren()) {
                // always correct childItem because it comes from cache
                final Item childPresentationItem = childItem.newInstanceWithCacheMetaData();

                // transformInternal to childPresentationItem
                transformedChildPresent = transformInternal(
                        childItem,
                        childPresentationItem,
                        pCustomizations,
                        pTransformedBaseContainers,
                        pMovedItems,
                        pCustomizationsByParentItemName,
                        pGlobalModelItemsByName) || transformedChildPresent;

                // Assign the parent
                childPresentationItem.setParentItem(presentationBaseContainer);
                // If one of the children is static/not static, fix current item too
                setCacheMetaDataForParentItem(childPresentationItem);

                // Children that are hidden or have profile NONE are fully transformed but left out
                // of the result.
                if (!childPresentationItem.isHidden()
                        && (hasSecurityProfile(childPresentationItem) || this.securityHelper.checkRoleInAuthorities(Role.SYS2SYS))) {
                    // add to resulting container
                    presentationBaseContainer.getChildren().add(childPresentationItem);
                }
            }

            // Checked after the child loop because setCacheMetaDataForParentItem may have cleared
            // the flag. For example, a static CONSUMER container with one child of a higher
            // profile becomes non-static here, and its personal items are then processed.
            if (presentationBaseContainer.getItemCacheMetaData().isStatic()) {
                LOGGER.debug("Container is static, do not process customized or personal child items");
            } else {
                final String baseContainerName = cachedBaseContainer.getName();

                // Personal items are matched by the cached container's name, the key used in
                // populateCustomizationMaps.
                if (pCustomizationsByParentItemName.containsKey(baseContainerName)) {
                    final List<Item> customizedChildItems = pCustomizationsByParentItemName.get(baseContainerName);

                    for (final Item customizedChildItem : customizedChildItems) {
                        Item extendedItem = customizedChildItem.getExtendedItem();
                        //Failsafe, item that is extended has already been transformed,
                        //in that case, this is a moved item, so ignore because in moved items map it is already present
                        if(extendedItem != null && pGlobalModelItemsByName.containsKey(extendedItem.getName())) {
                            continue;
                        }
                        //Let the gmth calculate the cacheEntity of this one item individually.
                        //In case this item is also a BaseContainer
                        //all of it's (customized) children are properly transformed before adding them here.
                        final GlobalModelCacheEntity processedChildEntity = this.globalModelTransformationHelper.getGlobalModelCacheEntity(
                                customizedChildItem,
                                -1
                        );

                        // The copy is made from the personal item itself, while the walk uses the
                        // entity's cached item. The boolean result is not used, so personal items
                        // do not affect the customizations flag.
                        final Item childPresentationItem = customizedChildItem.newInstanceWithCacheMetaData();

                        transformInternal(
                                processedChildEntity.getCachedItem(),
                                childPresentationItem,
                                pCustomizations,
                                pTransformedBaseContainers,
                                pMovedItems,
                                pCustomizationsByParentItemName,
                                pGlobalModelItemsByName);

                        childPresentationItem.setParentItem(presentationBaseContainer);

                        // If one of the children is static/not static, fix current item too
                        setCacheMetaDataForParentItem(childPresentationItem);

                        // Visibility here comes from the stored personal item's hidden flag, not
                        // from the presentation copy, and the child is appended with addChildItem.
                        if(!customizedChildItem.isHidden()
                                && (hasSecurityProfile(childPresentationItem)
                                || this.securityHelper.checkRoleInAuthorities(Role.SYS2SYS))) {
                            
                          presentationBaseContainer.addChildItem(childPresentationItem);
                        }
                    }
                }
            }
        }

        // The result is true when a descendant from the cached tree or this item itself had a
        // customization.
        if (transformedChildPresent) {
            return true;
        }

        return (customizedItem != null);
    }

    /**
     * A property becomes writable when the customization contains it, or else when any of the
     * user's sids maps to FALSE in the cached property's read-only map. For example, sids [user,
     * editorRole] with the map {editorRole: false} give readonly false. A TRUE entry never sets
     * readonly; it leaves whatever the merge produced.
     */
    private void setSecurityProfileForProperties(Item pPresentationItem, Item pCachedItem, Item pCustomizedItem) throws ItemNotFoundException {

        final Map<String,PropertyDefinition> propertyDefinitionMap = pPresentationItem.getPropertyDefinitions();
        final List<Sid> sidsOfCurrentUser = this.securityHelper.getSidsForCurrentUser();

        for(final PropertyDefinition propertyDefinition : propertyDefinitionMap.values()) {

            final String propertyName = propertyDefinition.getName();
            // Here we add override readonly if the personalization contained this property.
            if (pCustomizedItem != null && pCustomizedItem.getPropertyDefinitions().containsKey(propertyName)) {
                pPresentationItem.getPropertyDefinition(propertyName).setReadonly(false);
            } else {
                final Map<Sid, Boolean> propertyReadOnlyMap = pCachedItem.getPropertyDefinition(propertyName).getReadOnlyMap();
                for(final Sid sid : sidsOfCurrentUser) {
                    final Boolean propertyValue = propertyReadOnlyMap.get(sid);
                    if (propertyValue!=null && propertyValue.equals(Boolean.FALSE)) {
                        pPresentationItem.getPropertyDefinition(propertyName).setReadonly(false);
                        // One sid allowing edits is enough, so the remaining sids are not checked.
                        break; // If only one of the user's roles states it can be edited, hence it is
                    }
                }
            }
        }

        // This runs as a second pass so that an explicit false set above or by the merge survives;
        // only values still unset default to read-only.
        for(final PropertyDefinition propertyDefinition : propertyDefinitionMap.values()) {
            if (propertyDefinition.getReadonly() == null)
                propertyDefinition.setReadonly(Boolean.TRUE);
        }

    }

    /**
     * Every branch assigns a profile, which hasSecurityProfile relies on. Outside SYS2SYS, the
     * best profile among the user's sids is confirmed against the persistent item's permissions
     * and falls back to NONE. That costs one DAO lookup per item, and an ItemNotFoundException
     * from it aborts the whole transform.
     */
    private void setSecurityProfile(final Item pCachedItem, final Item pPresentationItem) throws ItemNotFoundException {
        // SYS2SYS always has ADMIN SecurityProfile.
        if (this.securityHelper.checkRoleInAuthorities(Role.SYS2SYS)) {
            pPresentationItem.setSecurityProfile(SecurityProfile.ADMIN);
        } else {
            // Determine SecurityProfile by 'collecting' all Sid's of this user (current user and his/her roles).

            // Retrieve all securityProfiles
            final Map<Sid, SecurityProfile> securityProfileMap = pCachedItem
                    .getSecurityProfileMap();

            final List<Sid> sidsOfCurrentUser = this.securityHelper
                    .getSidsForCurrentUser();
            final List<SecurityProfile> securityProfilesOfUser = determineSecurityProfilesOfUser(
                    securityProfileMap, sidsOfCurrentUser);
            // Retrieve the highest securityProfile of the user
            final SecurityProfile securityProfileForUser = getBestSecurityProfile(securityProfilesOfUser);

            //check if current logged in user has this permission on this item
            final Item persistentItem = this.unsecuredItemDao.getByContextItemNameItemName(
                    pCachedItem.getContextItemName(),
                    pCachedItem.getName());

            if(this.securityHelper.hasPermissionBoolean(persistentItem, securityProfileForUser.getPermission())) {
                pPresentationItem.setSecurityProfile(securityProfileForUser);
            } else {
                pPresentationItem.setSecurityProfile(SecurityProfile.NONE);
            }
        }
    }

    /**
     * Sids with no entry in the map are skipped; duplicate profiles are kept in sid order.
     */
    private List<SecurityProfile> determineSecurityProfilesOfUser(
            final Map<Sid, SecurityProfile> securityProfileMap,
            final List<Sid> sidsOfCurrentUser) {
        List<SecurityProfile> securityProfilesOfUser = new ArrayList<SecurityProfile>();
        for (Sid sid : sidsOfCurrentUser) {
            SecurityProfile securityProfile = securityProfileMap.get(sid);
            if (securityProfile != null) {
                securityProfilesOfUser.add(securityProfile);
            }
        }
        return securityProfilesOfUser;
    }

    /**
     * An empty list gives NONE and a single entry is returned as is. With several entries the
     * search starts at NONE and replaces the current best only when compare returns 1, so on a tie
     * the earlier profile stays.
     */
    private SecurityProfile getBestSecurityProfile(
            final List<SecurityProfile> pSecurityProfileList) {
        SecurityProfile result = SecurityProfile.NONE;
        switch (pSecurityProfileList.size()) {
            case 0:
                break;
            case 1:
                result = pSecurityProfileList.get(0);
                break;
            default:
                for (SecurityProfile securityProfile : pSecurityProfileList) {
                    if (SecurityProfile.compare(securityProfile, result) == 1) {
                        result = securityProfile;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Runs before any security or DAO call, so bad input fails with
     * FoundationIllegalArgumentException and has no other effect.
     */
    private void validate(final GlobalModelCacheEntity pModel) {
        if (pModel == null) {
            throw new FoundationIllegalArgumentException("GlobalModelCacheEntity was null");
        }
        if (pModel.getCachedItem() == null) {
            throw new FoundationIllegalArgumentException("GlobalModelCacheEntity: cachedItem was null");
        }
    }

    /**
     * Turns a null user from securityHelper into ItemNotFoundException, which the callers declare.
     */
    private User getCurrentUser() throws ItemNotFoundException {
        final User user = this.securityHelper.getCurrentUser();
        if (user == null) {
            throw new ItemNotFoundException("Can't establish credentials");
        }
        return user;
    }

    /**
     * Any profile other than NONE counts as access.
     */
    private boolean hasSecurityProfile(final Item pItem) {
        return !pItem.getSecurityProfile().equals(SecurityProfile.NONE);
    }

    // Set fields coming from cache
    private void postProcessItem(final Item pPresentationItem, final Item pCachedItem) {
        pPresentationItem.setCreatedTimestamp(pCachedItem.getCreatedTimestamp());
        pPresentationItem.setLastModifiedTimestamp(pCachedItem.getLastModifiedTimestamp());
        pPresentationItem.setCreatedBy(pCachedItem.getCreatedBy());
        pPresentationItem.setLastModifiedBy(pCachedItem.getLastModifiedBy());
        pPresentationItem.setPublishState(pCachedItem.getPublishState());
        pPresentationItem.setReferencedItem(pCachedItem.getReferencedItem());
        pPresentationItem.setLastModifiedItem(pCachedItem.getLastModifiedItem());
    }

    /**
     * Recurses only into the children left in the final tree after filtering and moves. When
     * customizations are present, every container in the tree is reordered with
     * ItemOrderComparator, not just the customized ones.
     */
    private void postProcessItemRecursively(final Item item,
            final boolean isUsingGlobalModel, boolean customizationsPresent) {

        // Clear management fields when the global model is not in use
        if(!isUsingGlobalModel) {
            item.setState(null);
            item.setPublishState(null);
            item.setLastPublicationTimestamp(null);
            item.setCreatedTimestamp(null);
            item.setCreatedBy(null);
            item.setLastModifiedTimestamp(null);
            item.setLastModifiedBy(null);
            item.setReferencedItem(null);
            item.setLastModifiedItem(null);
            item.setManageable(null);
            item.setHidden(null);

            for (final PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
                propertyDefinition.setManageable(null);
            }

            for (final ItemTag itemTag : item.getItemTags()) {
                itemTag.setManageable(null);
            }
        }

        if (item instanceof BaseContainer) {
            final BaseContainer baseContainer = (BaseContainer) item;

            if(customizationsPresent) {
                baseContainer.reorderChildren(ItemOrderComparator.INSTANCE);
            }

            for (final Item childItem : baseContainer.getChildren()) {
                postProcessItemRecursively(childItem, isUsingGlobalModel, customizationsPresent);
            }
        }

    }

    /**
     * An item is non-static only when its profile compares strictly above CONSUMER (compare
     * returns 1). This must run after setSecurityProfile, since it reads the profile that call
     * assigns.
     */
    private void setCacheMetaDataForItem(final Item item) {
        boolean isStatic = true;
        if (SecurityProfile.compare(item.getSecurityProfile(), SecurityProfile.CONSUMER) == 1) {
            isStatic = false;
        }
        item.getItemCacheMetaData().setStatic(isStatic);
    }

    // For instance, if one of the children is static/not static, fix current item too
    private void setCacheMetaDataForParentItem(final Item item) {
        Item parent = item.getParentItem();
        final boolean itemIsStatic = item.getItemCacheMetaData().isStatic();
        // Change parent to be not static
        if (!itemIsStatic && parent != null) {
            boolean parentIsStatic = parent.getItemCacheMetaData().isStatic();
            if (parentIsStatic) {
                parent.getItemCacheMetaData().setStatic(false);
                setCacheMetaDataForParentItem(parent);
            }
        }
    }
}
