package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.commons.utils.ThreadLocalUAgentInfoHolder;
import com.galdalor.portal.foundation.commons.utils.UserAgentInfo;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.presentation.filter.helper.impl.UserAgentInfoFactory;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.GenericFilterBean;

/**
 * Gather user agent info from session and keep it in
 * {@link ThreadLocalUAgentInfoHolder}
 * 
 */
public class UAgentInfoGatheringFilter extends GenericFilterBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UAgentInfoGatheringFilter.class);

    private static final String UAGENT_INFO_SESSION_KEY = UserAgentInfo.class.getName();


    private final ConfigurationBusinessService configurationBusinessService;
    private final ApplicationConfiguration applicationConfiguration;

    public UAgentInfoGatheringFilter (ConfigurationBusinessService pConfigurationBusinessService, ApplicationConfiguration pApplicationConfiguration) {
        this.configurationBusinessService = pConfigurationBusinessService;
        this.applicationConfiguration = pApplicationConfiguration;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        // Non-HTTP requests are never passed down the chain.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest= ((HttpServletRequest) request);
            HttpSession session = null;
            try {
                // A session is created only when anonymous sessions are allowed; otherwise only an
                // existing session is used.
                session = httpServletRequest.getSession(applicationConfiguration.allowAnonymousSession());
            } catch (IllegalStateException e) {
                // workaround if amount of sessions reach its maximum
                LOGGER.warn(LogEvents.WARN.MAX_SESSIONS_REACHED_UAGENT_NOT_STORED);
            }

            // Runs even without a session, so the info is still built from the request and kept
            // for this thread.
            loadUserAgentInfo((HttpServletRequest) request, session);

            try {
                chain.doFilter(request, response);
            } finally {
                // Cleared in finally so a pooled thread does not carry one request's agent info
                // into the next.
                ThreadLocalUAgentInfoHolder.resetUserAgentInfo();
            }
        }
    }

    /**
     * Load user agent info in thread local holder from session
     * 
     * @param session
     *            current session
     */
    protected void loadUserAgentInfo(final HttpServletRequest request, final HttpSession session) {
        // Info already on this thread takes precedence over the session and the request.
        UserAgentInfo userAgentInfo = ThreadLocalUAgentInfoHolder.getUserAgentInfo();

        // checks if there is user agent info in Thread Local Holder
        if (userAgentInfo == null) {
            // if there is no user agent info from holder checks session
            if (session != null) {
                userAgentInfo = (UserAgentInfo) session.getAttribute(UAGENT_INFO_SESSION_KEY);
            }
            // if there is no user agent info from holder or from session
            // initializes user agent info from request
            if (userAgentInfo == null) {
                userAgentInfo = UserAgentInfoFactory.createUserAgentInfo(request, configurationBusinessService);
            }
            ThreadLocalUAgentInfoHolder.setUserAgentInfoHolder(userAgentInfo);
        }
        // checks if session exists and attaches user agent info to it
        if (session != null) {
            // Written back on every request, so the session always holds the info used on this
            // thread.
            session.setAttribute(UAGENT_INFO_SESSION_KEY, userAgentInfo);
        }
    }

}
