/*
 * Coordinates portal-level operations that must cascade into links and the content repository. A
 * portal update persists the portal and, when the name changes, refreshes generated link URLs and
 * repository properties in the same transaction. A rights update is followed by a refresh of the
 * portal's link tree rights. The redirect URL for a portal is resolved from its default landing
 * links, else its default landing page value.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalBusinessProcess;
import com.galdalor.portal.foundation.business.service.ContentRepositoryBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("portalBusinessProcess")
public class PortalBusinessProcessImpl implements PortalBusinessProcess {

    /**
     * Used only to log the resolved redirect URL at debug level.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalBusinessProcessImpl.class);

    private final transient PortalBusinessService portalBusinessService;

    private final transient LinkBusinessProcess linkBusinessProcess;

    private final transient LinkBusinessService linkBusinessService;

    private final transient SecurityHelper         securityHelper;

    private final transient ContentRepositoryBusinessService repositoryBusinessService;

    /**
     * All collaborators are constructor-injected and held in final fields.
     */
    @Autowired
    public PortalBusinessProcessImpl(@Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService, @Qualifier("linkBusinessProcess") final LinkBusinessProcess linkBusinessProcess,
        @Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService, @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
        @Qualifier("contentRepositoryBusinessService") final ContentRepositoryBusinessService repoBusinessService) {
        super();
        this.portalBusinessService = pPortalBusinessService;
        this.linkBusinessProcess = linkBusinessProcess;
        this.linkBusinessService = pLinkBusinessService;
        this.securityHelper = pSecurityHelper;
        this.repositoryBusinessService = repoBusinessService;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updatePortal(final String pPortalName, final Portal pPortal) throws FoundationException {

        // The portal is persisted before the cascade; because the method rolls back on any
        // Exception, a failing cascade undoes the portal update too.
        portalBusinessService.updatePortal(pPortalName, pPortal);
        // A rename is detected only when the incoming name is non-blank and differs from
        // pPortalName; the URL refresh gets the new name, the repository gets old and new.
        if (StringUtils.hasText(pPortal.getName()) && !pPortalName.equals(pPortal.getName())) {
            linkBusinessService.updateGeneratedUrls(pPortal.getName());
            this.repositoryBusinessService.updatePropertiesOnPortalNameChange(pPortalName, pPortal.getName());
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRightsForPortal(final String portalName, final List<Right<? extends Sid>> rights) throws FoundationException {

        // Update the portal rights, then replicate them onto the portal's link tree.
        portalBusinessService.updateRightsForPortal(portalName, rights);
        // Runs after the portal rights are stored, within the same transaction.
        linkBusinessService.refreshLinkTreeRights(portalName);
    }

    @Override
    public String getRedirectUrl(final String pPortalName) throws ItemNotFoundException {

        final Portal portal = portalBusinessService.getPortal(pPortalName, false);

        // we will find the default landing page link
        String redirectUrl;

        // Precedence: first default landing link, then a default landing page containing "://"
        // used as is, then a portal page path.
        final List<Link> defaultLandingLinks = linkBusinessProcess.getDefaultLandingLinks(pPortalName);

        if (defaultLandingLinks != null && defaultLandingLinks.size() > 0) {
            // Only the first link is used; a link URL "shop/home" gives "/shop/home".
            redirectUrl = "/" + defaultLandingLinks.get(0).getUrl();
        } else if (portal.getDefaultLandingPage() != null && portal.getDefaultLandingPage().contains("://")) {
            redirectUrl = portal.getDefaultLandingPage();
        } else {
            // E.g. portal "shop" with default landing page "home" gives
            // "/portals/shop/pages/home".
            redirectUrl = "/portals/" + portal.getName() + "/pages/" + portal.getDefaultLandingPage();
        }

        LOGGER.debug("Redirect url [" + redirectUrl + "]");
        return redirectUrl;
    }
}
