/*
 * Carries the removal of users from a group: the acting user (held by GroupEvent), the context,
 * the group and the users being removed. As a MultiAuditable it becomes a list of audit records,
 * one per removed user.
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

public class RemoveAllUsersFromGroupEvent extends GroupEvent implements MultiAuditable {
	private final Group group;
	private final Users users;
	private final String contextName;

	public RemoveAllUsersFromGroupEvent(String pContextName, String pUserName, Group pGroup, Users pUsers) {
		
		super(pUserName);
		
		this.contextName = pContextName;
		this.group = pGroup;
		this.users = pUsers;
	}
	
	public String getContextName() {
		return contextName;
	}

	public Group getGroup() {
		return group;
	}

	public Users getUsers() {
		return users;
	}

	/**
	 * This only tracks the removal of users from a group.
	 */
	@Override
	public List<AuditEvent> toAuditEvents() {
		List<AuditEvent> events = new ArrayList<AuditEvent>();
		
		// Each record is typed PERMISSIONS with kind "USER", the same shape
		// AssignUsersToGroupEvent builds, so the group is not named in it. An empty Users gives an
		// empty list.
		for(User user : getUsers()) {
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
