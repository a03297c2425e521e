package com.galdalor.portal.orchestrator.commons.exception;

import java.io.IOException;

/**
 * An I/O error of an import call that carries the description of the error sent by the portal
 * server.
 */
public class DetailedImportIOException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String reason;

    /**
     * The reason is stored apart from the message and not added to it. It may be null, and callers
     * reach it only through this type.
     */
    public DetailedImportIOException(String message, String pReason) {
        super(message);
        this.reason = pReason;
    }

    /**
     * @return the description of the error sent by the portal server
     */
    public String getReason() {
        return reason;
    }
}
