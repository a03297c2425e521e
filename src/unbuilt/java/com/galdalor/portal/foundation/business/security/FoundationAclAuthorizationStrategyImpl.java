package com.galdalor.portal.foundation.business.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.Arrays;
import java.util.Iterator;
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
 * Custom Security Strategy providing support for business elements of Backbase Portal Foundation
 * that require full control throughout their lifetime.
 * 
 */
public class FoundationAclAuthorizationStrategyImpl implements AclAuthorizationStrategy {

    /**
     * Each list holds the authorities that allow one change type without owning the ACL: general
     * changes (2), modify auditing (1) and take ownership (0).
     */
    private final List<GrantedAuthority> gaGeneralChangesList;
    private final List<GrantedAuthority> gaModifyAuditingList;
    private final List<GrantedAuthority> gaTakeOwnershipList;
    /**
     * Replaceable through the setter; it supplies the sids checked for ADMINISTRATION in step 2.2.
     */
    private SidRetrievalStrategy sidRetrievalStrategy = new SidRetrievalStrategyImpl();

    private static final StrictLogger LOGGER = LoggerFactory.PS
        .logger(FoundationAclAuthorizationStrategyImpl.class);

    /**
     * Constructor for class {@link FoundationAclAuthorizationStrategyImpl}.
     * 
     * @param pGaGeneralChangesList
     *            a list of general changes for {@link GrantedAuthority}
     * @param pGaModifyAuditingList
     *            a list of modify auditing for {@link GrantedAuthority}
     * @param pGaTakeOwnershipList
     *            a list of take ownership for {@link GrantedAuthority}
     */
    public FoundationAclAuthorizationStrategyImpl(List<GrantedAuthority> pGaGeneralChangesList,
        List<GrantedAuthority> pGaModifyAuditingList, List<GrantedAuthority> pGaTakeOwnershipList) {
        gaGeneralChangesList = pGaGeneralChangesList;
        gaModifyAuditingList = pGaModifyAuditingList;
        gaTakeOwnershipList = pGaTakeOwnershipList;
    }

    /**
     * Constructor for {@link FoundationAclAuthorizationStrategyImpl} using the same authorities for
     * every change type.
     */
    public FoundationAclAuthorizationStrategyImpl(List<GrantedAuthority> pGrantedAuthorities) {
        // All three change types share this one list, so an authority granted for one change type
        // is granted for all of them.
        gaGeneralChangesList = pGrantedAuthorities;
        gaModifyAuditingList = pGrantedAuthorities;
        gaTakeOwnershipList = pGrantedAuthorities;
    }

    /**
     * Method responsible for overriding the security check of
     * {@link MutableAclService#updateAcl(org.springframework.security.acls.model.MutableAcl)}.
     * 
     * @param acl
     *            The access control list to operate on
     * 
     * @param changeType
     *            the type of change to be done (0 - take ownership, 1 - modify auditing, 2 -
     *            general changes)
     * 
     * @throws AccessDeniedException
     *             if the particular ACL cannot be modified by the requesting user
     */
    @Override
    public void securityCheck(Acl acl, int changeType) {
        LOGGER.debug("securityCheck({},{})", acl, changeType);

        // A null context, a missing authentication or an unauthenticated token are all refused
        // before the owner is compared.
        if (SecurityContextHolder.getContext() == null
            || SecurityContextHolder.getContext().getAuthentication() == null
            || !SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
            throw new AccessDeniedException(
                "Authenticated principal required to operate with ACLs");
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Sid currentUser = new PrincipalSid(authentication);
        LOGGER.debug("currentUser='{}'", currentUser);
        // 1. Owners may take ownership or make general changes without further checks
        if (!currentUser.equals(acl.getOwner()) || (changeType != 2 && changeType != 0)) {

            LOGGER.debug("User is not owner, verify system-wide roles");

            // 2.1 Check against the authorities required for the change type
            List<GrantedAuthority> requiredAuthorityList;
            if (changeType == 1) {
                requiredAuthorityList = gaModifyAuditingList;
            } else if (changeType == 2) {
                requiredAuthorityList = gaGeneralChangesList;
            } else if (changeType == 0) {
                requiredAuthorityList = gaTakeOwnershipList;
            } else {
                // An unknown change type throws IllegalArgumentException, but only when the owner
                // shortcut above does not apply first.
                throw new IllegalArgumentException("Unknown change type");
            }
            Iterator<? extends GrantedAuthority> authUserAuthoritiesIterator =
                authentication.getAuthorities().iterator();
            while (authUserAuthoritiesIterator.hasNext()) {
                GrantedAuthority authAuthority = authUserAuthoritiesIterator.next();
                // The first authority found in the required list ends the check successfully; step
                // 2.2 is then skipped.
                if (requiredAuthorityList.contains(authAuthority)) {
                    return;
                }
            }

            // 2.2 Check against ACL administration permission
            List<Sid> sids = sidRetrievalStrategy.getSids(authentication);
            // Passing false as the administrative mode flag makes this a plain permission lookup;
            // a missing ADMINISTRATION grant throws AccessDeniedException.
            if (!acl.isGranted(Arrays.asList(new Permission[]{BasePermission.ADMINISTRATION}), sids, false)) {
                throw new AccessDeniedException(
                    "Principal does not have required ACL permissions to perform requested operation");
            }
        }
    }

    /**
     * Setter method for SidRetrievalStrategy.
     * 
     * @param pSidRetrievalStrategy
     *            the sidRetrievalStrategy to set
     */
    public void setSidRetrievalStrategy(SidRetrievalStrategy pSidRetrievalStrategy) {
        // Not synchronized; set it during configuration, before security checks run.
        this.sidRetrievalStrategy = pSidRetrievalStrategy;
    }
}
