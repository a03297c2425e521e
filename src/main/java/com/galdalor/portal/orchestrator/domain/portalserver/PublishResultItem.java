/*
 * Records the outcome of publishing one item: its names, type, parent title, bundle id and an
 * ordered list of log entries. It is written as a publishResultItem XML element without the
 * database id. addLog appends an entry and keeps the error flag in step with the entry levels.
 * getLogs returns either the live list or a copy filtered by level.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the result of publishing an item.
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResultItem")
public class PublishResultItem {

    @XmlTransient
    private Long publishResultItemId;

    /**
     * Has no annotation but is still bound as the element bundleId, because field access maps
     * every non-transient field.
     */
    private String bundleId;

    @XmlElement(name = "contextItemName")
    private String contextItemName;

    @XmlElement(name = "itemName")
    private String itemName;

    @XmlElement(name = "itemType")
    private String itemType;

    @XmlElement(name = "parentItemTitle")
    private String parentItemTitle;

    /**
     * Kept in insertion order. The getter returns this same list, so adding through it skips the
     * flag update that addLog makes.
     */
    @XmlElementWrapper(name = "publishResultItemLogs")
    @XmlElement(name = "publishResultItemLog")
    private final List<PublishResultItemLog> logs = new ArrayList<>();

    @XmlElement(name = "hasErrors")
    private boolean hasErrors = false;

    // required by the JAXB implementation
    @SuppressWarnings("unused")
    public PublishResultItem() {
    }

    public PublishResultItem(String pContextItemName, String pItemName, String pItemType) {

        contextItemName = pContextItemName;
        itemName = pItemName;
        itemType = pItemType;
    }

    public String getContextItemName() {
        return contextItemName;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public List<PublishResultItemLog> getLogs() {
        return logs;
    }

    /**
     * Builds a new list of the entries whose level equals pLevel, in their original order. With
     * WARN, ERROR and WARN logged, asking for WARN returns two entries.
     */
    public List<PublishResultItemLog> getLogs(PublishResultItemLogLevel pLevel) {

        List<PublishResultItemLog> result = new ArrayList<>();
        for (PublishResultItemLog log : logs) {
            if (pLevel == log.getLevel()) {
                result.add(log);
            }
        }

        return result;
    }

    /**
     * Only ERROR and FATAL raise the flag, and nothing here lowers it, so logging WARN, then
     * ERROR, then INFO ends with the flag true. A null entry throws before anything is appended.
     */
    public void addLog(PublishResultItemLog pLog) {

        if (PublishResultItemLogLevel.ERROR == pLog.getLevel() || PublishResultItemLogLevel.FATAL == pLog.getLevel()) {
            hasErrors = true;
        }

        logs.add(pLog);
    }

    public boolean getHasErrors() {
        return hasErrors;
    }

    public String getBundleId() {
        return this.bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setHasErrors(boolean pHasErrors) {
        hasErrors = pHasErrors;
    }

    public Long getPublishResultItemId() {
        return publishResultItemId;
    }

    public void setPublishResultItemId(Long pPublishResultItemId) {
        publishResultItemId = pPublishResultItemId;
    }

    public String getParentItemTitle() {
        return parentItemTitle;
    }

    public void setParentItemTitle(String parentItemTitle) {
        this.parentItemTitle = parentItemTitle;
    }
}
