package com.galdalor.portal.foundation.business.events.impl.content;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;

/**
 * The create Content event.
 */

public class CreateContentEvent extends ContentEvent {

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
	public CreateContentEvent(String pUser, String pPath, String pContentType, String pContextName) {
		super(pPath, pUser, pContentType, pContextName);
	}

	@Override
	public AuditEvent toAuditEvent() {
		// The path fills both the name and the title slot of the audit record; the context falls
		// back to "[BBHOST]" when none was given.
		return new AuditEvent(getUser(), AuditEventType.CREATE, getContextName(), getPath(), getPath(), getContentType());
	}
}
