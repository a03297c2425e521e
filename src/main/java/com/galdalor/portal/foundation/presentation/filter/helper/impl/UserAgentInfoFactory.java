package com.galdalor.portal.foundation.presentation.filter.helper.impl;

import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.commons.utils.UserAgentInfo;
import com.galdalor.portal.foundation.domain.configuration.Device;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory class to create user agent info bean based on different parameters.
 * 
 */
public final class UserAgentInfoFactory {
    /**
     * Create UseAgentInfo using user agent and accept header taken from pRequest and device detected using
     * pConfigurationService.
     * 
     * @param pRequest
     *            http servlet request to get user agent and accept headers from.
     * @param pConfigurationService
     *            configuration service to detect device.
     * @return UserAgentInfo
     */
    public static UserAgentInfo createUserAgentInfo(final HttpServletRequest pRequest,
            final ConfigurationBusinessService pConfigurationService) {

        // Header names are case-insensitive in the servlet API. Either header may be absent and
        // then be null.
        String userAgent = pRequest.getHeader("user-agent");
        String acceptHeader = pRequest.getHeader("accept");
        Device device = pConfigurationService.detectDevice(userAgent);

        // The device returned by detectDevice is dereferenced directly, so a null device throws
        // NullPointerException.
        return new UserAgentInfo(userAgent, acceptHeader, device.getType(), device.getFallbackTypes());
    }

    /**
     * 
     * Create UseAgentInfo using the given user agent and accept header taken from pRequest and device detected using
     * pConfigurationService.
     * 
     * @param pRequest
     *            http servlet request to get accept headers from.
     * @param pUserAgentOverride
     *            user agent to use instead of the request's.
     * @param pConfigurationService
     *            configuration service to detect device.
     * @return UserAgentInfo
     */
    public static UserAgentInfo createUserAgentInfo(final HttpServletRequest pRequest, String pUserAgentOverride,
            final ConfigurationBusinessService pConfigurationService) {

        String acceptHeader = pRequest.getHeader("accept");
        // The override replaces the request's user agent for detection and in the result; only the
        // accept header comes from the request.
        Device device = pConfigurationService.detectDevice(pUserAgentOverride);

        return new UserAgentInfo(pUserAgentOverride, acceptHeader, device.getType(), device.getFallbackTypes());
    }

}
