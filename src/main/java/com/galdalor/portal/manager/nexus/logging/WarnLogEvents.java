/*
 * Holds the manager nexus warning catalogue, currently one constant, built like the error events:
 * the constructor appends the suffix to the given number, and the getters return the stored id,
 * message template and action through the WarnLogEvent contract.
 */
package com.galdalor.portal.manager.nexus.logging;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Manager nexus warn log events.
 */
public enum WarnLogEvents implements WarnLogEvent {
	/**
	 * LINK_TREE_GET_DEPTH_INVALID_ARGUMENT.
	 */
	LINK_TREE_GET_DEPTH_INVALID_ARGUMENT(
			"3",
			"Cannot retrieve depth, uuid cannot be null, uuid: {}",
			"Check logic or generated script."
			);
	
	private final String id;
	private final String message;
	private final String action;
	
	private static final String SUFFIX = "NEX";
	
	/**
	 * Warn log events.
	 * @param pId id
	 * @param pMessage message
	 * @param pAction action
	 */
	WarnLogEvents(String pId, String pMessage, String pAction){
		// The single constant passes "3", so its id becomes "3NEX".
		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action=pAction;
	}
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public String getAction() {
		return this.action;
	}

	@Override
	public ILogEvent.LogLevel getLevel() {
		return ILogEvent.LogLevel.ERROR;
	}

}
