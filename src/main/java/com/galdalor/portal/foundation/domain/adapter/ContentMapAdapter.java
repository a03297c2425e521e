/*
 * Converts between a String-keyed map of ContentItem objects and the ContentMapEntries list that
 * JAXB can bind, with one ContentMapEntry per key. Writing turns each map entry into a list
 * element, and a null map becomes null. Reading rebuilds a HashMap, so element order is not kept.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.model.ContentItem;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ContentMapAdapter extends XmlAdapter<ContentMapEntries, Map<String, ContentItem>> {

    @Override
    public Map<String, ContentItem> unmarshal(ContentMapEntries value)
            throws Exception {
        // The map is sized from the entry count; if two entries share a key, the later one
        // replaces the earlier.
        Map<String, ContentItem> contentMap = new HashMap<String, ContentItem>(value.size());
        for (ContentMapEntry contentMapEntry : value) {
            contentMap.put(contentMapEntry.getKey(), contentMapEntry.getContent());
        }
        return contentMap;
    }

    @Override
    public ContentMapEntries marshal(Map<String, ContentItem> value)
            throws Exception {
        if (value != null) {
            ContentMapEntries entries = new ContentMapEntries();
            for (Map.Entry<String, ContentItem> contentEntry : value.entrySet()) {
                entries.add(new ContentMapEntry(contentEntry.getKey(), contentEntry.getValue()));
            }
            return entries;
        }
        return null;
    }
}
