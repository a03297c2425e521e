/*
 * Returns the given file location, or the JVM temporary directory when the location is null, empty
 * or only whitespace.
 */
package com.galdalor.portal.contentservices.business.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

import org.apache.commons.lang3.StringUtils;

public final class FileLocationHelper {

    private static final StrictLogger LOGGER = LoggerFactory.CS
            .logger(FileLocationHelper.class);

    public static String getFileLocation(String fileLocation,
            WarnLogEvent warnLogEvent) {
        if (StringUtils.isBlank(fileLocation)) {
            String temp = System.getProperty("java.io.tmpdir");
            // The warning gets the original blank value first and then the directory used in its
            // place.
            LOGGER.warn(warnLogEvent, fileLocation, temp);
            fileLocation = temp;
        }
        return fileLocation;
    }

    private FileLocationHelper() {

    }
}
