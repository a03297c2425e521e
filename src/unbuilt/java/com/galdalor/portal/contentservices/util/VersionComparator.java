/*
 * Orders object versions newest first: a later cmis:creationDate sorts earlier, and when creation
 * dates are equal the higher cmis:versionLabel, compared numerically by VersionUtil, sorts
 * earlier.
 */
package com.galdalor.portal.contentservices.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;

import java.util.Calendar;
import java.util.Comparator;

public class VersionComparator implements Comparator<ObjectData> {

    @Override
    public int compare(ObjectData o1, ObjectData o2) {
        Calendar dateO1 = (Calendar) o1.getProperties().getProperties().get("cmis:creationDate").getFirstValue();
        Calendar dateO2 = (Calendar) o2.getProperties().getProperties().get("cmis:creationDate").getFirstValue();

        int dateComparison = dateO1.compareTo(dateO2);
        if (dateComparison == 0) {
            String version1 = (String) o1.getProperties().getProperties().get("cmis:versionLabel").getFirstValue();
            String version2 = (String) o2.getProperties().getProperties().get("cmis:versionLabel").getFirstValue();
            // Negated so that, e.g., "2.0" comes before "1.9" when both share a creation date.
            return -VersionUtil.compareVersions(version1, version2);
        }
        return -dateComparison;
    }
}
