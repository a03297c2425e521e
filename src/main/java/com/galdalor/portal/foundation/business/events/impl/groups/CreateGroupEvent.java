/*
 * Records that a named user created a group in a given context, and turns that into a single
 * CREATE audit record whose kind is the literal "GROUP".
 */
package com.galdalor.portal.foundation.business.events.impl.groups;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.domain.model.Group;

public class CreateGroupEvent extends GroupEvent implements Auditable {
	private final String contextName;
	private final Group groupToBeCreated;

	public CreateGroupEvent(String pContextName, Group pGroupToBeCreated, String pUserName) {
		super(pUserName);
		this.groupToBeCreated = pGroupToBeCreated;
		this.contextName = pContextName;
	}

	public String getContextName() {
		return contextName;
	}

	public Group getGroupToBeCreated() {
		return groupToBeCreated;
	}
	
	@Override
	public AuditEvent toAuditEvent() {
		// Only the group's name is audited and the title slot is null; a null groupToBeCreated
		// makes this throw NullPointerException.
		return new AuditEvent(getUserName(),AuditEventType.CREATE, getContextName(), groupToBeCreated.getName(), null, "GROUP");
	}

}
