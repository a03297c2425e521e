package com.galdalor.portal.commons.api.logging;

/**
 * A Tagger builds the appropriate tag format of {@link ILogEvent}.
 */
public interface LogTagger {

    /**
     * Returns the tag.
     *
     * @return the tag.
     */
    String getLogTag();

    /**
     * Returns the tag given the {@link ILogEvent} according
     * to the set format.
     *
     * @param key the LoggingEventType key
     * @return the tag marker.
     */
    String getLogTag(ILogEvent key);

    /**
     * Returns the string with the tag prepended
     *
     * @param message the message
     * @return the tagged message
     */
    String tag(String message);

    /**
     * Returns the {@link ILogEvent} with the tag prepended
     *
     * @param key the LoggingEventType key
     * @return the tagged message
     */
    String tag(ILogEvent key);

}
