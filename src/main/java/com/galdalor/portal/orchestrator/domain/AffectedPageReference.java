package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * When registered on a PublishingJob: This entity represents the pages that are affected by a
 * PublishingJob.
 * <p>
 * When included in a PublishResult: This entity represents the pages that could not be imported
 * correctly on the orchestrated PortalServer.
 * </p>
 * 
 */
@XmlRootElement
public class AffectedPageReference {

    /**
     * Identifies this reference in storage only; zero until assigned.
     */
    private long affectedPageId;

    private String pageName;

    /**
     * The database id is kept out of the XML form.
     */
    @XmlTransient
    public long getAffectedPageId() {
        return affectedPageId;
    }

    public void setAffectedPageId(long pAffectedPageId) {
        this.affectedPageId = pAffectedPageId;
    }

    /**
     * The name of the page that was affected. But, be aware of the fact that the page might
     * actually be removed or created. Hence the page does not exist anymore (after the publish) or
     * did not exists yet (before the publish).
     * 
     * @return The name of a page.
     */
    public String getPageName() {
        return pageName;
    }

    /**
     * Stored as given; the page need not exist, since it may have been removed or not yet created
     * by the publish.
     */
    public void setPageName(final String pPageName) {
        this.pageName = pPageName;
    }

}
