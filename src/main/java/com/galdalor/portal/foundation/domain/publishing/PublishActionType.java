/*
 * Lists the publish actions and resolves one from text, ignoring case, through a name map filled
 * once when the enum loads.
 */
package com.galdalor.portal.foundation.domain.publishing;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
public enum PublishActionType {

    PUBLISH, UNPUBLISH, REPUBLISH_ALL;

    private static Map<String, PublishActionType> LOOKUPMAP;

    static {
        LOOKUPMAP = new HashMap<String, PublishActionType>();
        for (PublishActionType type : EnumSet.allOf(PublishActionType.class)) {
            LOOKUPMAP.put(type.name(), type);
        }
    }

    public String getPublishActionTypeName() {
        return this.name();
    }

    /**
     * The publish action type from string.
     *
     * @param publishActionTypeName the publish action type name
     * @return the publish action type
     */
    public static PublishActionType fromString(String publishActionTypeName) {
        // Upper-cases the input, then looks it up, so "publish" yields PUBLISH. Null input or an
        // unknown name gives null.
        return LOOKUPMAP.get(StringUtils.upperCase(publishActionTypeName));
    }

}
