/*
 * Holds a map from a reference or path to a version string. The map constructor copies entries one
 * by one, so later changes to the source map are not seen here, and a null map gives an empty
 * instance. getMapping and getObjectRefs return live views of the internal map, not copies.
 */
package com.galdalor.portal.commons.api.content;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement (name = "contentVersions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentVersions {
    private final Map<String, String> versionMap = new HashMap<String, String>();

    public ContentVersions() {}

    public ContentVersions(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                this.versionMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void put(String path, String version) {
        versionMap.put(path, version);
    }

    @XmlTransient
    public Map<String, String> getMapping() {
        return versionMap;
    }

    public Set<String> getObjectRefs() {
        return versionMap.keySet();
    }

    // Returns null both for an unknown reference and for one mapped to a null version.
    public String getVersion(String ref) {
        return versionMap.get(ref);
    }

    public int size() {
        return versionMap.size();
    }
}
