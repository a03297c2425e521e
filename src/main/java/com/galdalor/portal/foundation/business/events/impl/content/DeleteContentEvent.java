package com.galdalor.portal.foundation.business.events.impl.content;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;

/**
 * The delete Content event.
 */

public class DeleteContentEvent extends ContentEvent {

	/**
	 * Constructor for this class, delegates to ContentEvent.
	 * 
	 * @param pUser
	 *            The user.
	 * @param pPath
	 *            The path.
	 * @param pContentType
	 *            Whether it is Content or Folder
	 * @param pContextName
	 *            Context name
	 */
	public DeleteContentEvent(String pUser, String pPath, String pContentType, String pContextName) {
		super(pPath, pUser, pContentType, pContextName);
	}

	@Override
	public AuditEvent toAuditEvent() {
		// The path is written as both name and title; the type is the raw content-type string
		// passed in, not checked against ContentType.
		return new AuditEvent(getUser(), AuditEventType.DELETE, getContextName(), getPath(), getPath(), getContentType());
	}
}
