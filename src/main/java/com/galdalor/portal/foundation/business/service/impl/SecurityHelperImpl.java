package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoAuthenticationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.acls.model.UnloadedSidException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * This service implementation contains common methods for securing items.
 */
@Service("securityHelper")
@Transactional(propagation = Propagation.REQUIRED)
public class SecurityHelperImpl implements SecurityHelper {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(SecurityHelperImpl.class);
    private final transient ItemDao itemDao;
    private final transient FoundationAclService aclService;
    @Autowired
    private PermissionEvaluator permissionEvaluator;

    /**
     * Instantiates a new SecurityHelperImpl
     *
     * @param pItemDao
     *            dao to fetch parent items
     * @param pAclService
     *            ACL service to interact with Spring Security
     */
    @Autowired
    public SecurityHelperImpl(@Qualifier("itemDao") final ItemDao pItemDao, final FoundationAclService pAclService) {
        itemDao = pItemDao;
        aclService = pAclService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Acl secureItem(final Item pItem) {
        if (ItemStateHelper.isUserItem(pItem)) {
            LOGGER.debug("Trying to secure user item {}", pItem);
            return null;
        }

        // Resolving the parent may throw FoundationRuntimeException when the parent item is not
        // stored.
        Item parentItem = getParentItem(pItem);
        return secureItem(pItem, parentItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Acl secureItem(final Item pItem, final Item pParent) {
        if (ItemStateHelper.isUserItem(pItem)) {
            LOGGER.debug("Trying to secure user item {}", pItem);
            return null;
        }

        // If the caller is outside the global model (not ADMIN, MANAGER or SYS2SYS), a SID row is
        // created for them when none exists yet. The repeated retrieve after the create has no
        // effect on the result.
        LOGGER.debug("secureItem({},{})", pItem.getContextItemName(), pItem.getName());
        // 'Regular' users should get their sidId persisted.
        if (!isUsingGlobalModel()) {
            final Authentication principal = this.getAuthentication();
            final Sid ownerSid = new PrincipalSid(principal);

            if (aclService.retrieveSidPrimaryKey(ownerSid) == null) {
                aclService.createSidPrimaryKey(ownerSid);
                aclService.retrieveSidPrimaryKey(ownerSid);
            }
        }

        // The parent must already have an ACL. The new item ACL hangs under it, and each property
        // ACL hangs under the item ACL.
        final MutableAcl parentAcl = (MutableAcl) aclService.readAclById(new ObjectIdentityImpl(pParent.getClass(), pParent.getId()));
        final ObjectIdentity oid = createObjectIdentityFor(pItem);
        final MutableAcl acl = aclService.createAcl(oid, parentAcl);

        if (pItem.getPropertyDefinitions() != null) {
            for (final PropertyDefinition propertyDefinition : pItem.getPropertyDefinitions().values()) {
                final ObjectIdentity pdOid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
                aclService.createAcl(pdOid, acl);
            }
        }
        return acl;
    }

    /**
     * Creates the property ACL with no entries, inheriting from the item ACL and owned by the
     * item's owner. Its rights therefore come from the item until explicit entries are written.
     */
    private Acl updateSecureProperty(final Acl acl, final Sid ownerSid, final PropertyDefinition propertyDefinition) {
        final ObjectIdentity pdOid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
        final MutableAcl pdAcl = aclService.createAcl(pdOid);
        pdAcl.setEntriesInheriting(true);
        pdAcl.setParent(acl);
        pdAcl.setOwner(ownerSid);
        aclService.updateAcl(pdAcl);
        return pdAcl;
    }

    private Acl secureProperty(final PropertyDefinition propertyDefinition, final Item item) {
        final ObjectIdentity oid = createObjectIdentityFor(item);
        final Acl acl = aclService.readAclById(oid);
        return updateSecureProperty(acl, acl.getOwner(), propertyDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteSecurity(final Item item) {
        LOGGER.debug("Deleting security for context {} and name {}", item.getContextItemName(), item.getName());
        // find the ACL information
        final ObjectIdentity oid = createObjectIdentityFor(item);
        // delete it
        aclService.deleteAcl(oid, true);
        LOGGER.debug("Deleting security finished for context {} and name {}", item.getContextItemName(), item.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteSecurityForPortal(final Portal portal) {
        // Removes every personalized and instantiated ACL whose context is this portal's name. The
        // portal's own ACL is not removed here.
        aclService.deleteAclPerContextItemNameAndState(portal.getName(), State.PERSONALIZED);
        aclService.deleteAclPerContextItemNameAndState(portal.getName(), State.INSTANTIATED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void secureUpdatedItem(final Item pItem) {
        if (ItemStateHelper.isUserItem(pItem)) {
            LOGGER.debug("Trying to secure user item {}", pItem);
            return;
        }

        if (doCheckParent(pItem)) {
            Item parentItem = getParentItem(pItem);

            final ObjectIdentityImpl oid = createObjectIdentityFor(pItem);
            final MutableAcl acl = (MutableAcl) aclService.readAclById(oid);
            Acl newParentAcl = null;
            if (parentItem != null) {
                newParentAcl = aclService.readAclById(createObjectIdentityFor(parentItem));
            }
            Acl oldParentAcl = acl.getParentAcl();
            // Reparents only when the parent changed, including a change to or from having no
            // parent.
            if ((newParentAcl != null && oldParentAcl == null)
                    || (newParentAcl == null && oldParentAcl != null)
                    || (newParentAcl != null && !oldParentAcl.getObjectIdentity().equals(newParentAcl.getObjectIdentity()))) {
                // only when the parent changed, we actually update.
                acl.setParent(newParentAcl);
                aclService.updateAcl(acl);
            }
        }
        secureNewProperties(pItem);
        deleteOrphanAclObjectIdentities(pItem);
    }

    /**
     * Only properties whose ACL cannot be read for the current user's SIDs get a new ACL.
     * Properties that already have one are left as they are.
     */
    private void secureNewProperties(final Item item) {
        final Map<String, PropertyDefinition> propertyDefinitions = item.getPropertyDefinitions();

        if (propertyDefinitions == null || propertyDefinitions.isEmpty()) {
            LOGGER.debug("Item {} has no property definitions.", item.getName());
            return;
        }
        final List<Sid> sids = getSidsForCurrentUser();
        for (final Map.Entry<String, PropertyDefinition> property : propertyDefinitions.entrySet()) {
            final PropertyDefinition propertyDefinition = property.getValue();
            final ObjectIdentityImpl oid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
            try {
                aclService.readAclById(oid, sids);
            } catch (NotFoundException nfe) {
                secureProperty(propertyDefinition, item);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOrphanAclObjectIdentities(final Item item) {
        final ObjectIdentity parentIdentity = createObjectIdentityFor(item);
        final Map<Long, PropertyDefinition> propertiesMap = new HashMap<>();
        if (item.getPropertyDefinitions() != null) {
            for (final PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
                propertiesMap.put(propertyDefinition.getId(), propertyDefinition);
            }
        }
        final List<ObjectIdentity> childrenIdentities = aclService.findChildren(parentIdentity);
        if (childrenIdentities != null) {
            for (ObjectIdentity childIdentity : childrenIdentities) {
                if (childIdentity.getType().equals(PropertyDefinition.class.getName())
                        && !propertiesMap.containsKey(childIdentity.getIdentifier())) {
                    aclService.deleteAcl(childIdentity, true);
                }
            }
        }
    }

    @Override
    public Map<Sid, SecurityProfile> getSecurityProfilesForItem(final Item item) {
        if (ItemStateHelper.isUserItem(item)) {
            // create artificial admin security profile for the "item" of current user.
            Map<Sid, SecurityProfile> securityProfileMap = new HashMap<>(1);
            securityProfileMap.put(new PrincipalSid(this.getAuthentication()), SecurityProfile.ADMIN);
            return securityProfileMap;
        }

        final ObjectIdentityImpl oid = createObjectIdentityFor(item);
        // Null SIDs loads the ACL for all SIDs, so the map covers every SID and not just the
        // current user.
        final Acl acl = aclService.readAclById(oid, null);
        // Masks from several ACEs for the same SID are OR-ed together. For example READ (1) and
        // WRITE (2) give 3, which SecurityProfile.byMask maps to a profile.
        final Map<Sid, Integer> itemSids = getMasksForItem(acl);
        final Map<Sid, SecurityProfile> securityProfileMap = new HashMap<>(itemSids.size() * 2);
        for (final Map.Entry<Sid, Integer> entry : itemSids.entrySet()) {
            final Sid sid = entry.getKey();
            final Integer permission = entry.getValue();
            final SecurityProfile securityProfile = SecurityProfile.byMask(permission);
            securityProfileMap.put(sid, securityProfile);
        }

        return securityProfileMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<Sid, Boolean>> getReadOnlyMapsForProperties(final Item item) {

        final Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();

        Assert.notNull(properties, "Property definitions should not be null");

        if (properties.isEmpty()) {
            return new HashMap<>(0);
        }
        if (ItemStateHelper.isUserItem(item)) {
            return createSecurityMapForUserItem(item);
        } else {
            return createSecurityMapForNonUserItem(item);
        }
    }

    /**
     * Generates readonly maps for a User Item. All the users have equal access rights to these Items. the current user Item can be read by the user and readOnly maps
     * have only false values.
     *
     * @param item
     *            the user {@link Item}
     * @return a map with the readOnly maps for all properties of the item.
     */
    private Map<String, Map<Sid, Boolean>> createSecurityMapForUserItem(final Item item) {
        final Map<String, Map<Sid, Boolean>> securityMap = this.prepareSecurityMap(item);

        // Every property shares the same single-entry map, which marks the current principal as
        // not readonly. Changing one property's map changes them all.
        final Sid sid = new PrincipalSid(SecurityContextHolder.getContext().getAuthentication());

        final Map<Sid, Boolean> map = new HashMap<>();
        map.put(sid, Boolean.FALSE);

        // all property definitions can be updated by the user of the user item.
        final Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();
        for (PropertyDefinition propertyDefinition : properties) {
            securityMap.put(propertyDefinition.getName(), map);
        }

        return securityMap;
    }

    /**
     * If any property ACL is missing, the prepared map with empty inner maps is returned. Empty
     * maps mark no SID as readonly.
     */
    private Map<String, Map<Sid, Boolean>> createSecurityMapForNonUserItem(final Item item) {

        final Map<Long, PropertyDefinition> idToPropertyMap = mapIdsToProperties(item);
        final List<ObjectIdentity> propertyObjectIdentities = createPropertyObjectIdentityList(item);

        Map<Sid, Boolean> readOnlyMap;

        // security map with empty readOnly maps. Will be used as return value if no acls can be retrieved.
        final Map<String, Map<Sid, Boolean>> securityMap = prepareSecurityMap(item);

        Map<ObjectIdentity, Acl> aclMap;

        try {
            aclMap = aclService.readAclsById(propertyObjectIdentities);
        } catch (NotFoundException nfe) {
            LOGGER.error(LogEvents.ERROR.SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION, nfe.getMessage());
            return securityMap;
        }

        for (final ObjectIdentity oid : propertyObjectIdentities) {
            Acl acl = aclMap.get(oid);
            // In case the Acl entries are inherited, go up the hierarchy until a non-inheriting Acl is found
            while (acl.isEntriesInheriting()) {
                acl = acl.getParentAcl();
            }
            // Generate a map with the security profiles for the current property
            readOnlyMap = createReadOnlyMap(acl);
            final Long propertyId = (Long) oid.getIdentifier();
            // Assumes each ACL identifier maps back to one of the item's properties. An unknown id
            // gives a null definition and a NullPointerException.
            final PropertyDefinition propertyDefinition = idToPropertyMap.get(propertyId);
            securityMap.put(propertyDefinition.getName(), readOnlyMap);
        }
        return securityMap;
    }

    /**
     * Generates a Map to store which SIDs have <b>readonly</b> access to a property. The readonly map will contains all SIDs with the maximum access level that was
     * retrieved in the provided Acl.<br>
     * A true value indicates that a SID does not have at least write access and so cannot update the property; a false value indicates that the SID can update
     * the property.
     *
     * @param acl
     *            the Acl holding the entries of the property
     * @return the readonly map.
     */
    private Map<Sid, Boolean> createReadOnlyMap(final Acl acl) {

        final int writeMask = BasePermission.WRITE.getMask();

        final Map<Sid, Integer> mask = new HashMap<Sid, Integer>();
        Integer permission;
        for (final AccessControlEntry ace : acl.getEntries()) {
            if (mask.containsKey(ace.getSid())) {
                permission = mask.get(ace.getSid());
                permission |= ace.getPermission().getMask();
                mask.put(ace.getSid(), permission);
            } else {
                mask.put(ace.getSid(), ace.getPermission().getMask());
            }
        }

        final Map<Sid, Boolean> readOnlyMap = new HashMap<Sid, Boolean>(mask.size() * 2);
        Sid sid;
        for (final Map.Entry<Sid, Integer> maskEntry : mask.entrySet()) {
            sid = maskEntry.getKey();
            permission = maskEntry.getValue();
            // This compares masks numerically and does not test bits. A combined mask such as
            // READ|CREATE counts as writable because its value exceeds the WRITE mask.
            if (permission >= writeMask) {
                // SID has at least write access to this property.
                readOnlyMap.put(sid, Boolean.FALSE);
            } else {
                // SID only can read this property.
                readOnlyMap.put(sid, Boolean.TRUE);
            }
        }
        return readOnlyMap;
    }

    /**
     * Create a {@link List<ObjectIdentity>} for the properties of the given {@link Item}.
     *
     * @param item
     *            the item whose property definitions are used
     * @return a list with {@link ObjectIdentity}'s of all the property definitions of the given item.
     */
    private List<ObjectIdentity> createPropertyObjectIdentityList(final Item item) {
        final List<ObjectIdentity> objectIdentityList = new ArrayList<ObjectIdentity>();

        for (final PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            final Long propertyDefinitionId = propertyDefinition.getId();
            final ObjectIdentityImpl oid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinitionId);
            objectIdentityList.add(oid);
        }

        return objectIdentityList;
    }

    /**
     * Create a Map to relate the ID (PK) of a property with the related {@link PropertyDefinition}
     *
     * @param item
     *            the item to map to
     * @return the generated map.
     */
    private Map<Long, PropertyDefinition> mapIdsToProperties(final Item item) {
        final Map<Long, PropertyDefinition> accessMap = new HashMap<>();

        for (final PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            final Long propertyDefinitionId = propertyDefinition.getId();
            accessMap.put(propertyDefinitionId, propertyDefinition);
        }

        return accessMap;
    }

    /**
     * Prepares a map containing property names as keys, but with an empty {@link Map<Sid, Boolean>} as for values.
     *
     * @param item
     *            the item for which the property will be retrieved
     * @return the mapped property names.
     */
    private Map<String, Map<Sid, Boolean>> prepareSecurityMap(final Item item) {

        final Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();

        Assert.notNull(properties, "Property definitions should not be null");

        if (properties.isEmpty()) {
            return new HashMap<>(0);
        }

        final Map<String, Map<Sid, Boolean>> securityMap = new HashMap<>();
        for (PropertyDefinition propertyDefinition : properties) {
            final String propertyName = propertyDefinition.getName();
            (securityMap).put(propertyName, new HashMap<Sid, Boolean>());
        }

        return securityMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Right<? extends Sid>> getRightsForItem(final Item item) {
        final List<Right<? extends Sid>> rights = new ArrayList<>();
        rights.addAll(getItemRightsForItem(item));
        rights.addAll(getPropertyDefinitionRightsForItem(item));
        return rights;
    }

    private List<Right<? extends Sid>> getPropertyDefinitionRightsForItem(final Item item) {
        Map<Sid, Integer> propertySids;
        final List<Right<? extends Sid>> rights = new ArrayList<>();
        for (final PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            final ObjectIdentityImpl propertyOid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
            // A property that has no ACL yet gets one on the fly and is then read again. This read
            // call can therefore write.
            try {
                propertySids = getMasksForPropertyOid(propertyOid);
            } catch (NotFoundException nfe) {
                secureProperty(propertyDefinition, item);
                propertySids = getMasksForPropertyOid(propertyOid);
            }
            final Boolean propertySecurityInherited = isSecurityInherited(propertyOid);

            for (Map.Entry<Sid, Integer> entry : propertySids.entrySet()) {
                final Sid sid = entry.getKey();
                final Integer permission = entry.getValue();
                rights.add(new PropertyDefinitionRight(propertyDefinition.getName(), sid, SecurityProfile.byMask(permission), propertySecurityInherited));
            }
        }
        return rights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ItemRight<? extends Sid>> getItemRightsForItem(final Item item) {
        final ObjectIdentityImpl oid = createObjectIdentityFor(item);
        final Map<Sid, Integer> itemSids = getMasksForItemOid(oid);
        final Boolean itemSecurityInherited = isSecurityInherited(oid);

        final List<ItemRight<? extends Sid>> rights = new ArrayList<>();
        for (final Map.Entry<Sid, Integer> entry : itemSids.entrySet()) {
            final Sid sid = entry.getKey();
            final Integer permission = entry.getValue();
            rights.add(new ItemRight<Sid>(item.getName(), sid, SecurityProfile.byMask(permission), itemSecurityInherited));
        }
        return rights;
    }

    private ObjectIdentityImpl createObjectIdentityFor(final Item item) {
        return new ObjectIdentityImpl(item.getClass(), item.getId());
    }

    private Boolean isSecurityInherited(final ObjectIdentityImpl oid) {
        final Acl acl = aclService.readAclById(oid, null);
        return isSecurityInherited(acl);
    }

    /**
     * Here "inherited" means the ACL has no entries of its own. The entriesInheriting flag is not
     * looked at.
     */
    private Boolean isSecurityInherited(final Acl acl) {
        return acl.getEntries().size() == 0;
    }

    private Map<Sid, Integer> getMasksForItemOid(final ObjectIdentityImpl oid) {
        final Acl acl = aclService.readAclById(oid, null);
        return getMasksForItem(acl);
    }

    private Map<Sid, Integer> getMasksForPropertyOid(final ObjectIdentityImpl oid) {
        final Acl acl = aclService.readAclById(oid, null);
        return getMasksForProperties(acl);
    }

    /**
     * Items fall back to their ancestors' entries, while properties use only their own entries,
     * which may be empty.
     */
    private Map<Sid, Integer> getMasksForItem(final Acl acl) {
        // inherit permissions for item
        return getMasksGrantedByAcl(acl, true);
    }

    private Map<Sid, Integer> getMasksForProperties(final Acl acl) {
        // do not traverse the hierarchy for permissions on properties.
        return getMasksGrantedByAcl(acl, false);
    }

    private Map<Sid, Integer> getMasksGrantedByAcl(final Acl acl, final boolean applyInheritance) {
        Map<Sid, Integer> mask = new HashMap<Sid, Integer>();

        Acl currentAcl = acl;
        // In case an Acl has to be retrieved for an element without related ACL entries, traverse the hierarchy (.getParents()) until an Acl with entries can be
        // found
        if (applyInheritance) {
            // This stops at the first ACL that has entries or does not inherit. If the chain is
            // inheriting and empty all the way up, getParentAcl eventually returns null and the
            // next check throws.
            while ((currentAcl.getEntries().size() == 0) && (currentAcl.isEntriesInheriting())) {
                currentAcl = currentAcl.getParentAcl();
            }
        }
        Integer permission;
        for (final AccessControlEntry ace : currentAcl.getEntries()) {
            if (mask.containsKey(ace.getSid())) {
                permission = mask.get(ace.getSid());
                permission |= ace.getPermission().getMask();
                mask.put(ace.getSid(), permission);
            } else {
                mask.put(ace.getSid(), ace.getPermission().getMask());
            }
        }
        return mask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRights(final Item item, final List<Right<? extends Sid>> rights) {
        unsecuredUpdateRights(item, rights);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRightsDuringCreation(final Item item, final List<Right<? extends Sid>> rights) {
        unsecuredUpdateRights(item, rights);
    }

    /**
     * Applies item and property rights with no permission check of its own. A NotFoundException
     * from any ACL lookup is turned into AccessDeniedException.
     */
    public void unsecuredUpdateRights(final Item item, final List<Right<? extends Sid>> rights) {
        try {
            final ObjectIdentityImpl oid = createObjectIdentityFor(item);
            LOGGER.debug("aclService.readAclById({})", oid.getIdentifier());
            final MutableAcl itemAcl = (MutableAcl) aclService.readAclById(oid);
            LOGGER.debug("return");
            // Inheritance is switched on during the edits so that isGranted in updateRight sees
            // ancestor rights. setInheritanceOnAcl then fixes the final value from the entry
            // count.
            itemAcl.setEntriesInheriting(true);
            for (final Right<? extends Sid> right : rights) {
                if (right instanceof ItemRight) {
                    updateRight(itemAcl, right.getSid(), right.getSecurityProfile());
                }
                if (right instanceof PropertyDefinitionRight) {
                    final PropertyDefinitionRight propertyRight = (PropertyDefinitionRight) right;
                    final PropertyDefinition propDef = item.getPropertyDefinition(propertyRight.getName());

                    if (propDef != null) {
                        // getPropertyDefinition may resolve a property that the item does not own
                        // directly. Only properties in the item's own map have their own ACL, so
                        // any others are just logged.
                        if (item.getPropertyDefinitions().containsValue(propDef)) {
                            final ObjectIdentityImpl propOid = new ObjectIdentityImpl(propDef.getClass(), propDef.getId());
                            final MutableAcl propAcl = (MutableAcl) aclService.readAclById(propOid);
                            updateRight(propAcl, right.getSid(), right.getSecurityProfile());
                            setInheritanceOnAcl(propAcl);
                            aclService.updateAcl(propAcl);
                        } else {
                            LOGGER.info("Cannot secure inherited property {} for Item {}", propertyRight.getName(), item.getName());
                        }
                    } else {
                        LOGGER.warn(LogEvents.WARN.PROPERTY_TO_SECURE_NOT_FOUND, propertyRight.getName(), item.getName());
                    }
                }
            }
            setInheritanceOnAcl(itemAcl);
            aclService.updateAcl(itemAcl);
        } catch (NotFoundException e) {
            LOGGER.warn(LogEvents.WARN.UPDATE_PERMISSIONS_NOT_ALLOWED, e.getMessage());
            throw new AccessDeniedException("Not allowed to update permissions", e);
        }
    }

    /**
     * An ACL that is empty after the edits must inherit, otherwise it would grant nothing. An ACL
     * with entries stops inheriting, so only its own entries apply.
     */
    private void setInheritanceOnAcl(final MutableAcl acl) {
        if (acl.getEntries().size() == 0) {
            acl.setEntriesInheriting(true);
        } else {
            acl.setEntriesInheriting(false);
        }
    }

    @Override
    public SecurityProfile getSecurityProfileForUser(final Item item) {
        if (ItemStateHelper.isUserItem(item)) {
            // Artificial Item for currently logged in user; always return full access
            // Note that this method only needs particular access for the current
            // user, and that a user item is specific for every user.
            return SecurityProfile.ADMIN;
        }

        // Tests rights cumulatively from highest to lowest. The permission list grows at each
        // step, and isGranted is given the whole list. The first profile granted is returned, and
        // null is returned when not even READ is granted.
        final ObjectIdentityImpl oid = createObjectIdentityFor(item);
        final List<Sid> sids = getSidsForCurrentUser();
        final Acl acl = aclService.readAclById(oid, sids);

        final List<Permission> permissions = new ArrayList<Permission>();
        permissions.add(BasePermission.ADMINISTRATION);
        try {
            if (acl.isGranted(permissions, sids, false)) {
                return SecurityProfile.ADMIN;
            }
        } catch (NotFoundException nfe) {
            LOGGER.debug("Permissions not found for: {}", SecurityProfile.ADMIN.name());
        }
        permissions.add(BasePermission.DELETE);
        try {
            if (acl.isGranted(permissions, sids, false)) {
                return SecurityProfile.CREATOR;
            }
        } catch (NotFoundException nfe) {
            LOGGER.debug("Permissions not found for: {}", SecurityProfile.CREATOR.name());
        }
        permissions.add(BasePermission.CREATE);
        try {
            if (acl.isGranted(permissions, sids, false)) {
                return SecurityProfile.COLLABORATOR;
            }
        } catch (NotFoundException nfe) {
            LOGGER.debug("Permissions not found for: {}", SecurityProfile.COLLABORATOR.name());
        }
        permissions.add(BasePermission.WRITE);
        try {
            if (acl.isGranted(permissions, sids, false)) {
                return SecurityProfile.CONTRIBUTOR;
            }
        } catch (NotFoundException nfe) {
            LOGGER.debug("Permissions not found for: {}", SecurityProfile.CONTRIBUTOR.name());
        }
        permissions.add(BasePermission.READ);
        try {
            if (acl.isGranted(permissions, sids, false)) {
                return SecurityProfile.CONSUMER;
            } else {
                return null;
            }
        } catch (NotFoundException nfe) {
            LOGGER.debug("Permissions not found for: {}", SecurityProfile.CONSUMER.name());
            return null;
        }
    }

    @Override
    public boolean isPropertyReadonly(final Item item, final String propertyName) {
        if (ItemStateHelper.isUserItem(item)) {
            // Properties of the user item are always non-readonly
            return false;
        }
        // SYS2SYS callers may always write properties. The ACL is not consulted for them.
        if (checkRoleInAuthorities(Role.SYS2SYS)) {
            return false;
        }

        // The property must exist on the item, otherwise the ObjectIdentity construction throws
        // NullPointerException. A missing ACL counts as readonly.
        final PropertyDefinition propertyDefinition = item.getPropertyDefinition(propertyName);
        final ObjectIdentityImpl oid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
        final List<Sid> sids = getSidsForCurrentUser();
        try {
            final Acl acl = aclService.readAclById(oid, sids);
            final List<Permission> permissions = new ArrayList<Permission>(1);
            permissions.add(BasePermission.WRITE);
            return !acl.isGranted(permissions, sids, false);
        } catch (NotFoundException nfe) {
            LOGGER.debug("Security information missing for property definition: " + propertyName, nfe);
            return true;
        }
    }

    /**
     * Every property starts as readonly, and only explicit WRITE grants clear the flag. On a
     * lookup failure the result therefore errs towards readonly.
     */
    @Override
    public Map<String, Boolean> getPropertyNameToReadonlyMap(final Collection<PropertyDefinition> propertyDefinitions) {

        Assert.notNull(propertyDefinitions, "Property definitions should not be null");

        if (propertyDefinitions.isEmpty()) {
            return new HashMap<>(0);
        }

        final int initialCapacity = propertyDefinitions.size();
        // Create a property name/readonly map
        final Map<String, Boolean> readonlyMap = new HashMap<String, Boolean>(2 * initialCapacity);

        // Initialize as readonly for all, and adapt later.
        // In case of exception when retrieving acls, the readonly state won't be changed and readonly will remain true
        for (final PropertyDefinition propertyDefinition : propertyDefinitions) {
            readonlyMap.put(propertyDefinition.getName(), true);
        }

        // create mapping to relate a PropertyDefinition with an ID (Long) where the ID is used to get information from the ACL
        // this mapping is used at a later stage to get a readable result after received data from the ACL
        final Map<Long, PropertyDefinition> accessMap = new HashMap<Long, PropertyDefinition>(2 * initialCapacity);
        // create ObjectIdentity for all PropertyDefinitions that will be used to get data from the datastore about the Acls.
        final List<ObjectIdentity> objectIdentityList = new ArrayList<ObjectIdentity>(initialCapacity);


        for (final PropertyDefinition propertyDefinition : propertyDefinitions) {
            final Long propertyDefinitionId = propertyDefinition.getId();
            accessMap.put(propertyDefinitionId, propertyDefinition);
            final ObjectIdentityImpl oid = new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinitionId);
            objectIdentityList.add(oid);
        }

        final List<Sid> sids = getSidsForCurrentUser();

        final Map<ObjectIdentity, Acl> aclMap;

        try {
            aclMap = aclService.readAclsById(objectIdentityList, sids);
        } catch (NotFoundException nfe) {
            LOGGER.error(LogEvents.ERROR.SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION_READONLY, nfe.getMessage());
            return readonlyMap;
        }

        final List<Permission> permissions = new ArrayList<Permission>(1);
        permissions.add(BasePermission.WRITE);

        boolean hasWriteAccess;
        Long propertyId;
        Acl acl;
        PropertyDefinition propertyDefinition;

        for (final ObjectIdentity oid : objectIdentityList) {
            acl = aclMap.get(oid);
            hasWriteAccess = false;
            try {
                // A NotFoundException for one property leaves only that property readonly. The
                // others are still evaluated.
                hasWriteAccess = acl.isGranted(permissions, sids, false);
            } catch (NotFoundException e) {
                LOGGER.debug("Security information missing for a property definition", e);
            }
            if (hasWriteAccess) {
                // Adapt the map if we got a positive result
                propertyId = (Long) oid.getIdentifier();
                propertyDefinition = accessMap.get(propertyId);
                readonlyMap.put(propertyDefinition.getName(), false);
            }
        }

        return readonlyMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Sid> getSidsForCurrentUser() {
        final List<Sid> sids = new ArrayList<>();
        final Authentication authentication = getAuthentication();
        sids.add(new PrincipalSid(authentication));
        final Collection<? extends GrantedAuthority> authorities = getAuthoritiesForUser();
        for (final GrantedAuthority authority : authorities) {
            sids.add(new GrantedAuthoritySid(authority));
        }
        return sids;
    }

    private Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    private void updateRight(final MutableAcl acl, final Sid sid, final SecurityProfile securityProfile) {
        try {
            // An ACL with no entries takes its rights from ancestors. Before the first explicit
            // entry is written, the ancestor entries are copied in, so other SIDs do not lose the
            // access they inherited.
            if (acl.getEntries().size() == 0) {
                // no entries in this acl. This means we are dealing with an inherited acl.
                // So check if we need to copy this first.
                final List<Permission> permissions = new ArrayList<Permission>();
                permissions.add(BasePermission.READ);

                final List<Sid> sids = new ArrayList<Sid>();
                sids.add(sid);

                boolean sidKnown = false;

                try {
                    sidKnown = acl.isGranted(permissions, sids, false);
                } catch (NotFoundException e1) {
                    LOGGER.debug("Permissions not found for: {}", sid);
                } catch (UnloadedSidException e2) {
                    LOGGER.debug("ACL was not loaded for one or more SID");
                }
                if (sidKnown) {
                    // our SID has read permission at some level, so we need to copy to set the security profile to NONE or something above
                    if (securityProfile == SecurityProfile.NONE) {
                        // We want to copy in all security to create a NONE SP
                        copySecurity(acl);
                    } else {
                        // We want to copy in all security so we can adjust the upper levels
                        copySecurity(acl);
                    }
                } else {
                    // our SID does not have access at all, so if we want to grant security, we need to copy
                    if (securityProfile != null) {
                        // We want to grant security
                        copySecurity(acl);
                    }
                }
            }

            // new access mask requested. Permission.value is the mask.
            // if we pass null, we need to remove all permissions
            int newmask = 0;
            if (securityProfile != null) {
                newmask = securityProfile.getPermission().getMask();
            }

            // run over all acl entries to see if we need to add security or remove security
            for (int i = 0; i < acl.getEntries().size(); i++) {
                final AccessControlEntry ace = acl.getEntries().get(i);
                if (ace.getSid().equals(sid)) {
                    // this is the acl entry to update
                    final int oldMask = ace.getPermission().getMask();
                    // The old ACE survives only if its mask is a subset of the new one. For
                    // example, old WRITE with new ADMINISTRATION is kept and only the missing bits
                    // remain in newmask. Old ADMINISTRATION with new READ is deleted.
                    if ((oldMask & newmask) != oldMask) {
                        // we need to clear this ACE, as not all rights are compatible with the new right
                        acl.deleteAce(i);
                        // go back one row, because there is currently no row for clear ace
                        i--;
                    } else {
                        // the rights are compatible. Compute what needs to be *added* and add it
                        newmask -= oldMask;
                    }
                }
            }

            // Insert the highest permission contained in the remaining mask.
            if (newmask > 0) {
                // there is something to set
                if ((BasePermission.ADMINISTRATION.getMask() & newmask) == BasePermission.ADMINISTRATION.getMask()) {
                    acl.insertAce(0, BasePermission.ADMINISTRATION, sid, true);
                } else if ((BasePermission.DELETE.getMask() & newmask) == BasePermission.DELETE.getMask()) {
                    acl.insertAce(0, BasePermission.DELETE, sid, true);
                } else if ((BasePermission.CREATE.getMask() & newmask) == BasePermission.CREATE.getMask()) {
                    acl.insertAce(0, BasePermission.CREATE, sid, true);
                } else if ((BasePermission.WRITE.getMask() & newmask) == BasePermission.WRITE.getMask()) {
                    acl.insertAce(0, BasePermission.WRITE, sid, true);
                } else if ((BasePermission.READ.getMask() & newmask) == BasePermission.READ.getMask()) {
                    acl.insertAce(0, BasePermission.READ, sid, true);
                }

            }
        } catch (NotFoundException e) {
            LOGGER.warn(LogEvents.WARN.SECURITY_HELPER_UPDATE_PERMISSIONS_NOT_ALLOWED);
            throw new AccessDeniedException("Not allowed to update permissions", e);
        }
    }

    /**
     * copy in the Acl entries from the nearest ancestor that has them
     * 
     * @param acl
     *            to copy in entries
     */
    private void copySecurity(final MutableAcl acl) {
        Acl parentAcl = acl.getParentAcl();
        while (parentAcl.getEntries().size() == 0 && parentAcl.isEntriesInheriting()) {
            // no entries
            parentAcl = parentAcl.getParentAcl();
        }
        for (final AccessControlEntry ace : parentAcl.getEntries()) {
            acl.insertAce(0, ace.getPermission(), ace.getSid(), ace.isGranting());
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Collection<? extends GrantedAuthority> getAuthoritiesForUser() {
        final Authentication auth = this.getAuthentication();
        return auth.getAuthorities();
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean checkRolesInAuthorities(final Role role1, final Role role2) {
        final Collection<? extends GrantedAuthority> authorities = this.getAuthoritiesForUser();
        return authorities.contains(role1.asGrantedAuthority()) || authorities.contains(role2.asGrantedAuthority());
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean checkRolesInAuthorities(final Role role1, final Role role2, final Role role3) {
        final Collection<? extends GrantedAuthority> authorities = this.getAuthoritiesForUser();
        return authorities.contains(role1.asGrantedAuthority()) || authorities.contains(role2.asGrantedAuthority()) || authorities.contains(role3.asGrantedAuthority());
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean checkRoleInAuthorities(final Role role) {
        final Collection<? extends GrantedAuthority> authorities = this.getAuthoritiesForUser();
        return authorities.contains(role.asGrantedAuthority());
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isUsingGlobalModel() {
        return checkRolesInAuthorities(Role.ADMIN, Role.MANAGER, Role.SYS2SYS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public User getCurrentUser() throws NoAuthenticationException {
        // Without an authentication this throws. The principal is assumed to be a User, and any
        // other type gives a ClassCastException.
        if (getAuthentication() == null) {
            throw new NoAuthenticationException("No authentication present in security context");
        }
        return (User) getAuthentication().getPrincipal();
    }

    @Override
    public void hasPermission(final Item item, final Permission permission) {
        if (!permissionEvaluator.hasPermission(getAuthentication(), item, permission.getMask())) {
            throw new AccessDeniedException("No permission");
        }
    }

    @Override
    public boolean hasPermissionBoolean(final Item item, final Permission permission) {
        return permissionEvaluator.hasPermission(getAuthentication(), item, permission.getMask());
    }

    /**
     * Works out the parent's context and name. Links and pages are resolved in the [BBHOST]
     * context. A portal falls back to the portal it extends, or to [BBHOST] itself. Other
     * top-level items fall back to their context item. An already loaded parent is returned
     * without a lookup.
     */
    private Item getParentItem(final Item pItem) {
        LOGGER.debug("getParentItem({},{})", pItem.getContextItemName(), pItem.getName());
        String parentItemName;
        String contextItemName;

        if (pItem instanceof Link) {
            parentItemName = pItem.getContextItemName();
            contextItemName = "[BBHOST]";
        } else if (pItem.getParentItemName() != null) {
            if (pItem.getParentItem() != null) {
                return pItem.getParentItem();
            }
            if (pItem instanceof Page) {
                parentItemName = pItem.getParentItemName();
                contextItemName = "[BBHOST]";
            } else {
                parentItemName = pItem.getParentItemName();
                contextItemName = pItem.getContextItemName();
            }
        } else {
            if (pItem instanceof Portal) {
                // Special case for portals
                contextItemName = "[BBHOST]";
                if (pItem.getExtendedItemName() != null) {
                    parentItemName = pItem.getExtendedItemName();
                } else {
                    parentItemName = "[BBHOST]";
                }
            } else {
                if (pItem.getContextItemName() != null) {
                    contextItemName = "[BBHOST]";
                    parentItemName = pItem.getContextItemName();
                } else {
                    contextItemName = "[BBHOST]";
                    parentItemName = "[BBHOST]";
                }
            }
        }

        try {
            return itemDao.getByContextItemNameItemName(contextItemName, parentItemName);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(LogEvents.WARN.SECURITY_HElPER_PARENT_NOT_FOUND, contextItemName, parentItemName);
            throw new FoundationRuntimeException("The parent of the item, with the given name does not exist in the context: " + parentItemName + ", " + contextItemName);
        }
    }

    /**
     * Decides whether secureUpdatedItem re-resolves the parent ACL. Templates, links and portals
     * that extend nothing are skipped, so their existing parent link is left as it is.
     */
    private boolean doCheckParent(final Item pItem) {

        boolean checkParent = true;

        // special cases that do not need to check the parent
        if (pItem instanceof Portal) {
            if (pItem.getExtendedItemName() == null) {
                checkParent = false;
            }
        }
        if (pItem instanceof Template) {
            checkParent = false;
        }
        if (pItem instanceof Link) {
            checkParent = false;
        }

        return checkParent;
    }

    /**
     * Performs no check.
     * 
     * @param item
     *            For which the rights will be updated
     */
    @Override
    public void assertUserHasRightsToUpdateItem(final Item item) {
        // Leave empty
    }

    /**
     * Updates the permissions of the affected item by duplicating. This will check if the original item inherits its security. If so then it will simply set the
     * ACL of the duplicate to inherit; otherwise the given rights are applied.
     * 
     * @param duplicateItem
     *            The duplicated item
     * @param rights
     *            The {@link Right}'s to use for the item
     * @param originalItem
     *            The item which was duplicated
     */
    @Override
    public void updateRightsDuringItemDuplication(final Item duplicateItem, final List<Right<? extends Sid>> rights, final Item originalItem) {
        try {
            final ObjectIdentity oid = createObjectIdentityFor(duplicateItem);
            LOGGER.debug("aclService.readAclById({})", oid.getIdentifier());
            final MutableAcl aclOfOriginalItem = (MutableAcl) aclService.readAclById(createObjectIdentityFor(originalItem));
            final boolean isOriginalItemInherited = aclOfOriginalItem.isEntriesInheriting();
            final MutableAcl itemIcl = (MutableAcl) aclService.readAclById(oid);
            // When the original inherits, the duplicate's flag is set on the loaded ACL and
            // stored. Otherwise the given rights are applied in full.
            if (isOriginalItemInherited) {
                itemIcl.setEntriesInheriting(Boolean.TRUE);
                aclService.updateAcl(itemIcl);
            } else {
                updateRights(duplicateItem, rights);
            }
        } catch (NotFoundException e) {
            LOGGER.warn(LogEvents.WARN.UPDATE_PERMISSIONS_NOT_ALLOWED, e.getMessage());
            throw new AccessDeniedException("Not allowed to update permissions", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergeRightsFromParent(final List<Right<? extends Sid>> parentRights, final List<Right<? extends Sid>> rights) {

        // First of all loop through the list of parent rights and put them in a map for later look ups
        final Map<Sid, Right<? extends Sid>> parentRightsMap = new HashMap<Sid, Right<? extends Sid>>();
        // If a SID appears more than once, the last right wins in both lookup maps.
        for (Right<? extends Sid> right : parentRights) {
            parentRightsMap.put(right.getSid(), right);
        }

        // Next loop over the created/selected permissions and put them in a map too.
        // This is necessary because we want to know later if a parent sid has not yet been added
        final Map<Sid, Right<? extends Sid>> rightsMap = new HashMap<Sid, Right<? extends Sid>>();
        for (Right<? extends Sid> right : rights) {
            rightsMap.put(right.getSid(), right);
        }

        // For all the created/selected permissions see if there are inherited permissions.
        for (Right<? extends Sid> right : rights) {
            if (parentRightsMap.containsKey(right.getSid())) {
                final Right<? extends Sid> parentRight = parentRightsMap.get(right.getSid());
                right.setSecurityProfile(parentRight.getSecurityProfile());
            } else {
                // otherwise set the security profile to NONE
                right.setSecurityProfile(SecurityProfile.NONE);
            }
        }
        // Again check the parent permissions if there are any that did not yet have a sid added to the list.
        for (Right<? extends Sid> right : parentRights) {
            if (!rightsMap.containsKey(right.getSid())) {
                rights.add(right);
            }
        }
    }
}
