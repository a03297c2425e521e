/*
 * Collects fixed repository values: product identity, root folder path and name, three predefined
 * repository ids and a placeholder, the supported base types, a UTC time zone, initial version
 * labels and date-time patterns. The private constructor prevents instances.
 */
package com.galdalor.portal.contentservices.commons;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;

import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Default repository constants.
 */
public final class RepositoryConstants {

    public static final String VENDOR_NAME = "Backbase";
    public static final String PRODUCT_NAME = "Backbase Content Repository";
    public static final String PRODUCT_VERSION = "0.1";
    public static final String ROOT_FOLDER_PATH = "/";
    public static final String ROOT_FOLDER_NAME = "--ROOT--";


    /* BACKBASE CMIS MODEL PREDEFINED REPOSITORY IDS */
    public static final String CONTENT_REPOSITORY = "contentRepository";
    public static final String RESOURCE_REPOSITORY = "resourceRepository";
    public static final String CONFIGURATION_REPOSITORY = "configurationRepository";

    public static final String PORTAL_REPOSITORY_PLACEHOLDER = "@portalRepository";

    public static final String REPOSITORY_ID = "repositoryId";
    /**
     * Wrapped as unmodifiable, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final Set<BaseTypeId> SUPPORTED_BASE_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    BaseTypeId.CMIS_DOCUMENT,
                    BaseTypeId.CMIS_FOLDER,
                    BaseTypeId.CMIS_RELATIONSHIP
            )
    ));
    /**
     * A fixed zero-offset zone with no daylight saving, built from the java.time UTC offset.
     */
    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone(ZoneOffset.UTC.normalized());

    /**
     * Both initial labels are written with VERSION_NUMBER_SEPARATOR between the major and minor
     * parts.
     */
    public static final String INITIAL_MINOR_VERSION = "0.1";
    public static final String INITIAL_MAJOR_VERSION = "1.0";
    public static final String VERSION_NUMBER_SEPARATOR = ".";

    /**
     * The Z pattern letter prints the offset in +0000 style, while XXX in the API pattern prints Z
     * for a zero offset and +02:00 style otherwise.
     */
    public static final String DATETIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS Z";
    public static final String API_DATETIME_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /*
     * Hidden constructor
     */
    private RepositoryConstants() {

    }
}
