/*
 * Accumulates a set of page ids, created once in the constructor and handed out as the same live
 * set, so caller changes show up here.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

public class ItemMetaData implements Serializable {

    @XmlTransient
    private final Set<Long> pageIds;
    
    public ItemMetaData() {
	super();
        this.pageIds = new HashSet<Long>();
    }

    public Set<Long> getPageIds() {

        return this.pageIds;
    }

    /**
     * The backing HashSet drops a duplicate id, so adding 7L twice leaves one entry.
     */
    public void addPageId(Long pPageId) {
        this.pageIds.add(pPageId);
    }
    
}
