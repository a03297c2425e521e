package com.galdalor.portal.foundation.domain.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The Enum Role represents the different Roles in Backbase Portal Solution.
 */
public enum Role {
    
    /**
     * Constant order fixes iteration order but does not affect lookup.
     */
    ADMIN, MANAGER, USER, ANONYMOUS, SYS2SYS;
    
    public static final String ROLE_PREFIX = "ROLE_";

    private String roleName;

    private GrantedAuthority authority;

    private Role() {
        // Name plus prefix, so ADMIN becomes "ROLE_ADMIN", the form Spring Security expects for
        // role checks.
        roleName = ROLE_PREFIX + this.name().toUpperCase();
        authority = new SimpleGrantedAuthority(roleName);
    }

    /**
     * Gets the role name without the ROLE_ prefix.
     *
     * @return the role name without the ROLE_ prefix.
     */
    public String getRoleName() {
        // Returns the bare enum name, for example "ADMIN", and the lookup map is keyed by it.
        return this.name();
    }

    /**
     * Returns the Granted Authority for this Role.
     *
     * @return the Granted Authority for this Role.
     */
    public GrantedAuthority asGrantedAuthority() {
        return authority;
    }

    /**
     * Returns the role name of this role with the Backbase prefix.
     * 
     * @return the role name of this role with the Backbase prefix.
     */
    public String asRoleName() {
        return roleName;
    }

    private static final Map<String, Role> LOOKUP_MAP = new HashMap<String, Role>();
    static {
        // Filled once at class load, after every constant has been built.
        for (Role role : EnumSet.allOf(Role.class)) {
            LOOKUP_MAP.put(role.getRoleName(), role);
        }
    }

    /**
     * Returns the Role associated with the provided role name, matched
     * case-insensitively against the name without the ROLE_ prefix.
     *
     * @param pRoleName
     *            the role name without the ROLE_ prefix.
     * @return the Role associated with the provided role name, or
     *         <code>null</code> if there is none.
     */
    public static Role fromString(String pRoleName) {
        // The input is uppercased, so "admin" finds ADMIN; null or a prefixed name such as
        // "ROLE_ADMIN" returns null.
        return LOOKUP_MAP.get(StringUtils.upperCase(pRoleName));
    }    

}
