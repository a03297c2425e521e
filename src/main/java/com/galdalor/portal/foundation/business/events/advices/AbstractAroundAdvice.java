/*
 * Supplies the collaborators shared by the event-raising aspects: an event dispatcher and a
 * security helper. Spring injects both, and the setters can replace them. Subclasses call
 * getUsername to label each event with the acting user and getEventDispatcher to send it.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.NoAuthenticationException;
import com.galdalor.portal.foundation.domain.model.Role;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAroundAdvice {
	
	@Autowired
	private EventDispatcher eventDispatcher;

	@Autowired
	@Qualifier("securityHelper")
	private SecurityHelper securityHelper;

	/**
	 * Returns the username of the current user. The returned username could be prefixed by
	 * _anonymous_
	 * when anonymous user is performing the action.
	 */
	protected String getUsername() throws NoAuthenticationException {
		final StringBuffer userName = new StringBuffer();
		// Throws before building any name when there is no current user, so callers never receive
		// an empty username.
		if (this.securityHelper.getCurrentUser() == null) {
			throw new NoAuthenticationException("Current user could not be determined.");
		}
		// A user holding the anonymous role gets the prefix ahead of the name, e.g. "guest"
		// becomes "_anonymous_guest". Other users get the bare username.
		if ( this.securityHelper.checkRoleInAuthorities( Role.ANONYMOUS ) ) {
			userName.append("_anonymous_");
		}
		userName.append( this.securityHelper.getCurrentUser().getUsername() );
		return userName.toString();
	}

	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public void setEventDispatcher(final EventDispatcher dispatcher) {
		this.eventDispatcher = dispatcher;
	}
	
	public SecurityHelper getSecurityHelper() {
		return this.securityHelper;
	}

	public void setSecurityHelper(final SecurityHelper helper) {
		this.securityHelper = helper;
	}
}
