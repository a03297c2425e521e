package com.galdalor.portal.commons.api.logging;

/**
 * Error Log Event interface for the strict logging solution.
 */
public interface ErrorLogEvent extends ILogEvent {

}
