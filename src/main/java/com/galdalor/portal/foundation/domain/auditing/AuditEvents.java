/*
 * Wraps a batch of audit events as one XML root element. It carries the events, a count written as
 * an attribute, optional metadata and the oldest audit date. The count is set separately and is
 * not derived from the list, so it can differ from the number of events held. The list starts
 * empty and becomes null only if null is passed to setAuditEvents.
 */
package com.galdalor.portal.foundation.domain.auditing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "auditEvents")
@XmlSeeAlso(AuditEvent.class)
@XmlAccessorType(value = XmlAccessType.PROPERTY)
public class AuditEvents {

    /**
     * Stays 0 until setNumberOfEvents is called. Nothing here ties it to auditEvents.size().
     */
    private long numberOfEvents;
    private List<AuditEvent> auditEvents = new ArrayList<AuditEvent>();
    private AuditMetadata auditMetadata;
    private Date oldestAuditDate;


    public AuditEvents() {
        // required by jaxb
    }

    /**
     * Copies the collection into a new ArrayList, so later changes to pElements do not reach this
     * object. A null collection throws NullPointerException.
     */
    public AuditEvents(final Collection<? extends AuditEvent> pElements) {
        this();
        this.auditEvents = new ArrayList<AuditEvent>(pElements);
    }

    @XmlAttribute(name = "numberOfEvents")
    public long getNumberOfEvents() {
        return numberOfEvents;
    }

    @XmlElement(name = "auditMetadata")
    public AuditMetadata getAuditMetadata() {
        return auditMetadata;
    }

    public void setAuditMetadata(final AuditMetadata pAuditMetaData) {
        this.auditMetadata = pAuditMetaData;
    }

    /**
     * Each event becomes a repeated auditEvent element directly under the root, with no wrapper
     * element.
     */
    @XmlElement(name = "auditEvent")
    public List<AuditEvent> getAuditEvents() {
        // Returns the live list, so adding or removing through it changes this object.
        return auditEvents;
    }

    /**
     * Stores the given list as is, without a copy.
     */
    public void setAuditEvents(final List<AuditEvent> pAuditEvents) {
        this.auditEvents = pAuditEvents;
    }

    public void setNumberOfEvents(final long pNumberOfEvents) {
        this.numberOfEvents = pNumberOfEvents;
    }

    @XmlElement(name = "oldestAuditDate")
    public Date getOldestAuditDate() {
        return oldestAuditDate;
    }
    public void setOldestAuditDate (final Date pOldestAuditDate) {
        this.oldestAuditDate = pOldestAuditDate;
    }

}
