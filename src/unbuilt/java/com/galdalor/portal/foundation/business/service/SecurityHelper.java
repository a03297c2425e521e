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
 * Defines methods that used to help in dealing with Security of Domain Item.
 */
public interface SecurityHelper {

    /**
     * This is method used for securing item.
     *
     * @param item the item to be secured.
     * @return The newly created ACL object
     *
     * @see #secureUpdatedItem(Item)
     * @see #secureItem(Item, Item)
     */
    Acl secureItem(Item item);

    /**
     * This is method used for securing item with specific rights replacing the default ones.
     * <b>Note</b>: This method assumes all the rights have been verified beforehand and should not be called from outside the {@link ItemBusinessService} extensions
     *
     * @param item the item to be secured
     * @param parent the parent of the item
     * @return The newly created ACL object
     *
     * @see #secureItem(Item)
     * @see #secureUpdatedItem(Item)
     */
    Acl secureItem(Item item, Item parent);

    /**
     * This is method used for securing an updated item by assigning admin permission to SID.
     *
     * @param item1 the item to be secured.
     */
    void secureUpdatedItem(Item item1);

    /**
     * This is method used for checking if the object identity is orphan.
     *
     * @param pItem1
     */
    void deleteOrphanAclObjectIdentities(Item pItem1);

    /**
     * This is method used for deleting permissions from metadata.
     *
     * @param item1 The item1 whose permissions have to be removed.
     */
    void deleteSecurity(Item item1);

    /**
     * Removes all ACL entries for the given portal
     *
     * @param target the portal
     */
    void deleteSecurityForPortal(Portal target);

    /**
     * This is method used for getting rights for item .
     *
     * @param item1 the item for which you need rights information.
     * @return list of Rights.
     */
    @PreAuthorize("hasPermission(#item, read) OR hasRole('role_sys2sys')")
    List<Right<? extends Sid>> getRightsForItem(Item item1);

    /**
     * This is method used for getting rights for item including source map names of any inherited rights.
     *
     * @param item1 the item for which you need rights information.
     * @return list of { Rights.
     */
    @PreAuthorize("hasPermission(#item, read) OR hasRole('role_sys2sys')")
    List<ItemRight<? extends Sid>> getItemRightsForItem(Item item1);

    /**
     * This method builds both the security profile per SID as well as the system
     * security profile for this item.
     * @param item1
     * @return
     */
    Map<Sid, SecurityProfile> getSecurityProfilesForItem(Item item1);

    /**
     * This is method used for getting the privilege map for read only properties.
     *
     * @param item1 the item for which you need map information.
     * @return privilege map for read only properties.
     */
    Map<String, Map<Sid, Boolean>> getReadOnlyMapsForProperties(Item item1);

    /**
     * This is simple method used for updating the rights(ACL) for item.
     *
     * @param item1 the item for which rights has to be updated.
     * @param rights array of rights to be updated.
     */
    @PreAuthorize("hasRole('role_admin') OR hasRole('role_sys2sys') OR hasPermission(#item, admin)")
    void updateRights(Item item1, List<Right<? extends Sid>> rights);

    /**
     * This is method used for getting key value for a security profile based on user. It returns read-only true/false
     * flag
     *
     * @param item1 the item for which you need security profile information.
     * @return SecurityProfile.
     */
    SecurityProfile getSecurityProfileForUser(Item item1);

    /**
     * This is method used check whether or not property is readonly or not.
     *
     * @param item1 Item
     * @param property property
     * @return true if property is read-only.
     */
    boolean isPropertyReadonly(Item item1, String property);

    /**
     * This is method used for building the holder map for property name against readonly.
     *
     * @param collection collection containing property definitions .
     * @return map of of property name against readonly.
     */
    Map<String, Boolean> getPropertyNameToReadonlyMap(Collection<PropertyDefinition> collection);

    /**
     * This is method used for getting authorities for user .
     *
     * @return collection containing authorities .
     */
    Collection<? extends GrantedAuthority> getAuthoritiesForUser();

    /**
     * Checks the given role is in the granted authorities.
     *
     * @param role1 the role to check
     * @return true if the role was found, false otherwise
     */
    boolean checkRoleInAuthorities(Role role1);

    /**
     * @see #checkRolesInAuthorities(Role, Role, Role)
     */
    boolean checkRolesInAuthorities(Role role1, Role role2);

    /**
     * Does a check for given roles in authorities. The result for each role is combined with OR.
     *
     * @param role1
     * @param role2
     * @param role3
     *
     * @return true if any of the given roles can be found in authorities
     */
    boolean checkRolesInAuthorities(Role role1, Role role2, Role role3);

    /**
     * @return true if this portal is using the global content model
     */
    boolean isUsingGlobalModel();

    /**
     * @return the authenticated user item or null if the authentication is anonymous
     * @throws NoAuthenticationException
     *             when there is no authentication
     */
    User getCurrentUser() throws NoAuthenticationException;

    /**
     * This is method used for checking whether user has required permission on item.
     *
     * @param item The item on which permission has to be checked.
     * @param permission The required permission.
     * @throws PortalSecurityException if authorization fails
     */
    void hasPermission(Item item, Permission permission);

    /**
     * This is method used for checking whether user has required permission on item.
     *
     * @param item The item on which permission has to be checked.
     * @param permission The required permission.
     * @return true, if user has required permission.
     */
    boolean hasPermissionBoolean(Item item, Permission permission);

    /**
     * This is method used for getting all the sids associated with a user.
     *
     * @return list of sids for a user.
     */
    List<Sid> getSidsForCurrentUser();

    /**
     * This is method used for updating Item rights during item creation.
     */
    void updateRightsDuringCreation(Item item, List<Right<? extends Sid>> rights);

    /**
     * Checks if user has update rights to the specific item. 
     * When Item doesn't have access control list (ACL) defined, it throws
     * @param pItem
     * @throws NoPermissionToApplyChangeException
     */
    @PreAuthorize("hasRole('role_admin') OR hasRole('role_sys2sys') OR hasPermission(#item, write)")
    void assertUserHasRightsToUpdateItem(Item pItem);
    
}
