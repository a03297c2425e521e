/*
 * Forwards the incoming servlet request and response to the orchestrator DAO along with the
 * current user's username, a comma-joined list of group names and a comma-joined list of authority
 * names, and also exposes the DAO's destination. The two joining helpers give the same format by
 * different means: one adds a separator between items, the other strips a trailing comma.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.service.OrchestratorProxyBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.proxy.OrchestratorDao;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Relays servlet requests to the orchestrator on behalf of the current user.
 */
@Service
public class OrchestratorProxyBusinessServiceImpl implements OrchestratorProxyBusinessService {

    /**
     * Both dependencies are set once by the constructor and never reassigned.
     */
    private final OrchestratorDao orchestratorDao;
    private final SecurityHelper securityHelper;

    @Autowired
    public OrchestratorProxyBusinessServiceImpl(OrchestratorDao pOrchestratorDao, @Qualifier("securityHelper") SecurityHelper pSecurityHelper) {
        orchestratorDao = pOrchestratorDao;
        securityHelper = pSecurityHelper;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void relayRequest(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse)
            throws IOException, MalformedProxyUriException, BackbaseConfigurationException {

        // Both arguments are checked before the security helper is consulted, so a null argument
        // fails with FoundationIllegalArgumentException before any user lookup or relay happens.
        if (pServletRequest == null) {
            throw new FoundationIllegalArgumentException("Servlet request may not be null");
        }
        if (pServletResponse == null) {
            throw new FoundationIllegalArgumentException("Servlet response may not be null");
        }

        // The current user is fetched from the security helper three times, once each for
        // username, groups and authorities. The call joins an existing transaction or starts a new
        // one.
        orchestratorDao.relayRequest(pServletRequest, pServletResponse,
                securityHelper.getCurrentUser().getUsername(),
                concatenateGroupNames(securityHelper.getCurrentUser().getGroups()),
                concatenateAuthorityNames(securityHelper.getCurrentUser().getAuthorities()));
    }

    @Override
    public String getOrchestratorDestination() {

        return orchestratorDao.getDestination();

    }

    /**
     * Joins group names in list order. For groups A, B, C the result is "A,B,C", a single group
     * gives "A", and an empty list gives "".
     */
    private String concatenateGroupNames(List<Group> pGroups) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pGroups.size(); i++) {
            result.append(pGroups.get(i).getName());
            // The comma is written only when a later element follows, so the result never ends
            // with a separator.
            if (i < pGroups.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Appends a comma after every authority and then cuts the last one. For ROLE_USER and
     * ROLE_ADMIN the builder holds "ROLE_USER,ROLE_ADMIN,", which is returned as
     * "ROLE_USER,ROLE_ADMIN".
     */
    private String concatenateAuthorityNames(Collection<? extends GrantedAuthority> pAuthorities) {

        StringBuilder result = new StringBuilder();
        for (GrantedAuthority authority : pAuthorities) {
            result.append(authority.getAuthority());
            result.append(",");
        }
        // With no authorities there is no trailing comma to strip, and substring(0, -1) would
        // throw StringIndexOutOfBoundsException.
        if (result.length() == 0) {
            return "";
        }
        return result.substring(0, result.length() - 1);
    }

}
