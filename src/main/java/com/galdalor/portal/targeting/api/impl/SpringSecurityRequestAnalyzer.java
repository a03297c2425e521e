package com.galdalor.portal.targeting.api.impl;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Builds the part of the request map using either the spring security session attributes or spring security attributes from the servlet request
 * 
 * This implementation uses the {@link SecurityContextHolder} to determine if there is information about the authentication user
 * available or not.  
 * 
 */
public class SpringSecurityRequestAnalyzer implements RequestAnalyzer {
	
    /**
     * This is the prefix that will be used in the request map
     */
    public static final String SESSION_DOT = "session.";
    
	/**
	 * This method checks if there are security context available and if so retrieves the
	 * authentication and the user authorities.  The information is returned with the 
	 * following keys:
	 * 
	 * <ul>
	 *   <li>session.authentication.username</li> contains the user name authenticated in the portal
	 *   <li>session.authentication.authorities</li> contains a "|" separated list of role authorities
	 * </ul>
	 */
	@Override
	public Map<String, String> buildRequestMap(HttpServletRequest request,
			String portalName) {
		// The request and portal name are not used; the data comes from the thread-bound security
		// context, so it reflects whatever is set on the current thread.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext == null || securityContext.getAuthentication() == null) {
			// The empty map returned here is immutable, unlike the HashMap built below.
			return Collections.emptyMap();
		}
		
		// Capacity 2 fits the two keys always put below.
		Map<String, String> sessionMap = new HashMap<String, String>(2);
		Authentication auth = securityContext.getAuthentication();
		sessionMap.put(SESSION_DOT+"authentication.username", auth.getName());
		
		StringBuilder builder = new StringBuilder();
		Collection<? extends GrantedAuthority> authorities = auth.getAuthorities();
		for (GrantedAuthority ga : authorities) {
			// Each authority is followed by "|"; roles A and B give "A|B|" before trimming.
			builder.append(ga.getAuthority()).append("|");
		}
		String auths = builder.toString();
		// The trailing "|" is removed only when something was appended; with no authorities the
		// value is the empty string.
		if (!authorities.isEmpty()) {
			// With roles A and B, "A|B|" of length 4 becomes "A|B".
			auths = auths.substring(0, auths.length()-1);
		}
		// This shares the "session." prefix with SessionRequestAnalyzer, so a String session
		// attribute named "authentication.username" or "authentication.authorities" would produce
		// the same key if both maps are merged.
		sessionMap.put(SESSION_DOT+"authentication.authorities", auths);

		return sessionMap;
	}
}
