/*
 * Carries four lists describing audit data: event types, user names, item types and contexts. Each
 * list is written to XML as a named wrapper element with one child per entry. All four start
 * empty. The getters return the live lists, and the setters replace them without copying.
 */
package com.galdalor.portal.foundation.domain.auditing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditMetadata")
@XmlAccessorType(value = XmlAccessType.PROPERTY)
public class AuditMetadata {

    private List<AuditEventType> auditEventTypes = new ArrayList<AuditEventType>();
    private List<String> userNames = new ArrayList<String>();
    private List<String> itemTypes = new ArrayList<String>();
    private List<String> contexts = new ArrayList<String>();

    /**
     * For example, the list [CREATE, DELETE] marshals as an eventTypes element holding two
     * eventType children, CREATE and DELETE, since JAXB writes enum constants by name.
     */
    @XmlElementWrapper(name = "eventTypes")
    @XmlElement(name = "eventType")
    public List<AuditEventType> getAuditEventTypes() {
        return auditEventTypes;
    }

    /**
     * Stored as given with no copy. Passing null leaves no list at all rather than an empty one.
     */
    public void setAuditEventTypes(final List<AuditEventType> pAuditEventTypes) {
        this.auditEventTypes = pAuditEventTypes;
    }

    @XmlElementWrapper(name = "userNames")
    @XmlElement(name = "userName")
    public List<String> getUserNames() {
        return userNames;
    }

    /**
     * Same ownership rule as the other setters: the caller's list becomes this object's list.
     */
    public void setUserNames(final List<String> pUserNames) {
        this.userNames = pUserNames;
    }

    @XmlElementWrapper(name = "itemTypes")
    @XmlElement(name = "itemType")
    public List<String> getItemTypes() {
        return itemTypes;
    }

    public void setItemTypes(final List<String> pItemTypes) {
        this.itemTypes = pItemTypes;
    }

    @XmlElementWrapper(name = "contexts")
    @XmlElement(name = "context")
    public List<String> getContexts() {
        return contexts;
    }

    public void setContexts(final List<String> pContexts) {
        this.contexts = pContexts;
    }

}
