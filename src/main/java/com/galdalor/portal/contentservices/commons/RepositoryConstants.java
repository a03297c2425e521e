/*
 * Gathers shared repository settings as static constants: product identity, fixed repository ids,
 * the CMIS base types handled, paging and depth defaults, version numbering, the date format and
 * special parameter names. Nothing links them at runtime beyond being read by name.
 */
package com.galdalor.portal.contentservices.commons;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public final class RepositoryConstants {

    public static final String VENDOR_NAME = "Backbase";
    public static final String PRODUCT_NAME = "Backbase Content Repository";
    public static final String PRODUCT_VERSION = "0.1";

    public static final String CONTENT_MODEL_NAMESPACE = "http://www.content-model.example/content/model/1.0";

    public static final String ROOT_FOLDER_PATH = "/";
    public static final String ROOT_FOLDER_NAME = "--ROOT--";

    // Hard-coded repository Ids
    public static final String CONTENT_REPOSITORY = "contentRepository";
    public static final String RESOURCE_REPOSITORY = "resourceRepository";
    public static final String CONFIGURATION_REPOSITORY = "configurationRepository";
    public static final String PORTAL_REPOSITORY_PLACEHOLDER = "@portalRepository";

    /**
     * Lists only CMIS documents, folders and relationships, so any other base type, such as
     * policy, is not in the set and contains returns false for it.
     */
    public static final Set<BaseTypeId> SUPPORTED_BASE_TYPES = new HashSet<BaseTypeId>(Arrays.asList(
        BaseTypeId.CMIS_DOCUMENT, BaseTypeId.CMIS_FOLDER, BaseTypeId.CMIS_RELATIONSHIP));

    public static final String TIMEZONE_ID = "UTC";
    public static final TimeZone TIMEZONE = TimeZone.getTimeZone(TIMEZONE_ID);
    /**
     * Typed as BigInteger to match the maxItems and depth arguments of the OpenCMIS services: up
     * to 100000 objects or 50 types per page.
     */
    public static final BigInteger DEFAULT_MAX_ITEMS_OBJECTS = BigInteger.valueOf(100000);
    public static final BigInteger DEFAULT_MAX_ITEMS_TYPES = BigInteger.valueOf(50);
    public static final BigInteger DEFAULT_DEPTH_OBJECTS = BigInteger.valueOf(2);
    /**
     * In CMIS, a depth of -1 means all levels, so type trees are returned in full, while object
     * trees stop at two levels.
     */
    public static final BigInteger DEFAULT_DEPTH_TYPES = BigInteger.valueOf(-1);
    public static final String PROPERTY_MULTIVALUE_SEPARATOR = ",";

    /**
     * A new minor version starts at 0.1 and a new major version at 1.0; split at the "."
     * separator, "1.0" gives major 1 and minor 0.
     */
    public static final String INITIAL_MINOR_VERSION = "0.1";
    public static final String INITIAL_MAJOR_VERSION = "1.0";
    public static final String VERSION_NUMBER_SEPARATOR = ".";

    //
    // Dates and datetimes format
    //

    public static final String DATETIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Canonical date/time format.
     * 
     * IMPORTANT! SimpleDateFormat is not thread safe! Access must be synchronized.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT =
        new SimpleDateFormat(DATETIME_FORMAT_STRING);

    //
    // Special parameter names
    //

    public static final String OBJECT_ID = "objectId";
    public static final String OBJECT_DATA = "objectData";
    public static final String PROPERTIES = "properties";
    public static final String SOURCE_FOLDER_ID = "sourceFolderId";
    public static final String TARGET_FOLDER_ID = "targetFolderId";
    public static final String CONTENT_STREAM = "contentStream";
    public static final String TYPE_DEFINITION = "typeDefinition";
    public static final String PARENT_FOLDER_ID = "parentFolderId";

}
