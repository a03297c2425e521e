/*
 * Defines the manager nexus error catalogue as enum constants, each pairing a numeric id, a
 * message template with {} placeholders and a suggested action. The constructor derives the stored
 * id by appending the shared suffix, and the getters expose the three values through the
 * ErrorLogEvent contract. getLevel reports ERROR for every constant.
 */
package com.galdalor.portal.manager.nexus.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

/**
 * Manager nexus error log events.
 */
public enum ErrorLogEvents implements  ErrorLogEvent {
	/**
	 * LINK_TREE_DAO_LINKS_WITH_CHILDREN.
	 */
	LINK_TREE_DAO_LINKS_WITH_CHILDREN(
			"1",
			"Cannot close the database connection while retrieving Links with childern, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_DAO_LINKS_WITH_PARENT.
	 */
	LINK_TREE_DAO_LINKS_WITH_PARENT(
			"2",
			"Cannot close the database connection while retrieving Links with parent, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_GET_DEPTH_FOR_PARENT.
	 */
	LINK_TREE_GET_DEPTH_FOR_PARENT(
			"3",
			"Cannot close the database connection while retrieving Links with parent, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_GET_DEPTH_FOR_NUMBER_FORMAT_EXCEPTION.
	 */
	LINK_TREE_GET_DEPTH_FOR_NUMBER_FORMAT_EXCEPTION(
			"4",
			"Depth is not a number, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_GET_DEPTH_FOR_NUMBER_SQL_EXCEPTION.
	 */
	LINK_TREE_GET_DEPTH_FOR_NUMBER_SQL_EXCEPTION(
			"5",
			"Cannot fetch depth, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_BUSINESS_SERVICE_LINKS_WITH_CHILDREN.
	 */
	LINK_TREE_BUSINESS_SERVICE_LINKS_WITH_CHILDREN(
			"6",
			"Cannot fetch link tree with children. portal context: {}, Link UUID: {}, Depth: {}, message: {}",
			"Check Database Interaction"),
	/**
	 * LINK_TREE_BUSINESS_SERVICE_LINKS_WITH_PARENT.
	 */
	LINK_TREE_BUSINESS_SERVICE_LINKS_WITH_PARENT(
			"7",
			"Cannot fetch link tree with children. portal context: {}, Link UUID: {}, Depth: {}, message: {}",
			"Check Database Interaction"),
	
	/**
	 * Cannot clean up resources.
	 */
	CANNOT_CLEAN_UP_RESOURCES(
			"8",
			"Cannot cleanup database resources, message: {}",
			"Check Database Interaction"
			);
	
	/**
	 * Fixed per constant at construction; id already carries the suffix, so callers never see the
	 * bare number.
	 */
	private final String id;
	private final String message;
	private final String action;
	
	/**
	 * Appended after each constant's number rather than placed in front of it.
	 */
	private static final String SUFFIX = "NEX";
	
	/**
	 * Error log events.
	 * @param pId id
	 * @param pMessage message
	 * @param pAction action
	 */
	ErrorLogEvents(String pId, String pMessage, String pAction){
		// Example: LINK_TREE_DAO_LINKS_WITH_CHILDREN passes "1", giving "1NEX". SUFFIX is a
		// compile-time constant, which is why the enum constructor may read it even though it is
		// declared after the constants.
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
		// Returned as the raw template with its {} slots unfilled;
		// LINK_TREE_BUSINESS_SERVICE_LINKS_WITH_CHILDREN, for example, has four slots.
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
