/*
 * Lists approval outcomes. Each constant carries a display text that toString returns, so EMPTY
 * prints as an empty string and not as its constant name.
 */
package com.galdalor.portal.foundation.business.enums;

/**
 * Approval Process statuses enumeration.
 *
 */
public enum VersionStatuses {
    APPROVED("Approved"), REJECTED("Rejected"), EMPTY("");

    private final String text;

    /**
     * Constructor.
     * 
     * @param text
     *            text
     */
    private VersionStatuses(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
