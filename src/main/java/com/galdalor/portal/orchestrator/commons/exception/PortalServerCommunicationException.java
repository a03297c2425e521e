package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the portal server can't be reached or answers with an error. Where the portal server
 * sent a description of the error, it is kept as the reason.
 */
public class PortalServerCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String reason;

    /**
     * The first two constructors leave the reason null. Only the third sets it, and it takes no
     * cause, so a reason and a cause can't both be kept.
     */
    public PortalServerCommunicationException(String message) {
        super(message);
        this.reason = null;
    }

    public PortalServerCommunicationException(String message, Throwable cause) {
        super(message, cause);
        this.reason = null;
    }

    public PortalServerCommunicationException(String message, String pReason) {
        super(message);
        this.reason = pReason;
    }

    /**
     * @return the error description sent by the portal server, or null if there is none
     */
    public String getReason() {
        return reason;
    }
}
