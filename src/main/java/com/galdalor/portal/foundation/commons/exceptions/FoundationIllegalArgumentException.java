package com.galdalor.portal.foundation.commons.exceptions;

/**
 * This class defines a runtime exception signalling method that the invalid argument has been passed to it .
 * 
 */
public class FoundationIllegalArgumentException extends FoundationRuntimeException {

    /**
     * Fixed serial version keeps serialized forms compatible across builds.
     */
    private static final long serialVersionUID = -8368640474856068164L;

    /**
     * No message and no cause; getMessage returns null.
     */
    public FoundationIllegalArgumentException() {
    }

    public FoundationIllegalArgumentException(String pErrorMsgString) {
        super(pErrorMsgString);
    }

    public FoundationIllegalArgumentException(String pErrorMsgString, Throwable pThrowable) {
        super(pErrorMsgString, pThrowable);
    }

    /**
     * With only a cause, the message is taken from the cause's toString as RuntimeException does.
     */
    public FoundationIllegalArgumentException(Throwable pThrowable) {
        super(pThrowable);
    }
}
