/*
 * Parses search shortcuts. getInstance finds the first constant whose prefix starts the input and
 * stores, per thread and on that constant, the text after the prefix and whether the UUID form
 * matched. getSearchQuery and isUuid read those values back, so they must follow getInstance on
 * the same thread.
 */
package com.galdalor.portal.foundation.model;

import org.apache.commons.lang.StringUtils;

public enum SmartSearchTypes {

    LINK_REFERENCE("ref:", "refuuid:", "Search for link references"),
    CONTENT_USES("uses:", "usesuuid:", "Search for content uses"),
    PUBLISH_STATE("pub:", "pubuuid:", "Search by publish state"), 
    MODIFIED_BY("@:", "@uuid:", "Search by last mnodified by");

    private String shortcut;
    private String extendedShortcut;
    private String label;
    private String value;
    private boolean uuid = false;
    /**
     * Each constant owns its own slots. Values stay on a pooled thread until the next match for
     * that constant overwrites them.
     */
    private final ThreadLocal<String> threadValue = new ThreadLocal<String>();
    private final ThreadLocal<Boolean> threadUuid = new ThreadLocal<Boolean>();
    
    private SmartSearchTypes(String pShortcut, String pExtendedShortcut, String pLabel) {
        shortcut = pShortcut;
        extendedShortcut = pExtendedShortcut;
        label = pLabel;
    }
    
    /**
     * Constants are tried in declaration order, the UUID prefix before the short one. Matching is
     * case-sensitive, and null input matches nothing. For example, "usesuuid: ab " gives
     * CONTENT_USES with query "ab" and isUuid true.
     */
    public static SmartSearchTypes getInstance(String string) {
        for (SmartSearchTypes type : values()) {
            if (StringUtils.startsWith(string, type.getExtendedShortcut())) {
                type.threadValue.set(StringUtils.substringAfter(string, type.getExtendedShortcut()).trim());
                // Stored per thread, so it holds the result of the most recent match for
                // this type on the calling thread.
                type.threadUuid.set(Boolean.TRUE);
                return type;
            }
            else if (StringUtils.startsWith(string, type.getShortcut())) {
                type.threadValue.set(StringUtils.substringAfter(string, type.getShortcut()).trim()); 
                type.threadUuid.set(Boolean.FALSE);
                return type;
            }
        }
        return null;
    }
    
    /**
     * Null until getInstance has matched this type at least once on the calling thread.
     */
    public String getSearchQuery() {
        return this.threadValue.get();
    }

    public String getShortcut() {
        return shortcut;
    }

    public String getExtendedShortcut() {
        return extendedShortcut;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * False when nothing has been stored for this constant on this thread.
     */
    public boolean isUuid() {
        return Boolean.TRUE.equals(threadUuid.get());
    }
    
}
