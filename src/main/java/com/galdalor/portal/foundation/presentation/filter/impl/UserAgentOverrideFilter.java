/*
 * Lets a request parameter named useragent stand in for the client's user agent string. For HTTP
 * requests that are not content proxy requests, the parameter value is URL-decoded and turned into
 * user agent info through UserAgentInfoFactory, using the configuration service, and that info is
 * put into the thread-local holder. The request then always goes on down the chain, whether or not
 * an override was set.
 */
package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.commons.utils.ThreadLocalUAgentInfoHolder;
import com.galdalor.portal.foundation.presentation.filter.helper.impl.UserAgentInfoFactory;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This filter is responsible for override user agent string that has been set by a request parameter.
 * 
 */
public class UserAgentOverrideFilter extends GenericFilterBean {
	static Log LOGGER = LogFactory.getLog(UserAgentOverrideFilter.class);
	
	private ConfigurationBusinessService configurationBusinessService;
	
	public UserAgentOverrideFilter(ConfigurationBusinessService pConfigurationBusinessService) {
		configurationBusinessService = pConfigurationBusinessService;
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// The cast is evaluated only after instanceof succeeds, because && short-circuits, so
		// non-HTTP requests skip the override without a ClassCastException.
		if (request instanceof HttpServletRequest && !UrlResolverUtil.isContentProxyRequest((HttpServletRequest) request)) {
			String userAgentEncoded = request.getParameter("useragent");
			// hasText rejects null, empty and whitespace-only values, so a missing parameter or
			// "useragent= " leaves the holder untouched.
			if (StringUtils.hasText(userAgentEncoded)) {
				// recreate it (has been encoded)
				String userAgent = URLDecoder.decode(userAgentEncoded);
				    	
				// The guard avoids building the formatted message when debug logging is off.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting user agent as [%s]", userAgent));
				}
	    		
				// user agent override
				ThreadLocalUAgentInfoHolder.setUserAgentInfoHolder(UserAgentInfoFactory.createUserAgentInfo((HttpServletRequest) request, userAgent, configurationBusinessService));
			}
		}
		
		// Sits outside the if, so non-HTTP, content proxy and non-overridden requests also reach
		// the next filter.
		chain.doFilter(request, response);    	
	}
}
