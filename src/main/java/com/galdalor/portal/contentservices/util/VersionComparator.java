/*
 * Orders CMIS objects newest first: by creation date descending, and on equal dates by version
 * label descending using VersionUtil's major.minor comparison. Both objects must carry both
 * properties, since each lookup dereferences the property directly.
 */
package com.galdalor.portal.contentservices.util;

import java.util.Calendar;
import java.util.Comparator;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;

public class VersionComparator implements Comparator<ObjectData> {

    @Override
    public int compare(ObjectData o1, ObjectData o2) {
        Calendar dateO1 = (Calendar) ((PropertyData<?>) o1
                .getProperties().getProperties()
                .get(PropertyIds.CREATION_DATE)).getFirstValue();
        Calendar dateO2 = (Calendar) ((PropertyData<?>) o2
                .getProperties().getProperties()
                .get(PropertyIds.CREATION_DATE)).getFirstValue();

        int dateComparison = dateO1.compareTo(dateO2);
        if (dateComparison == 0) {
            String version1 = (String) ((PropertyData<?>) o1
                    .getProperties().getProperties()
                    .get(PropertyIds.VERSION_LABEL)).getFirstValue();
            String version2 = (String) ((PropertyData<?>) o2
                    .getProperties().getProperties()
                    .get(PropertyIds.VERSION_LABEL)).getFirstValue();
            // Negating the ascending result puts 1.10 before 1.2, because minor parts compare as
            // integers.
            return -VersionUtil.compareVersions(version1, version2);
        } else {
            return -dateComparison;
        }
    }

}
