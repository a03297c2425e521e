package com.galdalor.portal.ptc.config.parser.xml.sax;

/**
 * Used when no parser reports a position: the file is "unknown" and line and column are -1.
 */
public class UnknownPositionFilePositionProvider implements FilePositionProvider {

    @Override
    public String getFileName() {
        return "unknown";
    }

    @Override
    public int getLineNumber() {
        // Line and column are both -1, a value no real position in a file takes.
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }
}
