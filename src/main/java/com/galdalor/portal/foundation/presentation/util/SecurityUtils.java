package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.domain.model.Role;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Facts about the user of the current request, taken from the security context.
 */
public final class SecurityUtils {

    /**
     * Prefix of the authorities that stand for group membership.
     */
    private static final String GROUP_PREFIX = "group_";

    private SecurityUtils() {
    }

    /**
     * @return the name of the authenticated user, or null without authentication
     */
    public static String getAuthenticatedUserName() {
        // Without an authentication in the security context, the name is null.
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /**
     * @return true if the user has the admin role
     */
    public static boolean isAdminAuthorized() {
        return hasAuthority(Role.ADMIN.asRoleName());
    }

    /**
     * @return true if the user has the manager role
     */
    public static boolean isManagerAuthorized() {
        return hasAuthority(Role.MANAGER.asRoleName());
    }

    /**
     * @return the group authorities of the user (those starting with "group_"), empty without authentication
     */
    public static List<String> getGroupsAsList() {
        List<String> groups = new ArrayList<>();
        Authentication authentication = getAuthentication();
        if (authentication != null) {
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                // The prefix match is case-sensitive, so "GROUP_x" is not a group; names keep
                // their prefix, e.g. "group_sales". Null authority values are skipped.
                if (authority.getAuthority() != null && authority.getAuthority().startsWith(GROUP_PREFIX)) {
                    groups.add(authority.getAuthority());
                }
            }
        }
        return groups;
    }

    private static boolean hasAuthority(final String authorityName) {
        Authentication authentication = getAuthentication();
        if (authentication != null) {
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                // Exact, case-sensitive match; calling equals on the expected name means a null
                // authority value never matches.
                if (authorityName.equals(authority.getAuthority())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Authentication getAuthentication() {
        // Reads the security context of the current thread, so all results describe the user of
        // the request this thread is serving.
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
