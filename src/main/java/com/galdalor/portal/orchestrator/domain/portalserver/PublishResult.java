/*
 * Collects the per-item outcomes of one publish request under a bundle id and name, plus free-text
 * error logs, and writes them as a publishResult XML element. add appends an item and raises the
 * overall error flag when that item already reports errors. The database id is left out of XML.
 * The string logs are excluded from persistence but are still written to XML.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the result of a publish request.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResult")
public class PublishResult {

    @XmlTransient
    private Long publishResultId;

    @XmlElement(name = "bundleId")
    private String bundleId;

    @XmlElement(name = "bundleName")
    private String bundleName;

    @XmlElementWrapper(name = "publishResultItems")
    @XmlElement(name = "publishResultItem")
    private final Collection<PublishResultItem> publishResultItems = new ArrayList<>();

    @Transient
    @XmlElementWrapper(name = "publishResultErrorLogs")
    @XmlElement(name = "publishResultErrorLog")
    private final List<String> logs = new ArrayList<>();

    /**
     * Starts false. add can only ever set it to true, while setHasErrors can set it either way.
     */
    @XmlElement(name = "hasErrors")
    private Boolean hasErrors = false;

    // required by the JAXB implementation
    @SuppressWarnings("unused")
    public PublishResult() {
    }

    public PublishResult(String pBundleId, String pBundleName) {
        bundleId = pBundleId;
        bundleName = pBundleName;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleName() {
        return bundleName;
    }

    public Collection<PublishResultItem> getPublishResultItems() {
        return publishResultItems;
    }

    /**
     * Reads the item's flag at the moment it is added, so logs added to the item later leave this
     * flag unchanged, and items should be filled first. The flag is sticky: adding a clean item,
     * then an erroneous one, then a clean one leaves it true.
     */
    public void add(PublishResultItem pPublishResultItem) {

        publishResultItems.add(pPublishResultItem);

        if (pPublishResultItem.getHasErrors()) {
            hasErrors = true;
        }
    }

    public boolean getHasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean pHasErrors) {
        hasErrors = pHasErrors;
    }

    public Long getPublishResultId() {
        return publishResultId;
    }

    public void setPublishResultId(Long pPublishResultId) {
        publishResultId = pPublishResultId;
    }

    public List<String> getLogs() {
        return logs;
    }
}
