package com.galdalor.portal.foundation.business.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.acls.domain.AuditLogger;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.DefaultPermissionGrantingStrategy;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;

/**
 * An access control entry holds the one permission of a security profile (CONSUMER read, CONTRIBUTOR write,
 * COLLABORATOR create, CREATOR delete, ADMIN administration), and a profile includes the ones below it: an entry
 * grants every permission whose mask is not above its own, as SecurityHelperImpl reads "at least write access".
 */
public class FoundationPermissionGrantingStrategy extends DefaultPermissionGrantingStrategy {

    /**
     * The masks of these five permissions, 1, 2, 4, 8 and 16, define the profile order. The order
     * of the list itself plays no part.
     */
    private static final List<Permission> PROFILE_PERMISSIONS = Arrays.<Permission>asList(BasePermission.READ,
            BasePermission.WRITE, BasePermission.CREATE, BasePermission.DELETE, BasePermission.ADMINISTRATION);

    public FoundationPermissionGrantingStrategy(AuditLogger auditLogger) {
        super(auditLogger);
    }

    @Override
    public boolean isGranted(Acl acl, List<Permission> permission, List<Sid> sids, boolean administrativeMode) {
        // The set keeps the requested permissions first and drops duplicates when several requests
        // add the same higher permission.
        Set<Permission> granting = new LinkedHashSet<Permission>(permission);
        for (Permission asked : permission) {
            for (Permission higher : PROFILE_PERMISSIONS) {
                // For example, a request for WRITE (mask 2) also accepts entries for CREATE (4),
                // DELETE (8) and ADMINISTRATION (16). A request for ADMINISTRATION adds nothing.
                if (higher.getMask() > asked.getMask()) {
                    granting.add(higher);
                }
            }
        }
        // Apart from the widened permission list, sids and administrative mode go to the default
        // strategy unchanged.
        return super.isGranted(acl, new ArrayList<Permission>(granting), sids, administrativeMode);
    }
}
