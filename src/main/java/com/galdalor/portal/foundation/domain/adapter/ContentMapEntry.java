/*
 * A mutable pair of a key and a content item. Access is by property, so JAXB reads and fills it
 * only through the getters and setters.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.model.ContentItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One entry of a map of referenced content items, for JAXB.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentMapEntry {
    private String key;
    private ContentItem content;

    /**
     * JAXB creates entries with this constructor, and both fields stay null until the setters run.
     */
    public ContentMapEntry() {}

    public ContentMapEntry(String key, ContentItem content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }
    public ContentItem getContent() {
        return content;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setContent(ContentItem content) {
        this.content = content;
    }
}
