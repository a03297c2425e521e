/*
 * Holds the last publication date together with an exclusion list, stored as one comma-separated
 * string capped at 255 characters. setExclusionsAsStringArray trims and joins entries into that
 * string, dropping any entry that would exceed the cap. fetchExclusionListAsSet splits the string
 * back into a set. Equality and hash code are derived from toString, which covers only the id and
 * the date's millisecond value, so two instances that differ only in exclusions are equal.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.validator.logging.LogEvents;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LastPublicationDate implements Serializable {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(LastPublicationDate.class);

    // CHECKSTYLE:OFF
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    // CHECKSTYLE:ON
    protected static final int MAX_LENGTH_EXCLUSION_LIST = 255;

    private Long id;
    private Date lastPublicationDate;
    private String excludeList;

    public void setId(Long pId) {
        id = pId;
    }

    /**
     * Getter for the entry id.
     *
     * @return entry id
     */
    public Long getId() {
        return id;
    }

    public Date getLastPublicationDate() {
        return lastPublicationDate;
    }

    public void setLastPublicationDate(Date lastPublicationDate) {
        this.lastPublicationDate = lastPublicationDate;
    }

    public String getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(String excludeList) {
        this.excludeList = excludeList;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when they share a class and their toString output matches.
        return this == o || (o != null && getClass() == o.getClass() && toString().equals(o.toString()));
    }

    @Override
    public String toString() {
        return "LastPublicationDate{" + "id=" + (id == null ? "null" : id) + ", lastPublicationDate="
                + (lastPublicationDate == null ? "null" : lastPublicationDate.getTime()) + '}';
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Fetch all exclusions as a set from exclusion string.
     *
     * @return Set containing set of exclusions
     */
    public Set<String> fetchExclusionListAsSet() {
        Set<String> exclusionList = new HashSet<>();
        if (getExcludeList() != null) {
            // Splits on a literal comma and drops pieces that are blank after trimming. For
            // example, "a, ,b,a" yields {a, b}, and a null list gives an empty set.
            for (String exclusion : getExcludeList().split("\\Q,\\E")) {
                String tExclusion = exclusion != null ? exclusion.trim() : "";
                if (!tExclusion.isEmpty()) {
                    exclusionList.add(tExclusion);
                }
            }
        }
        return exclusionList;
    }

    /**
     * Set the exclusions to internal string from string array.
     *
     * @param exclusions string exclusions
     */
    public void setExclusionsAsStringArray(String... exclusions) {
        StringBuilder stringBuilder = new StringBuilder();
        if (exclusions != null) {
            for (String exclusion : exclusions) {
                String tExclusion = exclusion == null ? "" : exclusion.trim();
                if (!tExclusion.isEmpty()) {
                    // A separator is added only once something is already stored, so the string
                    // never starts with a comma.
                    tExclusion = stringBuilder.length() == 0 ? tExclusion : "," + tExclusion;
                    // The length check includes the separator. With 250 characters stored, "abcde"
                    // becomes ",abcde", and 256 exceeds 255, so it is logged and skipped. Later,
                    // shorter entries may still fit.
                    if (stringBuilder.length() + tExclusion.length() > MAX_LENGTH_EXCLUSION_LIST) {
                        LOGGER.error(LogEvents.ERROR.MAX_CACHE_EXCLUSION_LIST_REACHED,
                                new Object[]{"Dropping CS cache name : " + exclusion});
                    } else {
                        stringBuilder.append(tExclusion);
                    }
                }
            }
        }
        // Always overwrites the list, so a null or all-blank argument leaves an empty string, not
        // null.
        setExcludeList(stringBuilder.toString());
    }

}
