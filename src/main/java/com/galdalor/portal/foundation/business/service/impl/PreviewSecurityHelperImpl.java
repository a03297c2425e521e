/*
 * Wraps another SecurityHelper bean, injected under the qualifier "securityHelper", for use during
 * preview. Three methods answer on their own: the read-only property maps and the per-item
 * security profiles come back as new empty HashMaps, and the update-rights assertion does nothing,
 * so it never throws. Every other method passes its arguments to the wrapped helper and returns
 * that helper's result unchanged, so ACL changes, rights lookups and current-user queries behave
 * as they do in the regular helper. The only state is the wrapped reference, set once in the
 * constructor.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.SecurityHelper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * SecurityHelper used for preview. It delegates to the regular security helper, but returns empty
 * read-only maps and security profiles for items and skips the update-rights check.
 */
@Component("previewSecurityHelper")
public class PreviewSecurityHelperImpl implements SecurityHelper {
    /**
     * This is the single delegate that every forwarding method reads. It is final and only the
     * constructor assigns it. Because it is marked transient, Java serialization skips it.
     */
    private final transient SecurityHelper securityHelperImpl;

    /**
     * Constructor.
     *
     * @param pSecurityHelperImpl
     *            The security helper implementation.
     */
    @Autowired
    public PreviewSecurityHelperImpl(@Qualifier("securityHelper")
    final SecurityHelper pSecurityHelperImpl) {
        securityHelperImpl = pSecurityHelperImpl;
    }

    /**
     * Returns an empty map.
     */
    public Map<String, Map<Sid, Boolean>> getReadOnlyMapsForProperties(final Item item) {
        // Each call returns a fresh mutable map, so a caller can add to it without affecting other
        // calls. An empty map marks no property as read-only for any Sid. The item argument is
        // never read, so the result is the same for any item.
        return new HashMap<String, Map<Sid, Boolean>>();
    }

    /**
     * Returns an empty map.
     */
    public Map<Sid, SecurityProfile> getSecurityProfilesForItem(final Item item) {
        // Each call returns a new empty map holding no security profile for any Sid. The item
        // argument is not inspected.
        return new HashMap<Sid, SecurityProfile>();
    }

    /**
     * Performs no check.
     */
    public void assertUserHasRightsToUpdateItem(Item item) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Acl secureItem(final Item pItem) {
        // Forwarded unchanged, so the Acl returned is whatever the wrapped helper creates, and
        // preview does not alter how items are secured.
        return securityHelperImpl.secureItem(pItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Acl secureItem(final Item pItem, final Item pParent) {
        // The two-argument variant also forwards, passing the parent through as given.
        return securityHelperImpl.secureItem(pItem, pParent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteSecurity(final Item item) {
        securityHelperImpl.deleteSecurity(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void secureUpdatedItem(final Item pItem) {
        securityHelperImpl.secureUpdatedItem(pItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOrphanAclObjectIdentities(final Item item) {
        securityHelperImpl.deleteOrphanAclObjectIdentities(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Right<? extends Sid>> getRightsForItem(final Item item) {
        // Rights lookups stay live here. Unlike the profile and read-only maps above, this returns
        // the wrapped helper's real rights list.
        return securityHelperImpl.getRightsForItem(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ItemRight<? extends Sid>> getItemRightsForItem(final Item item) {
        return securityHelperImpl.getItemRightsForItem(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRights(final Item item, final List<Right<? extends Sid>> rights) {
        securityHelperImpl.updateRights(item, rights);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecurityProfile getSecurityProfileForUser(final Item item) {
        // The wrapped helper still computes the single-user profile, whereas
        // getSecurityProfilesForItem returns an empty map. Callers asking for one user's profile
        // therefore see real data.
        return securityHelperImpl.getSecurityProfileForUser(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPropertyReadonly(final Item item, final String propertyName) {
        // Because this is forwarded, a single property can be reported as read-only here even
        // though getReadOnlyMapsForProperties returns an empty map for the same item.
        return securityHelperImpl.isPropertyReadonly(item, propertyName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Boolean> getPropertyNameToReadonlyMap(
            final Collection<PropertyDefinition> propertyDefinitions) {
        return securityHelperImpl.getPropertyNameToReadonlyMap(propertyDefinitions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Sid> getSidsForCurrentUser() {
        return securityHelperImpl.getSidsForCurrentUser();
    }

    /** {@inheritDoc} */
    public void updateRightsDuringCreation(Item item, List<Right<? extends Sid>> rights) {
        securityHelperImpl.updateRights(item, rights);
    }

    /** {@inheritDoc} */
    public void updateRightsDuringItemDuplication(Item item, List<Right<? extends Sid>> sourceItemRights,
            Item sourceItem) {
        securityHelperImpl.updateRightsDuringItemDuplication(item, sourceItemRights, sourceItem);
    }

    /** {@inheritDoc} */
    public void mergeRightsFromParent(List<Right<? extends Sid>> targetRights,
            List<Right<? extends Sid>> sourceRights) {
        securityHelperImpl.mergeRightsFromParent(targetRights, sourceRights);
    }

    /** {@inheritDoc} */
    public Collection<? extends GrantedAuthority> getAuthoritiesForUser() {
        return securityHelperImpl.getAuthoritiesForUser();
    }

    /** {@inheritDoc} */
    public boolean checkRolesInAuthorities(Role role1, Role role2) {
        return securityHelperImpl.checkRolesInAuthorities(role1, role2);
    }

    /** {@inheritDoc} */
    public boolean checkRolesInAuthorities(Role role1, Role role2, Role role3) {
        return securityHelperImpl.checkRolesInAuthorities(role1, role2, role3);
    }

    /** {@inheritDoc} */
    public boolean checkRoleInAuthorities(Role role) {
        return securityHelperImpl.checkRoleInAuthorities(role);
    }

    /** {@inheritDoc} */
    public boolean isUsingGlobalModel() {
        return securityHelperImpl.isUsingGlobalModel();
    }
    
    /**
     * {@inheritDoc}
     */
    public User getCurrentUser() throws NoAuthenticationException {
        // Forwarded with its checked exception, so a NoAuthenticationException from the wrapped
        // helper reaches the caller unchanged.
        return securityHelperImpl.getCurrentUser();
    }

    /**
     * {@inheritDoc}
     */
    public void hasPermission(Item pItem, Permission pPermission) {
        // Whatever the wrapped helper does when the check fails happens here too, since nothing is
        // returned. Of the checks, only the update-rights assertion is skipped in this class.
        securityHelperImpl.hasPermission(pItem, pPermission);
    }

	@Override
	public boolean hasPermissionBoolean(Item pItem, Permission pPermission) {
		// The boolean form of the same permission check, returning the wrapped helper's answer.
		return securityHelperImpl.hasPermissionBoolean(pItem, pPermission);
	}

    @Override
    public void deleteSecurityForPortal(Portal portal)
    {
        securityHelperImpl.deleteSecurityForPortal(portal);
    }

    @Override
    public int hashCode()
    {
        return securityHelperImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return securityHelperImpl.equals(obj);
    }

    @Override
    public String toString()
    {
        // Returns the wrapped helper's text, so logs show the delegate rather than this wrapper.
        return securityHelperImpl.toString();
    }
}
