/*
 * Defines the fixed set of user roles. Each constant builds its lowercase "role_" name and a
 * matching Spring Security authority once, and a lookup map filled after all constants exist
 * resolves a role from text.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public enum Role {
    ADMIN,
    MANAGER,
    USER,
    ANONYMOUS,
    SYS2SYS;

    private static final Map<String, Role> LOOKUP_MAP;

    private String roleName;
    private GrantedAuthority authority;

    static {
        LOOKUP_MAP = new HashMap<String, Role>();
        for (Role role : EnumSet.allOf(Role.class)) {
            LOOKUP_MAP.put(role.getRoleName(), role);
        }
    }

    private Role() {
        this.roleName = "role_" + name().toLowerCase();
        this.authority = new SimpleGrantedAuthority(this.roleName);
    }

    public String getRoleName() {
        return this.name();
    };

    public GrantedAuthority asGrantedAuthority() {
        return this.authority;
    }

    public String asRoleName() {
        return this.roleName;
    }

    public static Role fromString(final String pRoleName) {
        // Keys are the upper-case constant names, so "manager" resolves to MANAGER. "role_manager"
        // becomes "ROLE_MANAGER", matches no key and yields null, as does a null input.
        return LOOKUP_MAP.get(StringUtils.upperCase(pRoleName));
    }
}
