package com.galdalor.portal.foundation.business.events.impl.content;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * The abstract Content event.
 */

public abstract class ContentEvent extends Event implements Auditable {

	/**
	 * The path.
	 */
	private String path;

	/**
	 * The user.
	 */
	private String user;

	/**
	 * The content type.
	 */
	private String contentType;
	
	/**
	 * The content context name.
	 */
	private String contextName;

	/**
	 * The constructor for the Content event.
	 * 
	 * @param pPath
	 *            The path.
	 * @param pUser
	 *            The user.
	 * @param pContentType
	 *            Whether it is Content,  Content Repository or Folder
	 * @param pContextName
	 * 			  Context name       
	 */
	public ContentEvent(String pPath, String pUser, String pContentType, String pContextName) {
		// The constructor takes path before user, while every subclass constructor takes user
		// first and swaps them when delegating here.
		path = pPath;
		user = pUser;
		contentType = pContentType;
		contextName = pContextName;
	}

	/**
	 * Gets path.
	 * 
	 * @return The path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Gets user.
	 * 
	 * @return The user.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Gets contentType.
	 * 
	 * @return The content type.
	 */
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Gets contextName.
	 * @return The context name, or "[BBHOST]" when none is set.
	 */
	public String getContextName() {
		// A null context name is reported as "[BBHOST]", so audit records always carry a context;
		// an empty string is returned as is.
		return contextName != null ? contextName : "[BBHOST]";
	}

	/**
	 * This is a contract that catered for transforming this class into an
	 * AuditEvent, so that a useful representation of content events can be
	 * audited.
	 * 
	 * @return An audit event to be audited.
	 */
	@Override
	public abstract AuditEvent toAuditEvent();
}
