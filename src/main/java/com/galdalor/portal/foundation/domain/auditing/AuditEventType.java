/*
 * Lists the kinds of audited action, each paired with the verb phrase that describes it in
 * readable text.
 */
package com.galdalor.portal.foundation.domain.auditing;

public enum AuditEventType {
    /**
     * READ holds a single space rather than a verb. PUBLISHED_PACKAGE and PUBLISHED share
     * "published", so the text alone cannot identify the constant.
     */
    CREATE("created"), READ(" "), UPDATE("updated"), DELETE("deleted"), PERMISSIONS("changed permissions of"),
    APPROVED_PACKAGE("approved"),REJECTED_PACKAGE("rejected"),PUBLISHED_PACKAGE("published"),
    REVOKED_PACKAGE("revoked"),
    PUBLISHED("published"), UNPUBLISHED("unpublished"),
    APPROVED_PUBLISHED("approved publishing"), APPROVED_UNPUBLISHED("approved unpublishing"),
    REJECTED_PUBLISHED("rejected publishing"), REJECTED_UNPUBLISHED("rejected unpublishing"),
    REVOKED_PUBLISHED("revoked publishing"), REVOKED_UNPUBLISHED("revoked unpublishing");

    private final String humanReadableText;

    AuditEventType(String pHumanReadableText) {
        humanReadableText = pHumanReadableText;
    }

    public String getHumanReadableText() {
        return humanReadableText;
    }
}
