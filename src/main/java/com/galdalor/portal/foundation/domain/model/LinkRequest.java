/*
 * Carries a request for links as an XML body: a list of uuids, a flag for whether children are
 * included, and an optional depth, each mapped straight from its field.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request for the links with the given uuids, optionally with their children up to a depth.
 */
@XmlRootElement(name = "linkRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkRequest {

    /**
     * Written as a uuids wrapper with one uuid element per entry; it starts empty, so getUuids
     * returns null only after setUuids(null).
     */
    @XmlElementWrapper(name = "uuids")
    @XmlElement(name = "uuid")
    private List<String> uuids = new ArrayList<String>();

    @XmlElement
    private boolean processChildren;

    /**
     * An Integer rather than an int, so an absent depth stays null instead of becoming 0.
     */
    @XmlElement
    private Integer depth;

    public List<String> getUuids() {
        return uuids;
    }

    public void setUuids(final List<String> pUuids) {
        this.uuids = pUuids;
    }

    public boolean isProcessChildren() {
        return processChildren;
    }

    public void setProcessChildren(final boolean pProcessChildren) {
        this.processChildren = pProcessChildren;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(final Integer pDepth) {
        this.depth = pDepth;
    }
}
