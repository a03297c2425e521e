/*
 * Answers Spring Security permission checks, putting item ownership rules in front of a delegated
 * ACL evaluator. For a domain object it tries three checks in order and stops at the first that
 * grants access: an authority in the general-changes list, the rules for user items, then the
 * delegate. The result is wrapped in an AfterPermissionVerifiedEvent and dispatched, and the value
 * read back from the event is returned, so listeners can change the outcome. The variant that
 * takes an id skips the item rules and the event.
 */
package com.galdalor.portal.foundation.business.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ExternalUser;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;

import java.io.Serializable;
import java.util.Arrays;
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
 * Foundation permission evaluator
 */
public class FoundationPermissionEvaluator implements PermissionEvaluator {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationPermissionEvaluator.class);

    /**
     * Authorities that pass every check, whatever the target or permission.
     */
    private final List<GrantedAuthority> gaGeneralChangesList;
    private final PermissionEvaluator aclPermissionEvaluator;
    /**
     * Turns Integer masks and permission names into Permission objects for resolvePermission.
     */
    private final PermissionFactory permissionFactory = new DefaultPermissionFactory();
    private final EventDispatcher eventDispatcher;

    public FoundationPermissionEvaluator(
            PermissionEvaluator pAclPermissionEvaluator,
            List<GrantedAuthority> pGaGeneralChangesList,
            EventDispatcher eventDispatcher) {
        this.gaGeneralChangesList = pGaGeneralChangesList;
        this.aclPermissionEvaluator = pAclPermissionEvaluator;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public boolean hasPermission(final Authentication authentication,
                                 final Object targetDomainObject, final Object permission) {

        boolean hasPermission;

        // A null target is denied without running any check, but the event is still dispatched
        // with false.
        if (targetDomainObject == null) {
            hasPermission = false;
        } else {
            hasPermission =  checkGrantedAuthorities(authentication);

            if (!hasPermission) {
                // This call throws FoundationRuntimeException for a target that is not an Item, so
                // such objects only get an answer when the caller holds a general-changes
                // authority.
                hasPermission = checkUserItemPermission(authentication, targetDomainObject, permission);

                if (!hasPermission) {
                    hasPermission = aclPermissionEvaluator.hasPermission(authentication, targetDomainObject, permission);
                }
            }
        }

        // Listeners may change the verdict carried by the event; the value read back from it, not
        // the local flag, is what the caller gets.
        AfterPermissionVerifiedEvent afterPermissionVerifiedEvent = new AfterPermissionVerifiedEvent(authentication,
                targetDomainObject, permission, hasPermission);
        eventDispatcher.dispatchEvent(afterPermissionVerifiedEvent);

        return afterPermissionVerifiedEvent.hasPermission();
    }

    @Override
    public boolean hasPermission(final Authentication authentication, final Serializable targetId,
                                 final String targetType, final Object permission) {
        LOGGER.debug("hasPermission(authentication, targetId, targetType, permission) {}-{}", targetType, targetId);

        boolean hasPermission = false;

        // Here there is no null guard on targetId and no event: authorities are checked first,
        // then the delegate.
        hasPermission =  checkGrantedAuthorities(authentication);

        if (!hasPermission) {
            hasPermission = aclPermissionEvaluator.hasPermission(authentication, targetId, targetType, permission);
        }

        return hasPermission;
    }

    private boolean checkGrantedAuthorities(Authentication authentication) {
        // Whether the authenticated user has the roles that can do basically anything.
        boolean hasAuthority = false;
        // Stops at the first caller authority found in gaGeneralChangesList; a caller with no
        // authorities gets false.
        for (GrantedAuthority authAuthority : authentication.getAuthorities()) {
            if (gaGeneralChangesList.contains(authAuthority)) {
                hasAuthority = true;
                break;
            }
        }

        return hasAuthority;
    }

    private boolean checkUserItemPermission(final Authentication authentication,
                                            final Object targetDomainObject, final Object permission) {
        boolean hasPermission = false;

        if (targetDomainObject instanceof Item) {
            Item item = (Item) targetDomainObject;

            // Only user items get the ownership rules; any other Item leaves this method with
            // false and falls through to the ACL delegate.
            if (ItemStateHelper.isUserItem(item)) {
                // A request that includes DELETE, such as Integer mask 8 resolving to
                // BasePermission.DELETE, is granted outright to ADMIN or MANAGER. An unsupported
                // permission argument makes resolvePermission throw IllegalArgumentException
                // before any role is checked.
                if (resolvePermission(permission).contains(BasePermission.DELETE)
                        && (checkRoleInAuthorities(authentication, Role.ADMIN)
                        || checkRoleInAuthorities(authentication, Role.MANAGER))) {
                    hasPermission = true;
                } else {

                    // Whether the authenticated user is the user that has created the item.
                    final User user = (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                    // We have to check if its a normal user or it can be an ANONYMOUS user
                    if (checkRoleInAuthorities(authentication, Role.USER) && checkItemUserId(item, user)) {
                        hasPermission = true;
                    } else if (checkRoleInAuthorities(authentication, Role.ANONYMOUS)
                            && item.getUserId().equals(user.getUsername())) {
                        // Items of anonymous users are matched by username, so a matching
                        // username means it is the same user.
                        hasPermission = true;
                    }
                }
            }


            if (hasPermission) {
                LOGGER.debug("User accessing it's own item {}", item.getName());
            }
        } else {
            // A target that is not an Item is logged with its class and rejected by exception
            // rather than by a false answer.
            LOGGER.error(LogEvents.ERROR.PERMISSION_EVALUATOR_NOT_ITEM_INSTANCE,
                    new Object[]{targetDomainObject.getClass()});
            throw new FoundationRuntimeException("Unexpected object type in checkUserItemPermission(targetDomainObject) "
                + targetDomainObject.getClass());
        }

        return hasPermission;
    }

    /**
     * ExternalUser owners are matched on username; every other user is matched on the string form
     * of its id, so id 42 matches only a userId of "42".
     */
    private boolean checkItemUserId(Item item, User user) {
        if ((Object) user instanceof ExternalUser) {
            return item.getUserId().equals(user.getUsername());
        }

        return item.getUserId().equals(user.getId().toString());
    }

    private boolean checkRoleInAuthorities(final Authentication authentication,
                                           final Role role) {
        // Tests membership through the role's GrantedAuthority form, so it relies on that
        // authority's equals matching the entries the caller holds.
        return authentication.getAuthorities().contains(role.asGrantedAuthority());
    }

    /**
     * Turns the permission argument into a list: an Integer through buildFromMask, a Permission or
     * Permission array as given, and a String by name.
     */
    private List<Permission> resolvePermission(final Object permission) {
        if (permission instanceof Integer) {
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
                perm = permissionFactory.buildFromName(permString);
            } catch (IllegalArgumentException notfound) {
                // A name not found as given is tried again in upper case, so "delete" resolves
                // like "DELETE"; if that also fails, its IllegalArgumentException propagates to
                // the caller.
                perm = permissionFactory.buildFromName(permString.toUpperCase());
            }

            if (perm != null) {
                return Arrays.asList((Permission) perm);
            }
        }

        // Null, unsupported types and a String whose lookup returned null all end here.
        throw new IllegalArgumentException("Unsupported permission: " + permission);
    }
}
