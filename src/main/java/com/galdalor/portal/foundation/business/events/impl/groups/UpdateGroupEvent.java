/*
 * Holds a group update in a context, keeping both the group as it was and the group as updated,
 * and reduces it to one UPDATE audit record of kind "GROUP".
 */
package com.galdalor.portal.foundation.business.events.impl.groups;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.domain.model.Group;

public class UpdateGroupEvent extends GroupEvent implements Auditable {
	private final Group existingGroup;
	private final Group updatedGroup;
	private final String contextName;

	
	public UpdateGroupEvent(String pContextName, String pUserName, Group pExistingGroup, Group pUpdatedGroup) {
		super(pUserName);
		this.contextName = pContextName;
		this.existingGroup = pExistingGroup;
		this.updatedGroup = pUpdatedGroup;
	}

	public Group getExistingGroup() {
		return existingGroup;
	}

	public Group getUpdatedGroup() {
		return updatedGroup;
	}
	
	public String getContextName() {
		return contextName;
	}
	
	/**
	 * This won't be able to track changes between the existing group and
	 * the updated group.
	 */
	@Override
	public AuditEvent toAuditEvent() {
		
		// The subject is the existing group's name, so when a rename happens the record carries
		// the old name; updatedGroup is not read here, and a null existingGroup throws
		// NullPointerException.
		return new AuditEvent(getUserName(), AuditEventType.UPDATE, getContextName(), existingGroup.getName(), null, "GROUP");
	}
}
