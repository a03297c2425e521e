/*
 * Collects log message templates as string constants so the same wording is reused. Each {} is a
 * placeholder that the logger fills with its arguments in order. Two private suffixes are appended
 * to several templates. Some templates match text written inline elsewhere, such as
 * RESOURCE_DOES_NOT_EXIST and the warning in MessageBundleReader, so a change of wording must be
 * made in both places.
 */
package com.galdalor.portal.foundation.integration.resource.logging;

/**
 * This class contains log message. The purpose is to centralise log message and split it to
 * constants in order to keep one logging pattern.
 */
public final class LogEvents {

    /**
     * The class holds only static constants, so the private constructor keeps it from being
     * instantiated.
     */
    private LogEvents() {
    }

    /**
     * Changing a suffix changes every template that ends with it.
     */
    private static final String CHECK_LOG =
        "Check log for detailed information about the error";
    private static final String CHECK_FILE_SYSTEM =
        "Please check the file system and permissions for the specified file or folder";

    public static final String COULD_NOT_CREATE_DIRECTORY_FOR_UPLOAD =
        "Could not create directory: {}. " + CHECK_FILE_SYSTEM;

    /**
     * Takes two arguments in order: the file, then the failure reason.
     */
    public static final String COULD_NOT_CREATE_FILE_FOR_UPLOAD =
        "Could not create file: {}. Reason: {}. " + CHECK_FILE_SYSTEM;

    /**
     * The placeholder is followed directly by Check with no space, so the argument must end with
     * its own separator, for example Status 500. followed by a space.
     */
    public static final String CONTENT_SERVICES_UNEXPECTED_RESPONSE =
        "Content Services Response is not as expected. {}Check content services communication and service requests";

    public static final String FILE_ALREADY_EXISTED_AT_LOCATION =
        "File already existed at location: {}. Please verify that the overwrite was intentional";

    public static final String INVALID_JSON_FILE_CONTENT =
        "Invalid JSON found in file {}. Check the JSON file mentioned in the message";
    /**
     * Matches the missing-resource warning logged by the readers. Its one argument is the resource
     * path.
     */
    public static final String RESOURCE_DOES_NOT_EXIST =
        "Resource {} does not exist. "
            + "Check static resource storage - based on portal.resourcelocation.profile property";
    public static final String EXTERNAL_CONTEXT_ROOT_CREATE_ERROR =
        "The system couldn't create external context root {}. "
            + "Import/Export will not work. " + CHECK_LOG;
    public static final String FILE_SYSTEM_RESOURCE_LOCATION_NOT_SET =
        "Property 'portal.resourcelocation.path' must be configured for import/export to work. "
            + "When export/import is activated in the configuration, the mentioned property must also be set.";

    public static final String CONTENT_SERVICES_NOT_AVAILABLE = "Cannot connect to content service. "
        + "Check content services if it is up and running";
    /**
     * Both unpack templates share one text and take the package first and the target location
     * second.
     */
    public static final String ZIP_EXCEPTION_UNPACKING_PACKAGE =
        "Can't unpack {} to {}. " + CHECK_LOG;
    public static final String IO_EXCEPTION_UNPACKING_PACKAGE =
        "Can't unpack {} to {}. " + CHECK_LOG;
    /**
     * Shares its text with CMIS_EXCEPTION_STOREBUNDLE_CS, so only the constant name tells the two
     * failure kinds apart in code.
     */
    public static final String IO_EXCEPTION_STOREBUNDLE_CS =
        "Can't store resources to content services, cause {}. "
            + CHECK_LOG;
    public static final String CMIS_EXCEPTION_STOREBUNDLE_CS =
        "Can't store resources to content services, cause {}. "
            + CHECK_LOG;
    public static final String EMPTY_EXTERNAL_RESOURCE_LOCATION =
        "External resource location is empty. Verify that property 'portal.resourcelocation.externalurl' "
            + "is present in the configuration and has a valid value";
    public static final String MALFORMED_EXTERNAL_ROOT =
        "Malformed external profile URL: '{}'. Verify that property 'portal.resourcelocation.internalurl' "
            + "has a valid URL as a value";
    public static final String MALFORMED_RELATIVE_RESOURCE =
        "Malformed resource URL using relaive path: '{}'. Investigate how the invalid resource path got passed";
    public static final String PROBLEMS_ACCESSING_ITEM_RESOURCE_FILE =
        "Problems accessing resource file for item: '{}'. Check item configuration";
    public static final String INVALID_JSON_RESOURCE_FILE_CONTENT =
        "Invalid content of the json resource file: '{}'. Check schema of the specified resource file";
    /**
     * Same text that the item root path transformer logs, with the missing path as its argument.
     */
    public static final String MISSING_RESOURCE_FILE =
        "Missing static resource file: '{}'. Check bundle being imported";
    public static final String TRANSFORMATION_ERROR_DURING_IMPORT =
        "Static resource transformation error during the import: '{}'. Check bundle being imported";
    public static final String CONTENT_SERVICES_COMMUNICATION_ERROR =
        "Content Services communication error. Check log for detailed information about the error";
    /**
     * The single placeholder receives the JSON text that failed to parse.
     */
    public static final String INVALID_JSON = "Invalid JSON data. Cannot parse the string. Json {}. "
        + "Check the semantics of the JSON payload";
    public static final String RESOURCE_NOT_AVAILABLE =
        "Static resource is not available. Check bundle being imported";

    /**
     * Takes one argument, the cause of the lookup failure, followed by the shared check-log
     * suffix.
     */
    public static final String RESOURCE_NOT_PRESENT =
        "The requested resource not found, cause : {}. " + CHECK_LOG;
    public static final String EMPTY_INTERNAL_RESOURCE_LOCATION =
        "Internal resource location is empty. Verify that property 'portal.resourcelocation.internalurl' "
            + "is present in the configuration and has a valid value";

}
