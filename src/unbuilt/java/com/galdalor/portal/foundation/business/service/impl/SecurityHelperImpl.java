/*
 * Keeps Spring Security ACLs for portal items and their property definitions, and answers
 * permission questions for the authentication held in SecurityContextHolder. Creating an item's
 * ACL hangs it under the ACL of a parent item found through ItemDao, and adds one child ACL per
 * property definition; secureUpdatedItem later re-parents the item, fills in missing property ACLs
 * and drops orphaned ones. Read methods fold each Sid's entries into one OR-ed mask and map it to
 * a SecurityProfile or a read-only flag. Rights updates go through unsecuredUpdateRights and
 * updateRight, after which an ACL is made to inherit only when it has no entries of its own. User
 * items never get an ACL, and the current principal is treated as their administrator.
 */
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
 * This class is responsible for all the Security logic.
 */
@Service("securityHelper")
@Transactional(propagation = Propagation.REQUIRED)
public class SecurityHelperImpl implements SecurityHelper {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(SecurityHelperImpl.class);

  /**
   * Used only by getParentItem to load the parent item whose ACL becomes the parent of a new or
   * updated item's ACL.
   */
  private final transient ItemDao itemDao;

  /**
   * Performs every ACL read, creation, update and deletion in this class; lookups that find no ACL
   * throw NotFoundException, which several methods catch as a signal.
   */
  private final transient FoundationAclService aclService;

  /**
   * Used only by hasPermission and hasPermissionBoolean, which pass it the raw permission mask.
   */
  @Autowired
  private PermissionEvaluator permissionEvaluator;

  /**
   * Public constructor
   *
   * @param pItemDao Item DAO
   * @param pAclService ACL Service
   */
  @Autowired
  public SecurityHelperImpl(@Qualifier("itemDao") ItemDao pItemDao, FoundationAclService pAclService) {
    this.itemDao = pItemDao;
    this.aclService = pAclService;
  }

  @Override
  public Acl secureItem(Item pItem) {
    // User items are never given an ACL, so null is returned instead of an Acl.
    if (ItemStateHelper.isUserItem(pItem)) {
      LOGGER.debug("Trying to secure user item {}", pItem);
      return null;
    }
    // Resolves the parent by naming rules (see getParentItem) and throws
    // FoundationRuntimeException if no such item is stored.
    Item parentItem = getParentItem(pItem);
    return secureItem(pItem, parentItem);
  }

  /**
   * Secure newly created item by setting up user access.
   *
   * @param pItem New Item to secure
   * @param pParent Parent of the secured item
   * @return Acl which secures the item
   */
  @Override
  public Acl secureItem(Item pItem, Item pParent) {
    if (ItemStateHelper.isUserItem(pItem)) {
      LOGGER.debug("Trying to secure user item {}", pItem);
      return null;
    }
    LOGGER.debug("secureItem({},{})", pItem.getContextItemName(), pItem.getName());
    // Only users outside the global model (not ADMIN, MANAGER or SYS2SYS) have their principal Sid
    // registered before the ACL is created.
    if (!isUsingGlobalModel()) {
      final Authentication principal = getAuthentication();
      final Sid ownerSid = new PrincipalSid(principal);
      // need to check if the sid is known, otherwise create a new primary entry in acl_sid
      if (aclService.retrieveSidPrimaryKey(ownerSid) == null) {
        aclService.createSidPrimaryKey(ownerSid);
        aclService.retrieveSidPrimaryKey(ownerSid);
      }
    }
    // create acl for newly saved item
    final MutableAcl parentAcl =
        (MutableAcl)
            aclService.readAclById(new ObjectIdentityImpl(pParent.getClass(), pParent.getId()));
    final ObjectIdentity oid = createObjectIdentityFor(pItem);
    final MutableAcl acl = aclService.createAcl(oid, parentAcl);
    if (pItem.getPropertyDefinitions() != null) {
      // Each property definition gets its own ACL whose parent is the item's ACL, so deleting the
      // item's ACL with children also removes these.
      for (PropertyDefinition propertyDefinition : pItem.getPropertyDefinitions().values()) {
        ObjectIdentity pdOid =
            new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
        aclService.createAcl(pdOid, acl);
      }
    }
    return acl;
  }

  /**
   * Create an inheriting acl for the property with the given parent acl and owner.
   *
   * @param acl parent acl
   * @param ownerSid owner of the new acl
   * @param propertyDefinition property to secure
   * @return the acl of the property
   */
  private Acl updateSecureProperty(
      Acl acl, final Sid ownerSid, PropertyDefinition propertyDefinition) {
    // Builds an ACL for the property that inherits entries from the given ACL and has the same
    // owner, then saves it; the caller supplies both.
    final ObjectIdentity pdOid =
        new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
    final MutableAcl pdAcl = aclService.createAcl(pdOid);
    pdAcl.setEntriesInheriting(true);
    pdAcl.setParent(acl);
    pdAcl.setOwner(ownerSid);
    aclService.updateAcl(pdAcl);
    return pdAcl;
  }

  /**
   * Secure a property, using the acl of the item as its parent.
   *
   * @param propertyDefinition property to secure
   * @param item item owning the property
   * @return the acl of the property
   */
  private Acl secureProperty(PropertyDefinition propertyDefinition, Item item) {
    // The item's ACL must already exist; its owner becomes the owner of the property ACL.
    final ObjectIdentity oid = createObjectIdentityFor(item);
    final Acl acl = aclService.readAclById(oid);
    // get the owner of the acl to use it as owner for the new acl
    final Sid ownerSid = acl.getOwner();
    return updateSecureProperty(acl, ownerSid, propertyDefinition);
  }

  @Override
  public void deleteSecurity(Item item) {
    LOGGER.debug(
        "Deleting security for context {} and name {}", item.getContextItemName(), item.getName());
    final ObjectIdentity oid = createObjectIdentityFor(item);
    // Passing true also deletes child ACLs, which includes the ACLs of the item's property
    // definitions.
    aclService.deleteAcl(oid, true);
    LOGGER.debug(
        "Deleting security finished for context {} and name {}",
        item.getContextItemName(),
        item.getName());
  }

  @Override
  public void deleteSecurityForPortal(Portal portal) {
    // delete security for personalized portals
    aclService.deleteAclPerContextItemNameAndState(portal.getName(), State.PERSONALIZED);
    // delete security for instantiated portals
    aclService.deleteAclPerContextItemNameAndState(portal.getName(), State.INSTANTIATED);
  }

  /**
   * Secure an already existing item. This method should always be called when for example a Page
   * parentPage is updated or a property is added.
   *
   * <p>Tasks performed in this method: 1. set parent for the item 2. secure the properties that
   * have no acl yet 3. remove the property object identities that no longer belong to this item
   *
   * @param pItem item that is updated or a new properties has been added
   */
  @Override
  public void secureUpdatedItem(Item pItem) {
    if (ItemStateHelper.isUserItem(pItem)) {
      LOGGER.debug("Trying to secure user item {}", pItem);
      return;
    }
    // 1. set parent for the item
    if (doCheckParent(pItem)) {
      Item parentItem = getParentItem(pItem);

      ObjectIdentityImpl oid = createObjectIdentityFor(pItem);
      MutableAcl acl = (MutableAcl) aclService.readAclById(oid);
      Acl newParentAcl = null;
      if (parentItem != null) {
        newParentAcl = aclService.readAclById(createObjectIdentityFor(parentItem));
      }
      Acl oldParentAcl = acl.getParentAcl();
      // The ACL is rewritten only when the parent changes: one side null and the other not, or
      // both present with different object identities; an unchanged parent causes no update.
      if ((newParentAcl != null && oldParentAcl == null)
          || (newParentAcl == null && oldParentAcl != null)
          || (newParentAcl != null
              && !oldParentAcl.getObjectIdentity().equals(newParentAcl.getObjectIdentity()))) {
        acl.setParent(newParentAcl);
        aclService.updateAcl(acl);
      }
    }
    // 2. secure new properties if not secured yet
    secureNewProperties(pItem);
    // 3. remove the property object identities that no longer belong to this item
    deleteOrphanAclObjectIdentities(pItem);
  }

  /**
   * Creates an ACL for each property definition whose ACL lookup fails; existing ACLs are left
   * alone, and a null or empty map returns at once.
   */
  private void secureNewProperties(Item item) {
    final Map<String, PropertyDefinition> propertyDefinitions = item.getPropertyDefinitions();
    if (propertyDefinitions == null || propertyDefinitions.isEmpty()) {
      LOGGER.debug("Item {} has no property definitions.", item.getName());
      return;
    }
    List<Sid> sids = getSidsForCurrentUser();

    for (Map.Entry<String, PropertyDefinition> property : propertyDefinitions.entrySet()) {
      PropertyDefinition propertyDefinition = property.getValue();
      ObjectIdentityImpl oid =
          new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
      try {
        // Only thrown NotFoundException matters here; a successful read means the property is
        // already secured.
        aclService.readAclById(oid, sids);
      } catch (NotFoundException nfe) {
        secureProperty(propertyDefinition, item);
      }
    }
  }

  /**
   * Delete all orphan AclObjectIdentities. The orphans of an item are found among the children of
   * the item's AclObjectIdentity.
   *
   * @param item item whose orphan property identities are removed
   */
  @Override
  public void deleteOrphanAclObjectIdentities(Item item) {
    // Property ACLs are children of the item's ACL, so any PropertyDefinition child whose id is
    // not in the current map is deleted together with its own children; non-property children are
    // kept. The item must have a non-null property-definition map.
    final ObjectIdentity parentIdentity = createObjectIdentityFor(item);
    Map<Long, PropertyDefinition> propertiesMap = new HashMap<>();
    for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
      propertiesMap.put(propertyDefinition.getId(), propertyDefinition);
    }
    List<ObjectIdentity> childrenIdentities = aclService.findChildren(parentIdentity);

    if (childrenIdentities != null) {
      for (ObjectIdentity childIdentity : childrenIdentities) {
        if (childIdentity.getType().equals(PropertyDefinition.class.getName())) {
          if (!propertiesMap.containsKey(childIdentity.getIdentifier())) {
            aclService.deleteAcl(childIdentity, true);
          }
        }
      }
    }
  }

  @Override
  public Map<Sid, SecurityProfile> getSecurityProfilesForItem(final Item item) {
    // A user item has no ACL, so the map holds just the current principal as ADMIN.
    if (ItemStateHelper.isUserItem(item)) {
      Map<Sid, SecurityProfile> securityProfileMap = new HashMap<>(1);
      // the current principal is admin of its own user item
      securityProfileMap.put(new PrincipalSid(getAuthentication()), SecurityProfile.ADMIN);
      return securityProfileMap;
    }

    final ObjectIdentityImpl oid = createObjectIdentityFor(item);
    // Passing null for the Sids loads entries for every Sid; getMasksForItem then climbs to the
    // nearest ACL that has entries.
    final Acl acl = aclService.readAclById(oid, null);
    Map<Sid, Integer> itemSids = getMasksForItem(acl);
    Map<Sid, SecurityProfile> securityProfileMap = new HashMap<>(itemSids.size() * 2);

    for (Map.Entry<Sid, Integer> entry : itemSids.entrySet()) {
      Sid sid = entry.getKey();
      Integer permission = entry.getValue();
      // Each Sid's OR-ed mask is converted as a whole, for example READ plus WRITE entries give
      // mask 3.
      SecurityProfile securityProfile = SecurityProfile.byMask(permission);
      securityProfileMap.put(sid, securityProfile);
    }
    return securityProfileMap;
  }

  @Override
  public Map<String, Map<Sid, Boolean>> getReadOnlyMapsForProperties(Item item) {
    Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();

    Assert.notNull(properties, "Property definitions should not be null");

    // An item with no property definitions yields an empty map without touching the ACL service.
    if (properties.isEmpty()) {
      // short circuit
      return new HashMap<>(0);
    }
    if (ItemStateHelper.isUserItem(item)) {
      return createSecurityMapForUserItem(item);
    } else {
      return createSecurityMapForNonUserItem(item);
    }
  }

  /**
   * Every property is mapped to the same single-entry map saying the current principal is not
   * read-only; that one inner map is shared by all properties, so changing it for one property
   * changes it for all.
   */
  private Map<String, Map<Sid, Boolean>> createSecurityMapForUserItem(Item item) {
    Map<String, Map<Sid, Boolean>> securityMap = prepareSecurityMap(item);
    PrincipalSid sid =
        new PrincipalSid(SecurityContextHolder.getContext().getAuthentication());
    Map<Sid, Boolean> map = new HashMap<>();
    map.put(sid, Boolean.FALSE); // user is Admin of his item
    Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();
    for (PropertyDefinition propertyDefinition : properties) {
      securityMap.put(propertyDefinition.getName(), map);
    }
    return securityMap;
  }

  private Map<String, Map<Sid, Boolean>> createSecurityMapForNonUserItem(Item item) {
    // The id map translates each property ACL's identifier back to a property name after the batch
    // read.
    Map<Long, PropertyDefinition> idToPropertyMap = mapIdsToProperties(item);
    List<ObjectIdentity> propertyObjectIdentities = createPropertyObjectIdentityList(item);
    Map<String, Map<Sid, Boolean>> securityMap = prepareSecurityMap(item);

    Map<ObjectIdentity, Acl> aclMap;
    try {
      // A single batch read for all property ACLs; if any is missing, every property keeps the
      // empty Sid map set up by prepareSecurityMap.
      aclMap = aclService.readAclsById(propertyObjectIdentities);
    } catch (NotFoundException nfe) {
      // if no permission is found, do not change any ro permission
      LOGGER.error(
          LogEvents.ERROR.SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION, nfe.getMessage());
      return securityMap;
    }

    for (ObjectIdentity oid : propertyObjectIdentities) {
      Acl acl = aclMap.get(oid);
      // Climbs while the ACL inherits, stopping at the first ACL that does not;
      // setInheritanceOnAcl turns inheritance off only for ACLs with their own entries, so this
      // normally lands on the ACL that actually holds the entries.
      while (acl.isEntriesInheriting()) {
        acl = acl.getParentAcl();
      }
      Map<Sid, Boolean> readOnlyMap = createReadOnlyMap(acl);
      Long propertyId = (Long) oid.getIdentifier();
      PropertyDefinition propertyDefinition = idToPropertyMap.get(propertyId);
      securityMap.put(propertyDefinition.getName(), readOnlyMap);
    }
    return securityMap;
  }

  // a map containing the Sids of the Authorities and the Readonly property - true is the
  // property is readonly; false otherwise
  private Map<Sid, Boolean> createReadOnlyMap(Acl acl) {
    // WRITE's mask in BasePermission is 2, READ is 1, CREATE is 4, DELETE is 8 and ADMINISTRATION
    // is 16.
    final int writeMask = BasePermission.WRITE.getMask();
    Map<Sid, Integer> mask = new HashMap<>();

    // Entries are folded per Sid by OR, so a Sid with READ and WRITE entries gets 1 | 2 = 3.
    for (AccessControlEntry ace : acl.getEntries()) {
      if (mask.containsKey(ace.getSid())) {
        Integer permission = mask.get(ace.getSid());
        permission = permission | ace.getPermission().getMask();
        mask.put(ace.getSid(), permission);
      } else {
        mask.put(ace.getSid(), ace.getPermission().getMask());
      }
    }

    Map<Sid, Boolean> readOnlyMap = new HashMap<>(mask.size() * 2);
    for (Map.Entry<Sid, Integer> maskEntry : mask.entrySet()) {
      Sid sid = maskEntry.getKey();
      int permission = maskEntry.getValue();

      // The test is a numeric comparison, not a bit test: 3 (READ+WRITE) gives false, 1 (READ
      // only) gives true, and 4 (CREATE alone) also gives false because 4 >= 2.
      if (permission >= writeMask) {
        readOnlyMap.put(sid, Boolean.FALSE);
      } else {
        readOnlyMap.put(sid, Boolean.TRUE);
      }
    }
    return readOnlyMap;
  }

  /**
   * Identities are built from the property definition's runtime class and id, matching how
   * secureItem and updateSecureProperty create them.
   */
  private List<ObjectIdentity> createPropertyObjectIdentityList(Item item) {
    List<ObjectIdentity> objectIdentityList = new ArrayList<>();
    // create ObjectIdentity for each property
    for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
      Long propertyDefinitionId = propertyDefinition.getId();
      ObjectIdentityImpl oid =
          new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinitionId);
      objectIdentityList.add(oid);
    }
    return objectIdentityList;
  }

  // Map the readonly results to the PropertyDefinition using the propertyDefinitionId
  private Map<Long, PropertyDefinition> mapIdsToProperties(Item item) {
    Map<Long, PropertyDefinition> accessMap = new HashMap<>();
    for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
      Long propertyDefinitionId = propertyDefinition.getId();
      accessMap.put(propertyDefinitionId, propertyDefinition);
    }
    return accessMap;
  }

  // Create a map of maps containing all property definitions and their readonly-ness
  private Map<String, Map<Sid, Boolean>> prepareSecurityMap(Item item) {
    // A null map would fail on values() before the assertion runs; an empty one returns an empty
    // map.
    Collection<PropertyDefinition> properties = item.getPropertyDefinitions().values();

    Assert.notNull(properties, "Property definitions should not be null");

    if (properties.isEmpty()) {
      // short circuit
      return new HashMap<>(0);
    }

    Map<String, Map<Sid, Boolean>> securityMap = new HashMap<>();
    for (PropertyDefinition propertyDefinition : properties) {
      // Each property starts with an empty Sid map, which is what callers get back if the ACL read
      // fails.
      securityMap.put(propertyDefinition.getName(), new HashMap<Sid, Boolean>());
    }
    return securityMap;
  }

  @Override
  public List<Right<? extends Sid>> getRightsForItem(Item item) {
    List<Right<? extends Sid>> rights = new ArrayList<>();
    // Item rights come first, then property rights; building the property rights may create
    // missing property ACLs as a side effect.
    rights.addAll(getItemRightsForItem(item));
    rights.addAll(getPropertyDefinitionRightsForItem(item));
    return rights;
  }

  private List<Right<? extends Sid>> getPropertyDefinitionRightsForItem(Item item) {

    List<Right<? extends Sid>> rights = new ArrayList<>();

    // For each property definition lookup all rights attached and create
    // an Right object
    for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
      final ObjectIdentityImpl propertyOid =
          new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
      Map<Sid, Integer> propertySids;

      try {
        // Property masks are read without climbing ancestors, so a property whose ACL has no
        // entries of its own contributes no rights.
        propertySids = getMasksForPropertyOid(propertyOid);
      } catch (NotFoundException nfe) {
        // The property is not secured yet, secure it
        secureProperty(propertyDefinition, item);

        // Reattempt to read the permissions
        propertySids = getMasksForPropertyOid(propertyOid);
      }
      // True when the property ACL has no entries of its own.
      Boolean propertySecurityInherited = isSecurityInherited(propertyOid);

      for (Map.Entry<Sid, Integer> entry : propertySids.entrySet()) {
        Sid sid = entry.getKey();
        Integer permission = entry.getValue();
        rights.add(
            new PropertyDefinitionRight(
                propertyDefinition.getName(),
                sid,
                SecurityProfile.byMask(permission),
                propertySecurityInherited));
      }
    }

    return rights;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<ItemRight<? extends Sid>> getItemRightsForItem(Item item) {
    // The item's masks come from the nearest ACL in its chain that has entries, while the
    // inherited flag tells whether those entries came from an ancestor.
    ObjectIdentityImpl oid = createObjectIdentityFor(item);

    Map<Sid, Integer> itemSids = getMasksForItemOid(oid);
    Boolean itemSecurityInherited = isSecurityInherited(oid);
    List<ItemRight<? extends Sid>> rights = new ArrayList<>();

    for (Map.Entry<Sid, Integer> entry : itemSids.entrySet()) {
      Sid sid = entry.getKey();
      Integer permission = entry.getValue();
      ItemRight right =
          new ItemRight(
              item.getName(), sid, SecurityProfile.byMask(permission), itemSecurityInherited);
      rights.add(right);
    }

    return rights;
  }

  private ObjectIdentityImpl createObjectIdentityFor(Item item) {
    return new ObjectIdentityImpl(item.getClass(), item.getId());
  }

  /**
   * Reloads the ACL for all Sids and reports inheritance as having no own entries; it does not
   * read the ACL's inheriting flag.
   */
  private Boolean isSecurityInherited(final ObjectIdentityImpl oid) {
    Acl acl = aclService.readAclById(oid, null);
    return isSecurityInherited(acl);
  }

  private Boolean isSecurityInherited(Acl acl) {
    return acl.getEntries().size() == 0;
  }

  private Map<Sid, Integer> getMasksForItemOid(final ObjectIdentityImpl oid) {
    Acl acl = aclService.readAclById(oid, null);
    return getMasksForItem(acl);
  }

  private Map<Sid, Integer> getMasksForPropertyOid(final ObjectIdentityImpl oid) {
    Acl acl = aclService.readAclById(oid, null);
    return getMasksForProperties(acl);
  }

  // Returns the permission over a page object
  private Map<Sid, Integer> getMasksForItem(Acl acl) {
    return getMasksGrantedByAcl(acl, true);
  }

  // Returns the permission over a property of a page object
  private Map<Sid, Integer> getMasksForProperties(Acl acl) {
    return getMasksGrantedByAcl(acl, false);
  }

  /**
   * With inheritance applied, empty inheriting ACLs are skipped up the chain; for example, an item
   * ACL with no entries under a parent holding READ and WRITE for one Sid yields that Sid mapped
   * to 3.
   */
  private Map<Sid, Integer> getMasksGrantedByAcl(Acl acl, boolean applyInheritance) {
    Map<Sid, Integer> mask = new HashMap<>();
    if(applyInheritance){
      while (acl.getEntries().size() == 0 && acl.isEntriesInheriting()) {
        acl = acl.getParentAcl();
      }
    }

    for (AccessControlEntry ace : acl.getEntries()) {
      if (mask.containsKey(ace.getSid())) {
        Integer permission = mask.get(ace.getSid());
        permission = permission | ace.getPermission().getMask();
        mask.put(ace.getSid(), permission);
      } else {
        mask.put(ace.getSid(), ace.getPermission().getMask());
      }
    }
    return mask;
  }

  @Override
  public void updateRights(Item item, List<Right<? extends Sid>> rights) {
    // Both public update methods delegate to the same routine with no extra permission check here.
    unsecuredUpdateRights(item,rights);
  }

  @Override
  public void updateRightsDuringCreation(Item item, List<Right<? extends Sid>> rights) {
    unsecuredUpdateRights(item,rights);
  }

  @Override
  public void assertUserHasRightsToUpdateItem(Item item) {
  }

  /**
   * A missing item or property ACL anywhere in the update turns into AccessDeniedException; the
   * item ACL is written only after every right has been applied.
   */
  public void unsecuredUpdateRights(Item item, List<Right<? extends Sid>> rights) {
    try {
      ObjectIdentityImpl oid = createObjectIdentityFor(item);
      LOGGER.debug("aclService.readAclById({})", oid.getIdentifier());
      MutableAcl itemAcl = (MutableAcl) aclService.readAclById(oid);
      LOGGER.debug("return");
      // Inheritance is switched on while rights are applied so permission lookups in updateRight
      // on an empty ACL can fall through to ancestors; setInheritanceOnAcl sets the final flag
      // afterwards.
      itemAcl.setEntriesInheriting(true);

      for (Right right : rights) {
        if (right instanceof ItemRight) {
          updateRight(itemAcl, right.getSid(), right.getSecurityProfile());
        }

        if (right instanceof PropertyDefinitionRight) {
          PropertyDefinitionRight propertyRight = (PropertyDefinitionRight) right;
          // The lookup by name can return a definition that is not in the item's own map; such
          // inherited properties are logged and skipped rather than secured.
          PropertyDefinition propDef = item.getPropertyDefinition(propertyRight.getName());
          if (propDef != null) {
            if (item.getPropertyDefinitions().containsValue(propDef)) {

              final ObjectIdentityImpl propOid =
                  new ObjectIdentityImpl(propDef.getClass(), propDef.getId());

              final MutableAcl propAcl = (MutableAcl) aclService.readAclById(propOid);

              updateRight(propAcl, right.getSid(), right.getSecurityProfile());

              // Each property ACL is saved right away, inheriting only if the update left it
              // without entries.
              setInheritanceOnAcl(propAcl);

              aclService.updateAcl(propAcl);

            } else {
              LOGGER.info(
                  "Cannot secure inherited property {} for Item {}",
                  item.getName(),
                  propertyRight.getName());
            }
          } else {
            LOGGER.warn(
                LogEvents.WARN.PROPERTY_TO_SECURE_NOT_FOUND, propertyRight.getName(), item.getName());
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

  private void setInheritanceOnAcl(MutableAcl acl) {
    // Keeps the rule that an ACL inherits exactly when it has no entries of its own, which
    // getMasksGrantedByAcl and copySecurity rely on when climbing the chain.
    if (acl.getEntries().size() == 0) {
      acl.setEntriesInheriting(true);

    } else {
      acl.setEntriesInheriting(false);
    }
  }

  @Override
  public SecurityProfile getSecurityProfileForUser(Item item) {
    // Users always administer their own user item.
    if (ItemStateHelper.isUserItem(item)) {
      return SecurityProfile.ADMIN;
    }

    ObjectIdentityImpl oid = createObjectIdentityFor(item);
    List<Sid> sids = getSidsForCurrentUser();
    Acl acl = aclService.readAclById(oid, sids);

    // Each step adds one lower permission to the list, and isGranted accepts a match on any
    // permission in it, so the first step that succeeds gives the highest profile: ADMIN, then
    // CREATOR, COLLABORATOR, CONTRIBUTOR and CONSUMER.
    List<Permission> permissions = new ArrayList<>();
    boolean granted;
    permissions.add(BasePermission.ADMINISTRATION);
    try {
      // Spring's isGranted throws NotFoundException when no entry matches in this ACL or its
      // inherited parents; that is logged and the next lower profile is tried.
      granted = acl.isGranted(permissions, sids, false);
      if (granted) {
        return SecurityProfile.ADMIN;
      }

    } catch (NotFoundException nfe) {
      LOGGER.debug("Permissions not found for: {}", SecurityProfile.ADMIN.name());
    }

    permissions.add(BasePermission.DELETE);
    try {
      granted = acl.isGranted(permissions, sids, false);
      if (granted) {
        return SecurityProfile.CREATOR;
      }
    } catch (NotFoundException nfe) {
      LOGGER.debug("Permissions not found for: {}", SecurityProfile.CREATOR.name());
    }

    permissions.add(BasePermission.CREATE);
    try {
      granted = acl.isGranted(permissions, sids, false);
      if (granted) {
        return SecurityProfile.COLLABORATOR;
      }
    } catch (NotFoundException nfe) {
      LOGGER.debug("Permissions not found for: {}", SecurityProfile.COLLABORATOR.name());
    }

    permissions.add(BasePermission.WRITE);
    try {
      granted = acl.isGranted(permissions, sids, false);
      if (granted) {
        return SecurityProfile.CONTRIBUTOR;
      }
    } catch (NotFoundException nfe) {
      LOGGER.debug("Permissions not found for: {}", SecurityProfile.CONTRIBUTOR.name());
    }

    permissions.add(BasePermission.READ);
    try {
      granted = acl.isGranted(permissions, sids, false);
      if (granted) {
        return SecurityProfile.CONSUMER;
      } else {
        // Null means the current user holds none of the five permissions on the item.
        return null;
      }
    } catch (NotFoundException nfe) {
      LOGGER.debug("Permissions not found for: {}", SecurityProfile.CONSUMER.name());
    }

    return null;
  }

  @Override
  public boolean isPropertyReadonly(Item item, String propertyName) {
    // User items and SYS2SYS callers are never read-only; every other case checks WRITE on the
    // property's ACL for the current user's Sids.
    if (ItemStateHelper.isUserItem(item)) {
      return false;
    }
    if (checkRoleInAuthorities(Role.SYS2SYS)) {
      return false;
    }

    PropertyDefinition propertyDefinition = item.getPropertyDefinition(propertyName);

    final ObjectIdentityImpl oid =
        new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinition.getId());
    List<Sid> sids = getSidsForCurrentUser();
    try {
      Acl acl = aclService.readAclById(oid, sids);

      List<Permission> permissions = new ArrayList<>(1);
      permissions.add(BasePermission.WRITE);

      return !acl.isGranted(permissions, sids, false);
    } catch (NotFoundException nfe) {
      LOGGER.debug("Security information missing for property definition: " + propertyName, nfe);
      // A property with missing ACL data is treated as read-only.
      return true;
    }
  }

  @Override
  public Map<String, Boolean> getPropertyNameToReadonlyMap(
      Collection<PropertyDefinition> propertyDefinitions) {
    Assert.notNull(propertyDefinitions, "Property definitions should not be null");

    if (propertyDefinitions.isEmpty()) {
      // short circuit
      return new HashMap<>(0);
    }

    int initialCapacity = propertyDefinitions.size();

    // Every property starts read-only and is flipped to writable only when the current user is
    // granted WRITE on its ACL.
    Map<String, Boolean> readonlyMap = new HashMap<>(2 * initialCapacity);

    for (PropertyDefinition propertyDefinition : propertyDefinitions) {
      // default = all are readonly
      readonlyMap.put(propertyDefinition.getName(), true);
    }

    // Process all secured properties to check readonly status

    Map<Long, PropertyDefinition> accessMap = new HashMap<>(2 * initialCapacity);
    List<ObjectIdentity> objectIdentityList = new ArrayList<>(initialCapacity);

    // create ObjectIdentity for each property

    for (PropertyDefinition propertyDefinition : propertyDefinitions) {
      Long propertyDefinitionId = propertyDefinition.getId();
      accessMap.put(propertyDefinitionId, propertyDefinition);
      final ObjectIdentityImpl oid =
          new ObjectIdentityImpl(propertyDefinition.getClass(), propertyDefinitionId);
      objectIdentityList.add(oid);
    }

    List<Sid> sids = getSidsForCurrentUser();

    Map<ObjectIdentity, Acl> aclMap;
    try {
      // One batch read for all properties; if any ACL is missing, every property stays read-only.
      aclMap = aclService.readAclsById(objectIdentityList, sids);
    } catch (NotFoundException nfe) {
      // if no permission is found, do not change any ro permission
      LOGGER.error(
          LogEvents.ERROR.SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION_READONLY,
          nfe.getMessage());
      return readonlyMap;
    }

    List<Permission> permissions = new ArrayList<>(1);
    permissions.add(BasePermission.WRITE);

    for (ObjectIdentity oid : objectIdentityList) {
      Acl acl = aclMap.get(oid);
      boolean hasWriteAccess = false;
      try {
        // A NotFoundException for one property leaves that property read-only without affecting
        // the others.
        hasWriteAccess = acl.isGranted(permissions, sids, false);
      } catch (NotFoundException e) {
        LOGGER.debug("Security information missing for a property definition", e);
      }
      if (hasWriteAccess) {
        Long propertyId = (Long) oid.getIdentifier();
        PropertyDefinition propertyDefinition = accessMap.get(propertyId);
        readonlyMap.put(propertyDefinition.getName(), false);
      }
    }

    return readonlyMap;
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public List<Sid> getSidsForCurrentUser() {
    // The principal's Sid comes first, followed by one GrantedAuthoritySid per authority, in the
    // order the authentication returns them.
    List<Sid> sids = new ArrayList<>();
    Authentication authentication = getAuthentication();
    sids.add(new PrincipalSid(authentication));

    Collection<? extends GrantedAuthority> authorities = getAuthoritiesForUser();
    for (GrantedAuthority authority : authorities) {
      sids.add(new GrantedAuthoritySid(authority));
    }

    return sids;
  }

  private Authentication getAuthentication() {
    return SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * Merge the new {@link SecurityProfile} with the existing one of the same sid.
   *
   * @param acl existing permissions with SIDs for that resource
   * @param sid The resource for which the permissions are defined
   * @param securityProfile new security profile which will be merged with the existing one
   */
  private void updateRight(MutableAcl acl, final Sid sid, final SecurityProfile securityProfile) {
    try {
      // An empty ACL is first filled with the entries of its nearest ancestor that has entries, so
      // the explicit list starts from what was inherited; the only case that skips the copy is a
      // Sid with no inherited READ and a null profile.
      if (acl.getEntries().size() == 0) {
        List<Permission> permissions = new ArrayList<>();
        permissions.add(BasePermission.READ);
        List<Sid> sids = new ArrayList<>();
        sids.add(sid);
        boolean sidKnown = false;
        try {
          sidKnown = acl.isGranted(permissions, sids, false);
        } catch (NotFoundException e) {
          LOGGER.debug("Permissions not found for: {}", sid);
        } catch (UnloadedSidException e) {
          LOGGER.debug("ACL was not loaded for one or more SID");
        }

        if (sidKnown) {
          if (securityProfile == SecurityProfile.NONE) {
            copySecurity(acl);
          } else {
            copySecurity(acl);
          }
        } else {
          if (securityProfile != null) {
            copySecurity(acl);
          }
        }
      }

      // A null profile leaves the target mask at 0, which removes every existing entry of this
      // Sid.
      int newmask = 0;
      if (securityProfile != null) {
        newmask = securityProfile.getPermission().getMask();
      }
      for (int i = 0; i < acl.getEntries().size(); i++) {
        AccessControlEntry ace = acl.getEntries().get(i);
        if (ace.getSid().equals(sid)) {
          int oldMask = ace.getPermission().getMask();
          // An entry whose bits are not all in the target mask is deleted; an entry that is a
          // subset is kept and its bits are subtracted. For example, target 3 with an existing
          // READ entry (1) keeps it and leaves 2 still to add.
          if ((oldMask & newmask) != oldMask) {
            acl.deleteAce(i);
            i--; // adjust index because we deleted
          } else {
            // otherwise update the mask
            newmask -= oldMask;
          }
        }
      }

      // Only one entry is inserted, for the highest single permission among the remaining bits, at
      // the front of the list; with 2 remaining that is a WRITE entry.
      if (newmask > 0) {
        if ((BasePermission.ADMINISTRATION.getMask() & newmask)
            == BasePermission.ADMINISTRATION.getMask()) {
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

  /** Copy the entries of the nearest ancestor acl that has its own entries into the acl. */
  private void copySecurity(MutableAcl acl) {

    // Climbs past empty inheriting ACLs to the nearest one with entries; each copied entry is
    // inserted at index 0, so the copies end up in reverse order of the source.
    Acl parentAcl = acl.getParentAcl();
    while (parentAcl.getEntries().size() == 0 && parentAcl.isEntriesInheriting()) {
      parentAcl = parentAcl.getParentAcl();
    }

    for (AccessControlEntry ace : parentAcl.getEntries()) {
      acl.insertAce(0, ace.getPermission(), ace.getSid(), ace.isGranting());
    }
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public Collection<? extends GrantedAuthority> getAuthoritiesForUser() {
    // Reads the authorities from the current authentication, so it requires one to be present.
    return getAuthentication().getAuthorities();
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public boolean checkRolesInAuthorities(Role role1, Role role2) {
    Collection<? extends GrantedAuthority> authorities = getAuthoritiesForUser();
    return (authorities.contains(role1.asGrantedAuthority())
        || authorities.contains(role2.asGrantedAuthority()));
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public boolean checkRolesInAuthorities(Role role1, Role role2, Role role3) {
    Collection<? extends GrantedAuthority> authorities = getAuthoritiesForUser();
    return (authorities.contains(role1.asGrantedAuthority())
        || authorities.contains(role2.asGrantedAuthority())
        || authorities.contains(role3.asGrantedAuthority()));
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public boolean checkRoleInAuthorities(Role role) {
    Collection<? extends GrantedAuthority> authorities = getAuthoritiesForUser();
    return (authorities.contains(role.asGrantedAuthority()));
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public boolean isUsingGlobalModel() {
    // ADMIN, MANAGER or SYS2SYS puts the caller in the global model, which skips Sid registration
    // in secureItem.
    return checkRolesInAuthorities(Role.ADMIN, Role.MANAGER, Role.SYS2SYS);
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  @Override
  public User getCurrentUser() throws NoAuthenticationException {
    // The principal is cast to User, so a non-User principal fails with ClassCastException.
    if (getAuthentication() == null) {
      throw new NoAuthenticationException("No authentication present in security context");
    }
    return (User) getAuthentication().getPrincipal();
  }

  @Override
  public void hasPermission(Item item, Permission permission) {
    // Passes the integer mask rather than the Permission object; a refusal becomes
    // AccessDeniedException, while hasPermissionBoolean returns the same answer as a boolean.
    if (!permissionEvaluator.hasPermission(getAuthentication(), item, permission.getMask())) {
      throw new AccessDeniedException("No permission");
    }
  }

  @Override
  public boolean hasPermissionBoolean(Item item, Permission permission) {
    return permissionEvaluator.hasPermission(getAuthentication(), item, permission.getMask());
  }

  /** @return the parent item for the supplied item */
  private Item getParentItem(Item pItem) {
    LOGGER.debug("getParentItem({},{})", pItem.getContextItemName(), pItem.getName());
    String parentItemName;
    String contextItemName;
    // Each branch picks a context and parent name: Links use their context item inside "[BBHOST]",
    // Pages use their parent name inside "[BBHOST]", other items with a parent name stay in their
    // own context, Portals use their extended item name or "[BBHOST]" itself, and remaining items
    // fall back to their context item or to "[BBHOST]".
    if (pItem instanceof Link) {
      parentItemName = pItem.getContextItemName();
      contextItemName = "[BBHOST]";

    } else if (pItem.getParentItemName() != null) {

      // A parent item already attached to the item is returned without a DAO lookup.
      if (pItem.getParentItem() != null) {
        return pItem.getParentItem();
      }

      // this is a page
      if (pItem instanceof Page) {
        parentItemName = pItem.getParentItemName();
        contextItemName = "[BBHOST]";

      } else {
        parentItemName = pItem.getParentItemName();
        contextItemName = pItem.getContextItemName();
      }
    } else if (pItem instanceof Portal) {
      contextItemName = "[BBHOST]";

      // this is a personalized or instantiated portal
      if (pItem.getExtendedItemName() != null) {
        parentItemName = pItem.getExtendedItemName();
      } else {
        parentItemName = "[BBHOST]";
      }
    } else if (pItem.getContextItemName() != null) {
      contextItemName = "[BBHOST]";
      parentItemName = pItem.getContextItemName();
    } else {
      contextItemName = "[BBHOST]";
      parentItemName = "[BBHOST]";
    }

    try {
      Item parentItem = itemDao.getByContextItemNameItemName(contextItemName, parentItemName);
      return parentItem;
    } catch (ItemNotFoundException e) {
      LOGGER.warn(
          LogEvents.WARN.SECURITY_HElPER_PARENT_NOT_FOUND,
          contextItemName,
          parentItemName);
      // A missing parent is a hard failure, because ACL creation and re-parenting need the
      // parent's ACL.
      throw new FoundationRuntimeException(
          "The parent of the item, with the given name does not exist in the context: "
              + parentItemName
              + ", "
              + contextItemName);
    }
  }

  /** @return whether the parent acl of the item has to be checked */
  private boolean doCheckParent(Item pItem) {
    // Templates, Links and Portals without an extended item name keep whatever parent ACL they
    // have; every other item has its parent ACL compared and updated.
    boolean checkParent = true;

    // this is a HOST portal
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
}
