/*
 * Carries a change in group membership: the acting user (held by GroupEvent), the context, the
 * users being assigned and the target group. As a MultiAuditable it becomes a list of audit
 * records, one per assigned user, each typed PERMISSIONS.
 */
package com.galdalor.portal.foundation.business.events.impl.groups;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.MultiAuditable;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;

import java.util.ArrayList;
import java.util.List;

public class AssignUsersToGroupEvent extends GroupEvent implements MultiAuditable {
	private final String contextName;
	private final Users users;
	private final Group group;
	
	public AssignUsersToGroupEvent(String pContextName, String pUserName, Users pUsers, Group pGroup) {
		super(pUserName);
		this.contextName = pContextName;
		this.users = pUsers;
		this.group = pGroup;
	}

	public String getContextName() {
		return contextName;
	}

	public Users getUsers() {
		return users;
	}

	public Group getGroup() {
		return group;
	}

	/**
	 * This also only tracks the assignment of users to a group.
	 */
	@Override
	public List<AuditEvent> toAuditEvents() {
		List<AuditEvent> events = new ArrayList<AuditEvent>();
		
		// Users is iterated directly, so it must be Iterable over User; an empty Users gives an
		// empty list, and the group's name appears in no record.
		for(User user : getUsers()) {
			// The subject is the assigned user's username, the title slot is null and the kind is
			// the literal "USER".
			AuditEvent userEvent = new AuditEvent(getUserName(), 
					AuditEventType.PERMISSIONS, 
					getContextName(), 
					user.getUsername(), 
					null, "USER");
			events.add(userEvent);
		}
		
		return events;
	}
}
