package com.galdalor.portal.foundation.business.events.impl.groups;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.domain.model.Group;

public class DeleteGroupEvent extends GroupEvent implements Auditable {

	private final String contextName;
	private final String groupNameToBeDeleted;
	private final Group existingGroup;
	
	/**
	 * 
	 * @param pContextName context of the ContentRepository
	 * @param pExistingGroup the group
	 * @param pGroupNameToBeDeleted name of the group to be removed
	 * @param pUserName the user making the deletion
	 */
	public DeleteGroupEvent(String pContextName, Group pExistingGroup, String pGroupNameToBeDeleted, String pUserName) {
		super(pUserName);
		this.contextName = pContextName;
		this.groupNameToBeDeleted = pGroupNameToBeDeleted;
		this.existingGroup = pExistingGroup;
	}
	
	public String getContextName() {
		return contextName;
	}
	public String getGroupNameToBeDeleted() {
		return groupNameToBeDeleted;
	}

	public Group getExistingGroup() {
		return existingGroup;
	}
	
	@Override
	public AuditEvent toAuditEvent() {
		// The audited name comes from the existing group, not from groupNameToBeDeleted, so
		// existingGroup must be non-null even when a name was passed.
		return new AuditEvent(getUserName(),AuditEventType.DELETE, getContextName(), this.existingGroup.getName(), null, "GROUP");
	}
	
}
