/*
 * Holds nine CMIS property ids (parent, immutability, version-series and label data, plus the lock
 * token and publish state) and answers whether a given property is left out or kept.
 */
package com.galdalor.portal.contentservices.business.publishing;

import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;

public final class PublishablePropertyFilter {

    private final static Set<String> ignoredPropertyIds = new HashSet<String>() {
        {
            add(PropertyIds.PARENT_ID);
            add(PropertyIds.IS_IMMUTABLE);
            add(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
            add(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY);
            add(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
            add(PropertyIds.VERSION_SERIES_ID);
            add(PropertyIds.VERSION_LABEL);
            add("bb:lockToken");
            add("bb:publishState");
        }
    };


    public static boolean exclude(String propertyId) {
        return ignoredPropertyIds.contains(propertyId);
    }

    /**
     * Exact complement of exclude; a null id is never in the HashSet, so exclude(null) is false
     * and include(null) is true.
     */
    public static boolean include(String propertyId) {
        return !ignoredPropertyIds.contains(propertyId);
    }
}
