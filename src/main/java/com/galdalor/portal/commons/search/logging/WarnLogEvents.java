/*
 * Lists the warning-level log events for Solr indexing and searching, with codes 010 to 038. Each
 * constant holds a code, a message and an action for an administrator. The constructor appends
 * "SLR" to the code to form the id, and getLevel reports WARN for every constant. Messages mark
 * the values to be supplied at logging time with {} placeholders, so the caller must pass them in
 * the order they appear.
 */
package com.galdalor.portal.commons.search.logging;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum WarnLogEvents implements WarnLogEvent {

	/**
	 * One placeholder, filled with the UUID of the missing entity.
	 */
	SOLR_ENTITY_NOT_FOUND("010", "Searched entity with UUID: {} was not found in the index", "Make sure that the searched entity is stored in the index"),
	/**
	 * This message is shared by code 011 and codes 016 to 037, so the placeholder must name the
	 * failed operation, and the constant tells where it happened.
	 */
	SOLR_UPDATE_OR_DELETE_FAILED("011", "{} has failed", "Check if Solr throws any exception"),
	/**
	 * Two placeholders, in order: the expected result count, then the count actually found.
	 */
	SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_PAGE_UPDATE_LINKS_EXCEEDS("012", "Unexpected result during update " +
					" page. Too many links. Expected {} result(s) but got {}", "Check if index data is correct"),
	/**
	 * One placeholder, filled with the event that reached the handler.
	 */
	SOLR_UNEXPECTED_EVENT("013", "Solr event handler was hit by unexpected event: {}", "Check codes"),
	/**
	 * Like code 012, this takes the expected count first and the actual count second, here for
	 * pages rather than links.
	 */
	SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_MODIFIED_BY_UPDATE_PAGES_EXCEEDS("014",
			"Unexpected result during update " +
			" Modify By page property. Too many pages. Expected {} result(s) but got {}", "Check if index data is correct"),
	SOLR_SEARCH_MORE_THAN_EXPECTED_RESULTS_FOUND_MODIFIED_BY_UPDATE_LINKS_EXCEEDS("015",
			"Unexpected result during update " +
			" Modify By page property. Too many links. Expected {} result(s) but got {}", "Check if index data is correct"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_ERROR("016", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_PUBLISH_STATE_CHANGED("017", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_WRONG_INDEX("018", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE("019", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_CONTEXT_REF("020", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_BY_ID("021", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_ERROR("022", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_LINK("023", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_WIDGET_ERROR("024", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CAN_NOT_DELETE_CONTEXT_REF_WIDGET("025", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CREATE_PAGE("026", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_CREATE_LINK("027", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_TITLE("028", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_NAME("029", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_MASTER_PAGE_LINKS("030", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_NEW_MASTER_PAGE_LINKS("031", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_MODIFIED_BY("032", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PAGE_UPDATE_ERROR("033", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK("034", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_UPDATE_NAME("035", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_LINK_UPDATE_MODIFIED_BY("036", "{} has failed", "Check if Solr throws any exception"),
	SOLR_UPDATE_OR_DELETE_FAILED_UPDATE_PUBLISH_STATE("037", "{} has failed", "Check if Solr throws any exception"),
	/**
	 * This is the last constant, and the semicolon on the next line closes the list, so a new
	 * constant needs a comma added here and must come before that semicolon.
	 */
	SOLR_SERVER_EXCEPTION_CS_REINDEX("038", "Content Services not configured - no reindex triggered", "Configure Content Services")
	;

	/**
	 * No hyphen here, unlike ErrorLogEvents, so code 010 gives "010SLR" here and "010-SOLR" there,
	 * and the two never clash.
	 */
	private static final String SUFFIX = "SLR";
	private String id;
	private String message;
	private String action;

	/**
	 * @param pId
	 *            log identifier
	 * @param pMessage
	 *            log message
	 * @param pAction
	 *            administrator instruction how to solve issue
	 */
	WarnLogEvents(String pId, String pMessage, String pAction) {
		// For example, the code "038" becomes the id "038SLR".
		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action = pAction;
	}

	/**
	 * @return log identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return log message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String getAction() {
		// The administrator hint, returned unchanged from the constructor argument.
		return action;
	}

	@Override
	public ILogEvent.LogLevel getLevel() {
		// The same level for every constant, which keeps all of these events at warning level.
		return ILogEvent.LogLevel.WARN;
	}

}
