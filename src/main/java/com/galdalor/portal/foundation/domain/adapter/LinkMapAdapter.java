/*
 * Converts between a String-keyed map of Link objects and a LinkMapEntries list for JAXB, with one
 * LinkMapEntry per key; a null map marshals to null.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.model.Link;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LinkMapAdapter extends XmlAdapter<LinkMapEntries, Map<String, Link>> {

    @Override
    public Map<String, Link> unmarshal(LinkMapEntries v) throws Exception {
        // Entries are copied into a HashMap, so element order is lost and a repeated key keeps
        // only its last link.
        Map<String, Link> linkMap = new HashMap<String, Link>(v.size());
        for (LinkMapEntry linkMapEntry : v) {
            linkMap.put(linkMapEntry.getKey(), linkMapEntry.getLink());
        }
        return linkMap;
    }

    @Override
    public LinkMapEntries marshal(Map<String, Link> v) throws Exception {
        if (v != null) {
            LinkMapEntries entries = new LinkMapEntries();
            for (Map.Entry<String, Link> stringLinkEntry : v.entrySet()) {
                entries.add(new LinkMapEntry(stringLinkEntry.getKey(), stringLinkEntry.getValue()));
            }
            return entries;
        }
        return null;
    }
}
