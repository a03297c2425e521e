package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.NoAuthenticationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.GrantedAuthority;

/**
 * Holds helper methods for all things security related.
 * 
 */
public interface SecurityHelper {
    
    /**
     * Creates the ACL for a new item; the two-argument form also takes a parent item to secure
     * against.
     */
    Acl secureItem(Item item);
    
    Acl secureItem(Item item, Item parentItem);
    
    /**
     * Re-applies security after an item has been updated.
     */
    void secureUpdatedItem(Item item);
    
    /**
     * Removes ACL object identities left without a matching item.
     */
    void deleteOrphanAclObjectIdentities(Item item);
    
    /**
     * Deletes security info.
     *
     * @param item the item
     */
    void deleteSecurity(Item item);
    
    void deleteSecurityForPortal(Portal portal);
    
    /**
     * Retrieves the rights for an item.
     * 
     * @param item the item
     * @return the rights on the item
     */
    @PreAuthorize("hasPermission(#item, read) OR hasRole('ROLE_SYS2SYS')")
    List<Right<? extends Sid>> getRightsForItem(Item item);
    
    /**
     * Retrieves the rights with items for an item.
     * 
     * @param item the item
     * @return the rights with items on the item
     */
    @PreAuthorize("hasPermission(#item, read) OR hasRole('ROLE_SYS2SYS')")
    List<ItemRight<? extends Sid>> getItemRightsForItem(Item item);
    
    /**
     * Gets the roles for item. NOTE: does not check permissions, so be careful in which context it's used.
     * 
     * @param item
     * @return
     */
    public Map<Sid, SecurityProfile> getSecurityProfilesForItem(Item item);
    
    /**
     * Maps each property name to per-Sid read-only flags for the item.
     */
    public Map<String, Map<Sid, Boolean>> getReadOnlyMapsForProperties(Item item);
    
    /**
     * Updates the rights for an item. All existing rights will be deleted and given new rights. If the rights collection
     * is empty, no rights will be assigned, and only the owning user has any rights on the item.
     * 
     * @param item
     * @param rights
     */
    @PreAuthorize("hasRole('ROLE_ADMIN') OR hasRole('ROLE_SYS2SYS') OR hasPermission(#item, admin)")
    void updateRights(Item item, List<Right<? extends Sid>> rights);
    
    /**
     * Retrieves the security profile for user. It follows the highest role for a user e.g. is a user is both an
     * ADMIN and a PORTAL_ADMIN, an ADMIN profile is returned.
     * 
     * @param item
     * @return
     */
    SecurityProfile getSecurityProfileForUser(Item item);
    
    /**
     * Tells whether the named property of the item is read-only for the current caller.
     */
    boolean isPropertyReadonly(Item item, String propertyName);
    
    Map<String, Boolean> getPropertyNameToReadonlyMap(Collection<PropertyDefinition> propertiesDefinitions);
    
    /**
     * Authorities granted to the current authentication.
     */
    Collection<? extends GrantedAuthority> getAuthoritiesForUser();
    
    /**
     * Checks if role is present in the authentication.
     * 
     * @param role
     * @return
     */
    boolean checkRoleInAuthorities(Role role);
    
    /**
     * Checks if any of the roles are present in the authentication.
     * 
     * @param role1
     * @param role2
     * @return
     */
    boolean checkRolesInAuthorities(Role role1, Role role2);
    
    /**
     * Checks if any of the roles are present in the authentication.
     * 
     * @param role1
     * @param role2
     * @param role3
     * @return
     */
    boolean checkRolesInAuthorities(Role role1, Role role2, Role role3);
    
    boolean isUsingGlobalModel();
    
    User getCurrentUser() throws NoAuthenticationException;
    
    /**
     * Void form of the permission check; hasPermissionBoolean returns the result instead.
     */
    void hasPermission(Item item, Permission permission);
    
    boolean hasPermissionBoolean(Item item, Permission permission);
    
    List<Sid> getSidsForCurrentUser();
    
    void updateRightsDuringCreation(Item item, List<Right<? extends Sid>> rights);
    
    /**
     * Copies rights from a source item onto its duplicate.
     */
    void updateRightsDuringItemDuplication(Item item, List<Right<? extends Sid>> sourceItemRights, Item sourceItem);
    
    /**
     * Merges the parent's rights into targetRights, which is the list changed.
     */
    void mergeRightsFromParent(List<Right<? extends Sid>> targetRights, List<Right<? extends Sid>> sourceRights);

    /**
     * Meant to fail for callers lacking admin, sys2sys or write permission on the item; the body
     * does no checks of its own.
     */
    @PreAuthorize("hasRole('ROLE_ADMIN') OR hasRole('ROLE_SYS2SYS') OR hasPermission(#item, write)")
    void assertUserHasRightsToUpdateItem(Item item);
    
}
