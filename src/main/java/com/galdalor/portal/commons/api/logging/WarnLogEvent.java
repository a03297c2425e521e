package com.galdalor.portal.commons.api.logging;

/**
 * Warn Log Event interface for the strict logging solution.
 */
public interface WarnLogEvent extends ILogEvent {

}
