/*
 * Maps a repository object to a relative file system path made of a creation-date folder and an
 * id-based file name. getFolderName formats the creation date as year, month and day directory
 * levels in UTC, and getFileName appends ".bin" to the object id. The RepositoryObject variant
 * also prefixes the folder with the repository id and a hyphen. An object lacking an id,
 * properties or a creation date gets an IllegalStateException rather than a fallback path.
 */
package com.galdalor.portal.contentservices.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyDateTime;
import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public final class PathUtil {

    /**
     * Year, month and day are joined by the platform separator, so one date becomes three nested
     * directories.
     */
    public static final String DATE_FORMAT = "yyyy" + File.separator + "MM" + File.separator + "dd";

    private PathUtil() {
    }

    public static Path getFileSystemPath(ObjectData objectData) {
        return Paths.get(
                getFolderName(objectData),
                getFileName(objectData));
    }

    public static Path getFileSystemPath(RepositoryObject repositoryObject) {
        // The repository id keeps objects from different repositories apart, e.g. repository "r1"
        // gives a first segment starting "r1-" followed by the date folders.
        return Paths.get(
                repositoryObject.getRepositoryId() + "-" + getFolderName(repositoryObject),
                getFileName(repositoryObject));
    }

    static String getFileName(ObjectData objectData) {
        if (objectData.getId() != null) {
            return objectData.getId() + ".bin";
        }
        throw new IllegalStateException("object has no id defined, cannot get file name");
    }

    static String getFolderName(ObjectData objectData) {

        if (objectData.getProperties() != null && objectData.getProperties().getProperties() != null) {
            PropertyData<?> propData = objectData.getProperties().getProperties().get("cmis:creationDate");
            // The instanceof check also rejects a missing property, since null is not an instance
            // of any type.
            if (propData instanceof PropertyDateTime) {
                PropertyDateTime creationDataData = (PropertyDateTime) propData;
                GregorianCalendar creationDate = creationDataData.getFirstValue();
                // A new formatter is built on each call, since SimpleDateFormat instances are not
                // thread-safe; UTC keeps the folder independent of the server's default time zone.
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                format.setTimeZone(RepositoryConstants.TIMEZONE_UTC);
                return format.format(creationDate.getTime());
            }
            throw new IllegalStateException("object[" + objectData.getId() + "] properties has no creation date!, cannot get object folder path");
        }
        throw new IllegalStateException("object[" + objectData.getId() + "] properties are null, cannot get object folder path");
    }


}
