/*
 * Lists three actions whose toString gives lowercase text, while name() and valueOf still use the
 * uppercase constant.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

/**
 * The action is unlock, approve or reject
 * 
 */
public enum UnlockType {

    APPROVE("approve"),
    REJECT("reject"),
    UNLOCK("unlock");

    private final String text;

    private UnlockType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
