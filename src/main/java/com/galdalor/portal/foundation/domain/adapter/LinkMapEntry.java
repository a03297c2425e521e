/*
 * One key and Link pair, the element type used when a link map is written to or read from XML;
 * JAXB binds it through the getter and setter pairs.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.model.Link;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class LinkMapEntry {
    private String key;
    private Link link;
    
    /**
     * JAXB needs this no-argument constructor to create an entry before it calls the setters while
     * reading.
     */
    public LinkMapEntry() {}
    
    public LinkMapEntry(String key, Link link) {
        this.key = key;
        this.link = link;
    }
    
    public String getKey() {
        return key;
    }
    public Link getLink() {
        return link;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setLink(Link link) {
        this.link = link;
    }
}
