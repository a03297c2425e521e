package com.galdalor.portal.ptc.config.parser.xml.sax;

/**
 * Tells where the parser is in the configuration file, for error messages.
 */
public interface FilePositionProvider {

    String getFileName();

    /**
     * A value below 1 means the position isn't known.
     */
    int getLineNumber();

    int getColumnNumber();
}
