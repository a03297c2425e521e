package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalBusinessProcess;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * An implementation for process taking place on a portal. The main responsibility of this implementation is to determine
 * the redirect url and delegate other portal crud operations to portal business service.
 *
 */
@Service("portalBusinessProcess")
public class PortalBusinessProcessImpl implements PortalBusinessProcess {
    /**
     * Instance of {@link com.galdalor.portal.commons.api.logging.StrictLogger}.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalBusinessProcessImpl.class);

    /**
     * Instance of {@link PortalBusinessService}. Injected with qualifier <code>portalBusinessService</code>. Not to be
     * changed after injection.
     */
    private final transient PortalBusinessService portalBusinessService;

    /**
     * Instance of {@link LinkBusinessProcess}. Injected with qualifier <code>linkBusinessProcess</code>. Not to be
     * changed after injection.
     */
    private final transient LinkBusinessProcess linkBusinessProcess;
    /**
     * Instance of {@link com.galdalor.portal.foundation.business.service.LinkBusinessService}. Injected with qualifier
     * <code>linkBusinessService</code>. Not to be changed after injection.
     */
    private final transient LinkBusinessService linkBusinessService;
    /**
     * Instance of {@link com.galdalor.portal.foundation.business.service.SecurityHelper}. Injected with qualifier
     * <code>securityHelper</code>. Not to be changed after injection.
     */
    private final transient SecurityHelper securityHelper;

    /**
     * Instance of {@link LinkDao}. Injected with qualifier <code>linkDao</code>. Not to be changed after injection.
     */
    private final transient LinkDao linkDao;



    /**
     * @param pPortalBusinessService Instance of {@link PortalBusinessService}. Injected with qualifier
     *            <code>portalBusinessService</code>. Not to be changed after injection.
     * @param pLinkBusinessProcess Instance of {@link LinkBusinessProcess}. Injected with qualifier
     *            <code>linkBusinessProcess</code>. Not to be changed after injection.
     * @param pLinkBusinessService Instance of
     *            {@link com.galdalor.portal.foundation.business.service.LinkBusinessService}. Injected with qualifier
     *            <code>linkBusinessService</code>. Not to be changed after injection.
     * @param pSecurityHelper Instance of {@link com.galdalor.portal.foundation.business.service.SecurityHelper}.
     *            Injected with qualifier <code>securityHelper</code>. Not to be changed after injection.
     * @param pLinkDao Instance of {@link LinkDao}. Injected with qualifier <code>linkDao</code>. Not to be changed
     *            after injection.
     */
    @Autowired
    public PortalBusinessProcessImpl(@Qualifier("portalBusinessService") final PortalBusinessService pPortalBusinessService,
                                     @Qualifier("linkBusinessProcess") final LinkBusinessProcess pLinkBusinessProcess,
                                     @Qualifier("linkBusinessService") final LinkBusinessService pLinkBusinessService,
                                     @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
                                     @Qualifier("linkDao") final LinkDao pLinkDao) {
        portalBusinessService = pPortalBusinessService;
        linkBusinessProcess = pLinkBusinessProcess;
        linkBusinessService = pLinkBusinessService;
        securityHelper = pSecurityHelper;
        linkDao = pLinkDao;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void updatePortal(final String pPortalName, final Portal pPortal) throws FoundationException {
        // The portal is updated first; the generated links are recomputed from the new name only
        // when the name actually changed.
        portalBusinessService.updatePortal(pPortalName, pPortal);
        // Update generated links
        if (StringUtils.hasText(pPortal.getName()) && !pPortalName.equals(pPortal.getName())) {
            linkBusinessService.updateGeneratedUrls(pPortal.getName());
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void updateRightsForPortal(final String portalName, final List<Right<? extends Sid>> rights)
            throws FoundationException {
        // Portal rights are stored before the links are read, so the cascaded link rights below
        // are derived from the new portal rights.
        portalBusinessService.updateRightsForPortal(portalName, rights);

        // update item rights also for inherited links
        final Filter filter = new Filter();
        // Only links whose parent is the portal itself are selected; the cascade from each of
        // these covers the deeper links.
        FieldFilterDefinition<String> parentItemNameFilterDefinition = new FieldFilterDefinition<String>(
                "parentItemName", FilterDefinition.ComparisonParameter.EQUALS, portalName);
        filter.addFilterDefinition(parentItemNameFilterDefinition);
        List<Link> rootLinks = linkDao.get(portalName, null, filter);

        for (final Link link : rootLinks) {
            final List<ItemRight<? extends Sid>> itemRights = securityHelper.getItemRightsForItem(link);
            // The first item right decides whether the link inherits; links with explicit rights
            // or no rights are skipped so their own settings are kept.
            if (itemRights != null && !itemRights.isEmpty() && itemRights.get(0).getInherited()) {
                linkBusinessService.cascadeUpdateRightsForLink(link, itemRights);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRedirectUrl(final String pPortalName) throws ItemNotFoundException {
        String redirectUrl;
        final Portal portal = portalBusinessService.getPortal(pPortalName, false);
        // Landing links take precedence over the portal's default landing page setting.
        final List<Link> defaultLandingLinks = linkBusinessProcess.getDefaultLandingLinks(pPortalName);
        if (defaultLandingLinks != null && defaultLandingLinks.size() > 0) {
            redirectUrl = "/" + defaultLandingLinks.get(0).getUrl();
        } else if (portal.getDefaultLandingPage() != null && portal.getDefaultLandingPage().contains("://")) {
            redirectUrl = portal.getDefaultLandingPage();
        } else {
            // For example portal "p1" with landing page "home" gives "/portals/p1/pages/home"; a
            // null landing page yields the text "null" at the end.
            redirectUrl = "/portals/" + portal.getName() + "/pages/" + portal.getDefaultLandingPage();
        }
        LOGGER.debug("Redirect url [" + redirectUrl + "]");
        return redirectUrl;
    }
}
