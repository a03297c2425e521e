/*
 * Records one audited action: who did it, which kind of action, in which context, on which item
 * and when. The six-argument constructor stamps the current time, while the no-argument
 * constructor and the setters let JAXB rebuild an event from XML. The id, salt and hash stay out
 * of the XML because their getters are @XmlTransient, but Java code can still read and write them.
 * Equality rests on the id alone. The hash code mixes the id with every other field except
 * actionText, salt and hash.
 */
package com.galdalor.portal.foundation.domain.auditing;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "auditEvent")
@XmlAccessorType(value = XmlAccessType.PROPERTY)
public class AuditEvent {

    /**
     * Stays null until set. While it is null, equals is true only for the very same instance.
     */
    private Long auditEventId;
    private String userName;
    private AuditEventType action;
    private String actionText;
    private String context;
    private String itemName;
    private String itemTitle;
    /**
     * Copied on every get and set, so a caller holding a Date cannot change the stored instant
     * through it.
     */
    private Date timestamp;
    private String itemType;
    /**
     * Not in XML, equals, hashCode or toString. This class only stores it.
     */
    private String salt;
    private String hash;


    /**
     * Maps pWho to userName, pWhat to action, pWith to itemName and pTitle to itemTitle. The id,
     * actionText, salt and hash stay null.
     */
    public AuditEvent(final String pWho, final AuditEventType pWhat, final String pContext, final String pWith, final String pTitle, final String pItemType) {
        this.userName = pWho;
        this.action = pWhat;
        this.context = pContext;
        this.itemName = pWith;
        this.itemTitle = pTitle;
        // Records when the event object was built, not when it is later stored or sent.
        this.timestamp = new Date();
        this.itemType = pItemType;
    }

    public AuditEvent() {
        // required by jaxb
    }

    /**
     * The id is neither written to XML nor read back from it, so an unmarshalled event has a null
     * id.
     */
    @XmlTransient
    public Long getAuditEventId() {
        return auditEventId;
    }

    public void setAuditEventId(final Long pAuditEventId) {
        this.auditEventId = pAuditEventId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String pUserName) {
        this.userName = pUserName;
    }

    public AuditEventType getAction() {
        return action;
    }

    public void setAction(final AuditEventType pAction) {
        this.action = pAction;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(final String pItemName) {
        this.itemName = pItemName;
    }

    public Date getTimestamp() {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public void setTimestamp(final Date pTimestamp) {
        this.timestamp = pTimestamp == null ? null : new Date(pTimestamp.getTime());
    }

    public String getContext() {
        return context;
    }

    public void setContext(final String pContext) {
        this.context = pContext;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(final String pItemTitle) {
        this.itemTitle = pItemTitle;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(final String pItemType) {
        this.itemType = pItemType;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(final String pActionText) {
        this.actionText = pActionText;
    }

    @Override
    public String toString() {
        // Leaves out actionText, salt and hash.
        return new StringBuilder()
                .append("AuditEvent{auditEventId=")
                .append(auditEventId)
                .append(", userName='")
                .append(userName).append('\'')
                .append(", action=")
                .append(action)
                .append(", context='")
                .append(context).append('\'')
                .append(", itemName='")
                .append(itemName).append('\'')
                .append(", itemTitle='")
                .append(itemTitle)
                .append('\'')
                .append(", itemType=")
                .append(itemType)
                .append('\'')
                .append(", timestamp=")
                .append(timestamp)
                .append('}')
                .toString();
    }

    @Override
    public boolean equals(final Object pObject) {
        // && binds tighter than ||, so this reads "same instance, or another AuditEvent with an
        // equal non-null id". For example, two events with id 5 are equal even if their users
        // differ.
        return this == pObject || pObject instanceof AuditEvent && auditEventId != null && auditEventId.equals(((AuditEvent) pObject).auditEventId);
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier chain over eight fields. computeHashValue turns each null field
        // into 0 instead of throwing.
        int result = computeHashValue(auditEventId);
        result = 31 * result + computeHashValue(userName);
        result = 31 * result + computeHashValue(action);
        result = 31 * result + computeHashValue(context);
        result = 31 * result + computeHashValue(itemName);
        result = 31 * result + computeHashValue(itemTitle);
        result = 31 * result + computeHashValue(itemType);
        result = 31 * result + computeHashValue(timestamp);
        return result;
    }

    private int computeHashValue(final Object pObject) {
        if (pObject == null) return 0;
        return pObject.hashCode();
    }

    /**
     * Excluded from XML, like the id and the hash.
     */
    @XmlTransient
    public String getSalt() {
        return salt;
    }

    public void setSalt(final String pSalt) {
        this.salt = pSalt;
    }

    @XmlTransient
    public String getHash() {
        return hash;
    }

    public void setHash(final String pHash) {
        this.hash = pHash;
    }

}
