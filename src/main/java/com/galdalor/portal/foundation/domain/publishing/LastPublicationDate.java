package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.logging.LogEvents;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The last publication date.
 *
 */
@XmlRootElement(name = "lastPublicationDate")
@XmlType(propOrder = {"id", "lastPublicationDate"})
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LastPublicationDate implements Serializable {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LastPublicationDate.class);

    /**
     * The date time pattern used to convert the date to a string.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    
    /**
     * The maximum length of the exclusion list.
     */
    protected static final int MAX_LENGTH_EXCLUSION_LIST = 255;
    
    private Long id;
    private Date lastPublicationDate;
    private String excludeList;

    /**
     * Set the last publication date id.
     *
     * @param pId the publication date id.
     */
    public void setId(Long pId) {
        this.id = pId;
    }

    /**
     * @return the last publication date id.
     */
    @XmlElement(name = "id")
    public Long getId() {
        return id;
    }

    /**
     * @return the last publication date.
     */
    @XmlElement(name = "lastPublicationDate")
    public Date getLastPublicationDate() {
        return lastPublicationDate;
    }

    /**
     * Set the last publication date.
     *
     * @param pDate the last publication date.
     */
    public void setLastPublicationDate(Date pDate) {
        this.lastPublicationDate = pDate;
    }

    /**
     * Get the internal comma separated exclusion list.
     *
     * @return the comma separated exclusion List.
     */
    @XmlTransient
    public String getExcludeList() {
        return excludeList;
    }

    /**
     * Set the exclude list.
     *
     * @param pExcludeList the comma separated list of exclusions.
     */
    public void setExcludeList(String pExcludeList) {
        this.excludeList = pExcludeList;
    }

    @Override
    public boolean equals(Object o) {
        // Compares through toString, so only id and the date's millisecond value count.
        // excludeList is ignored, and so is the exact Date subclass.
        return this == o || o != null && getClass() == o.getClass() && toString().equals(o.toString());
    }

    @Override
    public String toString() {
        //Use long time to make it easy to compare
        return "LastPublicationDate{"
                + "id=" + (id == null ? "null" : id)
                + ", lastPublicationDate="
                + (lastPublicationDate == null ? "null" : lastPublicationDate.getTime())
                + '}';
    }

    @Override
    public int hashCode() {
        // Follows equals by hashing the same string.
        return toString().hashCode();
    }

    /**
     * Returns the exclusion list a {@link Set} of Strings.
     *
     * @return the exclusion list
     */
    public Set<String> fetchExclusionListAsSet() {
        final Set<String> exclusionList = new HashSet<>();

        if (this.getExcludeList() != null) {
            // \Q,\E is a literal comma. Empty and blank entries are dropped, and duplicates
            // collapse in the set.
            for (String exclusion : this.getExcludeList().split("\\Q,\\E")) {
                final String tExclusion = exclusion != null ? exclusion.trim() : "";
                if (!tExclusion.isEmpty()) {
                    exclusionList.add(tExclusion);
                }
            }
        }

        return exclusionList;
    }

    /**
     * Set the exclusion list to the given String array.
     *
     * @param exclusions an array of Strings representing the Strings excluded in the cache exclusion list
     */
    public void setExclusionsAsStringArray(String... exclusions) {
        final StringBuilder stringBuilder = new StringBuilder();

        if (exclusions != null) {
            for (String exclusion : exclusions) {
                String tExclusion = exclusion == null ? "" : exclusion.trim();

                if (!tExclusion.isEmpty()) {
                    // A comma is added only between entries. Its length is counted against the
                    // limit.
                    tExclusion = stringBuilder.length() == 0 ? tExclusion : "," + tExclusion;
                    // An entry that would push the total past 255 is skipped and logged. Later,
                    // shorter entries can still fit, so order matters. Example: at 250 characters,
                    // ",abcd" (5) fits, but ",abcde" (6) is dropped.
                    if ((stringBuilder.length() + tExclusion.length()) > MAX_LENGTH_EXCLUSION_LIST) {
                        LOGGER.error(LogEvents.ERROR.MAX_CACHE_EXCLUSION_LIST_REACHED,
                            "Dropping PS cache name : " + exclusion);
                    } else {
                        stringBuilder.append(tExclusion);
                    }
                }
            }
        }

         // Null or all-blank input stores an empty string, not null.
         this.setExcludeList(stringBuilder.toString());

    }
}
