package com.galdalor.portal.contentservices.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.commons.logging.LogEvents;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDateTime;

public final class PathUtil {

    private static final StrictLogger LOGGER =
            LoggerFactory.CS.logger(PathUtil.class);

    /**
     * Built from the platform separator so the formatted date is already a nested folder path,
     * e.g. 2014/03/07 on Unix.
     */
    private static final String DATE_FORMAT = "yyyy" + File.separator + "MM" + File.separator + "dd";
    
    private PathUtil() {
        
    }
    
    /**
     * Yields folder plus file name, e.g. "/2014/03/07/abc.bin" for id "abc"; null if either part
     * cannot be worked out.
     */
    public static String getFilesystemPath(ObjectData objectData) {
        String fsName = getFileName(objectData);
        if (fsName != null) {
            String fsFolder = getFilesystemFolder(objectData);
            if (fsFolder != null) {
                return fsFolder + File.separator + fsName;
            }
        }
        
        return null;
    }

    /**
     * Returns the physical file name, depending on the object's id, or 'null' if an error occurred.
     * 
     * @param objectData the object data to return the physical file name for
     * @return the physical file name, or null if an error occurred
     */
    public static String getFileName(ObjectData objectData) {
        // The file name depends only on the id, so an object keeps one file per id regardless of
        // its name or path.
        if (objectData.getId() != null) {
            return objectData.getId() + ".bin";
        } else {
            LOGGER.error(LogEvents.ERROR.OBJECT_DATA_FILENAME_ERROR);
        }
        return null;
    }

    /**
     * Returns the name of the filesystem folder for the given object based on the date it was created (cmis:creationDate).
     * If any errors occur it returns null.
     * 
     * @param objectData the object data to return the filesystem folder name
     * @return the name of the filesystem folder in which this object should be stored. Null will be returned if any 
     *         errors occur.
     */
    public static String getFilesystemFolder(ObjectData objectData) {
        if (objectData.getProperties() != null) {
            PropertyData<?> propData = objectData.getProperties().getProperties().get(PropertyIds.CREATION_DATE);
            // instanceof also rejects a missing creation date, which then falls through to the
            // repository object's own data.
            if (propData instanceof PropertyDateTime) {
                PropertyDateTime creationDataData = (PropertyDateTime) propData;
                GregorianCalendar creationDate = creationDataData.getFirstValue();
    
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                // The repository time zone is set so the same instant always maps to the same
                // folder whatever the server's default zone.
                format.setTimeZone(RepositoryConstants.TIMEZONE);
                return File.separator + format.format(creationDate.getTime());
            }
        }
        
        // fall back to the repository object's own property data
        if (objectData instanceof RepositoryObject) {
            Collection<ContentPropertyData> propertyData = ((RepositoryObject) objectData).getPropertyData();
            for (ContentPropertyData cpd : propertyData) {
                if (PropertyIds.CREATION_DATE.equals(cpd.getPropertyDefinition().getId())) {
                    String dateAsString = cpd.getValue();
                    try {
                        // The stored string must match the repository's date-time format; a parse
                        // failure is logged and the search continues.
                        Date result = RepositoryConstants.DATE_TIME_FORMAT.parse(dateAsString);
                        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                        format.setTimeZone(RepositoryConstants.TIMEZONE);
                        return File.separator + format.format(result);
                    } catch (ParseException e) {
                        LOGGER.error(LogEvents.ERROR.OBJECT_DATA_FS_FOLDER_NAME, objectData.getId());
                    }
                }
            }
        }
        
        // Reached whenever no usable creation date was found, including after a parse failure.
        LOGGER.error(LogEvents.ERROR.OBJECT_DATA_FS_FOLDER_NAME, objectData.getId());
        return null;
    }
    
}
