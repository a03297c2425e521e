package com.galdalor.portal.foundation.commons.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Util class to perform various item related checks.
 */
public final class ItemUtils {

    private ItemUtils() {

    }

    /**
     * Maximum length allowed by a String item.
     */
    public static final int MAX_STRING_LENGTH = 150;

    /**
     * Maximum length allowed by a title item.
     */
    public static final int MAX_TITLE_LENGTH = 255;

    /**
     * Maximum length allowed by a string property.
     */
    public static final int MAX_STRING_PROPERTY_LENGTH = 2000;

    /**
     * String with all the forbidden characters in the ASCII scale from 0 to 127
     * in the following sequence ["\\<>#/?;&%=].
     */
    public static final String BLACKLIST = "\\<>#/?;&%=";

    /**
     * List of reserved words only used internally by the Portal.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList("login", "logout", "error",
            "static", "import", "orchestrator", "content", "publishing", "users", "catalog", "proxy", "configuration",
            "templates", "groups", "auditevents", "auditmeta", "versions", "ps_statistics", "caches", "export",
            "portalManager", "containers", "contenttemplates", "contentversions", "includes", "links", "pages",
            "portals", "portalserver", "widgets"));

    /**
     * Matches strings containing a forbidden character, or equal to "..".
     */
    public static final String STRING_BLACKLIST_PATTERN = "(?s)^.*[\\\\<>#/\\?;&%=].*$|^\\.\\.$";

    /**
     * For a given string, checks that it matches the least restrictive pattern
     * of allowed characters. Should not be used for URL attributes.
     * 
     * @param toValidate
     *            the string to be validated
     * @return true, if the string pass all checks
     */
    public static boolean isNameStringValid(String toValidate, String foundationContext) {
        // Uses the default forbidden-character pattern and the default length limit.
        return isNameStringValid(toValidate, foundationContext, STRING_BLACKLIST_PATTERN);
    }

    /**
     * Validate item title.
     * 
     * @param toValidate
     *            the string to be validated
     * @return true, if the string pass all checks
     */
    public static boolean isTitleNameValid(String toValidate) {
        // A null title is accepted, and the limit is strict, so at most 254 characters pass.
        return toValidate == null || toValidate.length() < MAX_TITLE_LENGTH;
    }
    
    /**
     * Remove surrounding whitespace and collapse interim whitespace in string
     * property values.
     * 
     * @param pToPreprocess
     *            the String to preprocess
     * @return the preprocessed String
     */
    public static String preProcessString(String pToPreprocess) {
        if (pToPreprocess != null) {
            // Surrounding whitespace is removed first, so collapsing below never leaves a leading
            // or trailing space.
            pToPreprocess = StringUtils.trimWhitespace(pToPreprocess);
            // Any run of spaces, tabs or line breaks becomes one space: "a \t\n b" gives "a b".
            pToPreprocess = pToPreprocess.replaceAll("\\s+", " ");
        }
        return pToPreprocess;
    }

    /**
     * For a given string, checks that it matches the least restrictive pattern
     * of allowed characters. Should not be used for URL attributes.
     * 
     * @param toValidate
     *            the string to be validated
     * @param pattern
     *            pattern type.
     * @return true, if the string pass all checks
     */
    public static boolean isNameStringValid(String toValidate, String foundationContext, String pattern) {
        // foundationContext must not be null. A value equal to it passes without the pattern or
        // length check.
        return foundationContext.equals(toValidate) || isStringContentValid(toValidate, pattern);
    }

    /** For the given string, checks if all the forbidden characters are
     * not present.
     * @param toValidate the string to be validated
     * @return true if it is valid, false otherwise
     */
    public static boolean isStringContentValid(String toValidate) {

        return isStringContentValid(toValidate, STRING_BLACKLIST_PATTERN, MAX_STRING_LENGTH);
    }

    /** For the given string, checks if all the forbidden characters are
     * not present.
     * @param toValidate the string to be validated
     * @param pattern pattern type
     * @return true if it is valid, false otherwise
     */
    public static boolean isStringContentValid(String toValidate, String pattern) {

        return isStringContentValid(toValidate, pattern, MAX_STRING_LENGTH);
    }

    /**
     * For the given string, checks if all the forbidden characters are not
     * present.
     * 
     * @param toValidate
     *            the string to be validated
     * @param pMaxStringLength
     *            max allowed length for the string
     * @return true if it is valid, false otherwise
     */
    public static boolean isStringContentValid(String toValidate, int pMaxStringLength) {
        return isStringContentValid(toValidate, STRING_BLACKLIST_PATTERN, pMaxStringLength);
    }

    /**
     * For the given string, checks if all the forbidden characters are not
     * present.
     * 
     * @param toValidate
     *            the string to be validated
     * @param pattern pattern to test
     * @param pMaxStringLength
     *            max allowed length for the string
     * @return true if it is valid, false otherwise
     */
    public static boolean isStringContentValid(String toValidate, String pattern, int pMaxStringLength) {
        // The limit is strict: with the default of 150, at most 149 characters pass. toValidate
        // must not be null.
        if (toValidate.length() >= pMaxStringLength) {
            return false;
        } else {
            // The pattern describes forbidden content and must match the whole string, so a match
            // means the string is invalid.
            Pattern stringPattern = Pattern.compile(pattern);
            return !stringPattern.matcher(toValidate).matches();
        }

    }

    /**
     * This method checks that a name is not in the blacklist collection.
     * 
     * @param name
     *            to check
     * @return true if is a reserved name.
     */
    public static boolean isNameInBlackList(String name) {
        // Exact, case-sensitive lookup: "portalManager" is reserved, but "portalmanager" and
        // "Login" are not.
        return RESERVED_WORDS.contains(name);
    }
}
