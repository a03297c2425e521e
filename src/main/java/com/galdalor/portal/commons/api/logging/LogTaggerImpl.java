/*
 * Builds bracketed log prefixes from a fixed tag and prepends them to messages. The tag-only
 * prefix and the event prefix both come from createLogTag, which adds the event id, zero-padded to
 * six characters, only when an event is given.
 */
package com.galdalor.portal.commons.api.logging;

public class LogTaggerImpl implements LogTagger {

    private String tag;

    public LogTaggerImpl(String pTag) {
        tag = pTag;
    }

    @Override
    public String getLogTag(ILogEvent key) {
        return createLogTag(key);
    }

    @Override
    public String tag(final String message) {
        return getLogTag() + message;
    }

    @Override
    public String tag(final ILogEvent event) {
        final StringBuilder builder;
        // A null event yields just the bare tag prefix, with no message appended.
        if (event == null) {
            builder = new StringBuilder(getLogTag());
        } else {
            builder = new StringBuilder(getLogTag(event));
            builder.append(event.getMessage());
        }
        return builder.toString();
    }

    @Override
    public String getLogTag() {
        return getLogTag(null);
    }

    private String createLogTag(ILogEvent key) {
        StringBuilder sb = new StringBuilder("[");
        sb.append(tag);
        if (key != null) {
            final String id = key.getId();
            // Example: tag "PS" with id "42" gives "[PS-000042] ".
            sb.append("-").append(pad(id));
        }
        sb.append("] ");
        return sb.toString();
    }

    /**
     * Right-aligns to width six, then turns every space into "0", including spaces inside the id;
     * longer ids are not cut.
     */
    private String pad(String string) {
        final String padChar = "0";
        final String padFormat = "%1$6s";
        return String.format(padFormat, string).replaceAll(" ", padChar);
    }
}
