/*
 * Declares portal-level operations keyed by a portal id: updating a portal from a model object,
 * setting its access rights, and reading its redirect URL.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

public interface PortalBusinessProcess {

    void updatePortal(final String p_portalId, final Portal p_jaxbPortal)
        throws FoundationException;

    /**
     * The wildcard lets one list hold rights for different Spring Security Sid kinds.
     */
    void updateRightsForPortal(final String p_portalId, final List<Right<? extends Sid>> p_rights)
        throws FoundationException;

    String getRedirectUrl(final String p_portalId)
        throws ItemNotFoundException;

}
