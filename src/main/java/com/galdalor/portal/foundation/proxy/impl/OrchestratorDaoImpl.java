/*
 * Relays an incoming request to the configured orchestrator destination through an authenticated
 * proxy that uses the configured username and password. The caller's user name, groups and roles
 * are added as Base64-encoded headers, and the caller's Authorization header is removed before
 * sending. A 401 from the orchestrator goes to the shared UnauthorizedHandler, which turns it into
 * a configuration error. URI problems are rethrown as FoundationConfigurationException, I/O
 * failures as ProxyConnectionException.
 */
package com.galdalor.portal.foundation.proxy.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.commons.exceptions.ProxyConnectionException;
import com.galdalor.portal.foundation.domain.configuration.OrchestratorProxyConfiguration;
import com.galdalor.portal.foundation.proxy.OrchestratorDao;
import com.galdalor.portal.foundation.proxy.logger.LogEvents;
import com.galdalor.portal.foundation.proxy.util.Proxy;
import com.galdalor.portal.foundation.proxy.util.impl.ProxyFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OrchestratorDaoImpl implements OrchestratorDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(OrchestratorDaoImpl.class);

    private static final String USERNAME_HEADER = "username";
    private static final String GROUPS_HEADER = "groups";
    private static final String ROLES_HEADER = "roles";

    private final OrchestratorProxyConfiguration orchestratorProxyConfiguration;

    /**
     * One instance serves all requests and is registered on each new proxy; its only state is the
     * log event fixed at construction.
     */
    private final UnauthorizedHandler unauthorizedHandler;

    @Autowired
    public OrchestratorDaoImpl(OrchestratorProxyConfiguration pOrchestratorProxyConfiguration) {
        orchestratorProxyConfiguration = pOrchestratorProxyConfiguration;
        unauthorizedHandler = new UnauthorizedHandler(
                LogEvents.ERROR.ORCHESTRATOR_CREDENTIALS_INVALID);
    }

    @Override
    public void relayRequest(HttpServletRequest pServletRequest,
                             HttpServletResponse pServletResponse, String pUserName,
                             String pGroups, String pRoles) throws IOException,
                     MalformedProxyUriException, BackbaseConfigurationException {
        // The configuration is checked first, so a disabled proxy fails before any credentials or
        // URL are built.
        if (!orchestratorProxyConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.ORCHESTRATOR_PROXY_NOT_CONFIGURED);
            throw new BackbaseConfigurationException(
                    "Orchestrator proxy is disabled, no destination, username or password set");
        }

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                orchestratorProxyConfiguration.getUsername(),
                orchestratorProxyConfiguration.getPassword());
        // Keeps only the part after the first "orchestrator/". For example,
        // "/portal/orchestrator/api/items" gives "api/items", and a destination D gives
        // "D/api/items". If the marker is missing, substringAfter returns an empty string and the
        // request goes to "D/".
        String localPath = StringUtils.substringAfter(pServletRequest.getRequestURI(),
                "orchestrator/");
        String proxyDestinationUrl = getDestination() + "/" + localPath;
        String queryString = pServletRequest.getQueryString();
        // A query string is appended only when it has non-whitespace text, which avoids a dangling
        // "?".
        if (org.springframework.util.StringUtils.hasText(queryString)) {
            proxyDestinationUrl += "?" + queryString;
        }
        try {
            Proxy proxy = ProxyFactory.createAuthenticatedProxy(proxyDestinationUrl, credentials);

            // Base64 of the UTF-8 bytes makes any characters in these values travel as plain ASCII
            // header text; for example, "abc" becomes "YWJj". The same encoding is used for groups
            // and roles.
            String encodedUsername = new String(
                    Base64.encodeBase64(pUserName.getBytes("UTF-8")), "UTF-8");

            String groups = new String(
                    Base64.encodeBase64(pGroups.getBytes("UTF-8")), "UTF-8");

            String roles = new String(
                    Base64.encodeBase64(pRoles.getBytes("UTF-8")), "UTF-8");

            // Registered on every new proxy before send, so a 401 from the orchestrator reaches
            // the handler and is not passed through as a normal response.
            proxy.getProxyResponseTransformer().putResponseCodeHandler(HttpServletResponse.SC_UNAUTHORIZED,
                    unauthorizedHandler);

            proxy.getProxyRequestTransformer().addHeaderToAdd(USERNAME_HEADER, encodedUsername);
            proxy.getProxyRequestTransformer().addHeaderToAdd(GROUPS_HEADER, groups);
            proxy.getProxyRequestTransformer().addHeaderToAdd(ROLES_HEADER, roles);
            // Stops the caller's own Authorization header from being relayed, since the proxy
            // authenticates with the configured credentials.
            proxy.getProxyRequestTransformer().addHeaderToRemove("Authorization");
            proxy.send(pServletRequest, pServletResponse);
        } catch (URISyntaxException e) {
            LOGGER.warn(LogEvents.WARN.INCORRECT_ORCHESTRATOR_URL, proxyDestinationUrl,
                    e.getMessage());
            throw new FoundationConfigurationException("Incorrect orchestrator url specified", e);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_PROXY_IOEXCEPTION, ioe.getMessage());
            throw new ProxyConnectionException("Connection to orchestrator failed", ioe);
        }
    }

    @Override
    public String getDestination() {
        return orchestratorProxyConfiguration.getDestination();
    }
}
