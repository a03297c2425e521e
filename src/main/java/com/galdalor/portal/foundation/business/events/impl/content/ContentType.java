package com.galdalor.portal.foundation.business.events.impl.content;

/**
 * The types of Content types.
 */

public enum ContentType {

	/**
	 * The content type can be a Content.
	 */
	CONTENT,

	/**
	 * The content type can be a Content Repository.
	 */
	STRUCTURED_CONTENT, 
	
	/**
	 * The content type can be a Folder.
	 */
	FOLDER;
}
