/*
 * Base for group events, holding the name of the acting user, which the subclasses shown pass as
 * the audit actor.
 */
package com.galdalor.portal.foundation.business.events.impl.groups;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

public abstract class GroupEvent extends Event {
	private final String userName;

	public GroupEvent(final String pUserName) {
		this.userName = pUserName;
	}

	public String getUserName() {
		return this.userName;
	}
	
}
