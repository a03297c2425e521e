/*
 * Decides whether the authenticated caller may change an ACL, and throws AccessDeniedException
 * when not. securityCheck reads the caller from SecurityContextHolder and lets the ACL owner
 * through for ownership and general changes. It then picks one of three authority lists by change
 * type and accepts the caller if any of their authorities is in that list. Failing that, it asks
 * the ACL itself whether the caller's sids hold ADMINISTRATION. The sid strategy can be replaced
 * through the setter and is only used in that last step.
 */
package com.galdalor.portal.foundation.business.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.domain.SidRetrievalStrategyImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.acls.model.SidRetrievalStrategy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Foundation authorization strategy
 *
 */
public class FoundationAclAuthorizationStrategyImpl implements AclAuthorizationStrategy {
    /**
     * Authorities accepted for CHANGE_GENERAL; the constructors store the given list reference
     * directly, so later changes to that list affect the checks.
     */
    private final List<GrantedAuthority> gaGeneralChangesList;
    private final List<GrantedAuthority> gaModifyAuditingList;
    private final List<GrantedAuthority> gaTakeOwnershipList;
    private SidRetrievalStrategy sidRetrievalStrategy = new SidRetrievalStrategyImpl();

    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(FoundationAclAuthorizationStrategyImpl.class);

    public FoundationAclAuthorizationStrategyImpl(List<GrantedAuthority> pGaGeneralChangesList,
                                    List<GrantedAuthority> pGaModifyAuditingList,
                                    List<GrantedAuthority> pGaTakeOwnershipList) {
        gaGeneralChangesList = pGaGeneralChangesList;
        gaModifyAuditingList = pGaModifyAuditingList;
        gaTakeOwnershipList = pGaTakeOwnershipList;
    }

    /**
     * Use only one GrantedAuthority list for all types of permissions
     * @param grantedAuthorities list of authorities
     */
    public FoundationAclAuthorizationStrategyImpl(List<GrantedAuthority> grantedAuthorities) {
        gaGeneralChangesList = grantedAuthorities;
        gaModifyAuditingList = grantedAuthorities;
        gaTakeOwnershipList = grantedAuthorities;

    }

    public void securityCheck(Acl acl, int changeType) {
        LOGGER.debug("securityCheck({},{})", acl, changeType);
        // Checking getAuthentication for null before isAuthenticated keeps the call off a null
        // reference; any of the three conditions denies access before the acl is read.
        if (SecurityContextHolder.getContext() == null
                || SecurityContextHolder.getContext().getAuthentication() == null
                || !SecurityContextHolder.getContext().getAuthentication()
                .isAuthenticated()) {
            throw new AccessDeniedException("Authenticated principal required to" +
                    " operate with ACLs");
        }
        Authentication authentication =
                SecurityContextHolder.getContext().getAuthentication();
        Sid currentUser = new PrincipalSid(authentication);
        LOGGER.debug("currentUser='{}'", currentUser);
        // Owner shortcut: the PrincipalSid built from the caller must equal the ACL owner, and
        // only ownership or general changes pass here, so an owner asking for CHANGE_AUDITING
        // still needs a listed authority or ADMINISTRATION.
        if (currentUser.equals(acl.getOwner())
                && (changeType == CHANGE_OWNERSHIP
                || changeType == CHANGE_GENERAL)) {
            return;
        } else {
            LOGGER.debug("User is not owner, verify system-wide roles");
        }
        List<GrantedAuthority> requiredAuthorityList;
        // An unknown change type reaches this branch and throws IllegalArgumentException even for
        // the owner, because the owner shortcut only returns for the two known types.
        if (changeType == CHANGE_AUDITING) {
            requiredAuthorityList = gaModifyAuditingList;
        } else if (changeType == CHANGE_GENERAL) {
            requiredAuthorityList = gaGeneralChangesList;
        } else if (changeType == CHANGE_OWNERSHIP) {
            requiredAuthorityList = gaTakeOwnershipList;
        } else {
            throw new IllegalArgumentException("Unknown change type");
        }
        // A single authority found in the chosen list is enough, and the match depends on
        // GrantedAuthority equals; with the single-list constructor, all three change types check
        // the same list.
        for (GrantedAuthority authAuthority : authentication.getAuthorities()) {
            if (requiredAuthorityList.contains(authAuthority)) {
                return;
            }
        }
        List<Sid> sids = sidRetrievalStrategy.getSids(authentication);
        // Last resort: the ACL must grant ADMINISTRATION to one of the caller's sids, with
        // administrative mode off.
        if (acl.isGranted(Arrays.asList(BasePermission.ADMINISTRATION), sids, false)) {
            return;
        }
        throw new AccessDeniedException(
                "Principal does not have required ACL permissions to perform requested operation");
    }

    /**
     * Replaces the default SidRetrievalStrategyImpl; it only affects the ADMINISTRATION check at
     * the end of securityCheck.
     */
    public void setSidRetrievalStrategy(SidRetrievalStrategy pSidRetrievalStrategy) {
        this.sidRetrievalStrategy = pSidRetrievalStrategy;
    }
}
