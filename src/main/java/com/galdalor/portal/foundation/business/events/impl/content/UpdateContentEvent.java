package com.galdalor.portal.foundation.business.events.impl.content;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;

/**
 * The update Content event.
 */

public class UpdateContentEvent extends ContentEvent {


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
	public UpdateContentEvent(String pUser, String pPath, String pContentType, String pContextName) {
		super(pPath, pUser, pContentType, pContextName);
	}

	@Override
	public AuditEvent toAuditEvent() {
		// Same shape as create and delete: path as name and title, type taken as given, only the
		// event type differs.
		return new AuditEvent(getUser(), AuditEventType.UPDATE, getContextName(), getPath(), getPath(), getContentType());
	}
}
