package com.galdalor.portal.foundation.business.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.DefaultPermissionFactory;
import org.springframework.security.acls.domain.PermissionFactory;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Custom Permission Evaluator providing support for business elements of Backbase Portal Foundation
 * that a) grants access to holders of the general-changes authorities and b) grants users access
 * to their own user items, and admins and managers {@link BasePermission#DELETE} on any user item.
 * 
 */
public class FoundationPermissionEvaluator implements PermissionEvaluator {

    private static final StrictLogger LOGGER = LoggerFactory.PS
        .logger(FoundationPermissionEvaluator.class);

    /**
     * Holders of any authority in this list are granted every permission on every non-null target,
     * ahead of the user-item and ACL checks.
     */
    private final List<GrantedAuthority> gaGeneralChangesList;
    private final PermissionEvaluator aclPermissionEvaluator;
    /**
     * Builds permissions from integer masks and names for resolvePermission.
     */
    private final PermissionFactory permissionFactory = new DefaultPermissionFactory();
    private final EventDispatcher eventDispatcher;

    /**
     * Constructor for class {@link FoundationPermissionEvaluator}.
     */
    public FoundationPermissionEvaluator(PermissionEvaluator pAclPermissionEvaluator,
        List<GrantedAuthority> pGaGeneralChangesList, EventDispatcher eventDispatcher) {

        this.gaGeneralChangesList = pGaGeneralChangesList;
        this.aclPermissionEvaluator = pAclPermissionEvaluator;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * This method serves the same purpose as
     * {@link PermissionEvaluator#hasPermission(Authentication, Object, Object)} with the additional
     * handling of user items: admins and managers may delete them, and users may access their own.
     * The result is passed through an {@link AfterPermissionVerifiedEvent} before being returned.
     * 
     * @param authentication
     *            the authentication informs the object of who is accessing it
     * @param targetDomainObject
     *            object that we wish to check access against
     * @param permission
     *            the permission requested
     * @return <i>true</i> if access is allowed to the specified object with an action based on the
     *         permission, <i>false</i> if access is denied or the target object is null.
     */
    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject,
        Object permission) {


        // A null target skips every check and starts as denied, but still goes through the event
        // below.
        boolean hasPermission;
        if (targetDomainObject == null) {
            hasPermission = false;
        } else {
            // check the general-changes authorities
            hasPermission = checkGrantedAuthorities(authentication);
            if (!hasPermission) {

                // user item handling
                hasPermission = checkUserItemPermission(authentication, targetDomainObject,
                    permission);

                if (!hasPermission) {
                    // otherwise, check the acl
                    hasPermission =
                        aclPermissionEvaluator.hasPermission(authentication, targetDomainObject,
                            permission);
                }
            }
        }
        final AfterPermissionVerifiedEvent afterPermissionVerifiedEvent =
            new AfterPermissionVerifiedEvent(authentication, targetDomainObject, permission,
                hasPermission);

        // Listeners may change the result; the value returned is the one read back from the event,
        // not the local flag.
        eventDispatcher.dispatchEvent(afterPermissionVerifiedEvent);

        return afterPermissionVerifiedEvent.hasPermission();

    }

    /**
     * This method serves the same purpose as
     * {@link PermissionEvaluator#hasPermission(Authentication, Serializable, String, Object)}.
     * 
     * @param authentication
     *            the authentication informs the object of who is accessing it
     * @param targetId
     *            the id of the object that we wish to check access against
     * @param targetType
     *            the class of the object that we wish to check access against
     * @param permission
     *            the permission string/object used in combination with the parameters 'targetId'
     *            and 'targetType' specified in hasPermission(authentication, targetId, targetType,
     *            <i>permission</i>)
     * @return <i>true</i> if access is allowed to the specified object with an action based on the
     *         permission, <i>false</i> if access is denied.
     */
    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId,
        String targetType, Object permission) {
        LOGGER.debug("hasPermission(authentication, targetId, targetType, permission) {}-{}",
                targetType, targetId);
        boolean hasPermission = false;

        // check the general-changes authorities
        hasPermission = checkGrantedAuthorities(authentication);
        if (!hasPermission) {
            hasPermission =
                aclPermissionEvaluator.hasPermission(authentication, targetId, targetType,
                    permission);
        }


        return hasPermission;
    }

    /**
     * Will compare user's authorities with the general-changes authorities given the
     * Authentication returned by Spring Security. Will return true if one of them is found.
     * 
     * @param authentication
     *            the Spring Security's authentication token
     * @return true if user has one of the general-changes authorities
     */
    private boolean checkGrantedAuthorities(Authentication authentication) {
        boolean hasAuthority = false;
        Iterator<? extends GrantedAuthority> authUserAuthoritiesIterator =
            authentication.getAuthorities().iterator();
        while (authUserAuthoritiesIterator.hasNext()) {
            GrantedAuthority authAuthority = authUserAuthoritiesIterator.next();
            // Matching relies on GrantedAuthority equality with the configured list entries.
            if (gaGeneralChangesList.contains(authAuthority)) {
                hasAuthority = true;
                break;
            }
        }
        return hasAuthority;
    }

    /**
     * Checks access to user items. Admins and managers are granted {@link BasePermission#DELETE};
     * otherwise a {@link Role#USER} is granted access to items whose user id matches their id, and
     * a {@link Role#ANONYMOUS} user to items whose user id matches their username.
     * 
     * @param authentication
     *            the Authentication object used to source the current roles active
     * @param targetDomainObject
     *            the object represented by Item used to access the other associated objects to
     *            determine permissions
     * @param permission
     *            the permission they are requesting access of
     * @return whether or not they are allowed to continue
     * @throws FoundationRuntimeException
     *             if the target object is not an {@link Item}
     */
    private boolean checkUserItemPermission(Authentication authentication,
        Object targetDomainObject, Object permission) {
        boolean hasPermission = false;

        // only Items are supported
        if (targetDomainObject instanceof Item) {
            Item item = (Item) targetDomainObject;

            if (ItemStateHelper.isUserItem(item)) {

                // Resolving runs first and throws IllegalArgumentException for an unsupported
                // permission type, even for users with the admin role.
                if (resolvePermission(permission).contains(BasePermission.DELETE)
                    && (checkRoleInAuthorities(authentication, Role.ADMIN) || checkRoleInAuthorities(
                        authentication, Role.MANAGER))) {
                    // admins and managers may delete any user item
                    hasPermission = true;
                } else {
                    // otherwise only items associated with the current user are accessible
                    User user =
                        (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                    // USER is tested before ANONYMOUS: a USER holder is matched by id, and the
                    // username match is tried only when that fails.
                    if (checkRoleInAuthorities(authentication, Role.USER)
                        && item.getUserId().equals(user.getId().toString())) {
                        hasPermission = true;
                    } else if (checkRoleInAuthorities(authentication, Role.ANONYMOUS)
                        && item.getUserId().equals(user.getUsername())) {
                        hasPermission = true;
                    }
                }

            }

            if (hasPermission) {
                LOGGER.debug("User accessing it's own item {}", item.getName());
            }

        } else {
            // Logged before throwing so the unexpected type is recorded even if the exception is
            // handled higher up.
            LOGGER.error(LogEvents.ERROR.PERMISSION_EVALUATOR_NOT_ITEM_INSTANCE, targetDomainObject.getClass());
            throw new FoundationRuntimeException(
                "Unexpected object type in checkUserItemPermission(targetDomainObject) "
                    + targetDomainObject.getClass());
        }
        return hasPermission;
    }

    /**
     * Check roles in authorities
     * @param authentication holding authorities
     * @param role to check
     * @return true if user granted, false otherwise
     */
    private boolean checkRoleInAuthorities(Authentication authentication, Role role) {
        return (authentication.getAuthorities().contains(role.asGrantedAuthority()));
    }

    /**
     * Bundle up the permissions so that we can perform our check.
     * 
     * @param permission
     *            the permission which needs to be resolved to a list
     * @return the permission as a list
     */
    private List<Permission> resolvePermission(Object permission) {
        if (permission instanceof Integer) {
            // The whole mask becomes one permission built by the factory.
            return Arrays.asList(permissionFactory.buildFromMask(((Integer) permission).intValue()));
        }

        if (permission instanceof Permission) {
            return Arrays.asList((Permission) permission);
        }

        if (permission instanceof Permission[]) {
            return Arrays.asList((Permission[]) permission);
        }

        if (permission instanceof String) {
            String permString = (String) permission;
            Permission perm;

            try {
                // An unknown name is retried once in upper case, so "delete" resolves like
                // "DELETE"; if that also fails, the IllegalArgumentException from the retry
                // propagates.
                perm = permissionFactory.buildFromName(permString);
            } catch (IllegalArgumentException notfound) {
                perm = permissionFactory.buildFromName(permString.toUpperCase());
            }

            if (perm != null) {
                return Arrays.asList(perm);
            }
        }

        // Also reached for null and for any other type, so callers must pass an Integer,
        // Permission, Permission[] or String.
        throw new IllegalArgumentException("Unsupported permission: " + permission);
    }
}
