package com.galdalor.portal.foundation.commons.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Util methods for items.
 *
 *
 */
public final class ItemUtils {

    /**
     * Maximum string length.
     */
    public static final int MAX_STRING_LENGTH = 150;

    /**
     * Maximum portal title length
     */
    public static final int MAX_TITLE_LENGTH = 255;

    /**
     * Maximum string property length.
     */
    public static final int MAX_STRING_PROPERTY_LENGTH = 2000;

    /**
     * The context root placeholder string.
     */
    public static final String CONTEXT_ROOT = "$(contextRoot)";

    /**
     * Item root placeholder string.
     */
    public static final String ITEM_ROOT = "$(itemRoot)";

    /**
     * Blacklist of characters to cleanup.
     */
    public static final String BLACKLIST = "\\<>#/?;&%=";

    /**
     * Regular expression for words allowed to write portal names and technical names (titles are not in the scope).
     */
    public static final String STRING_WHITELIST_PATTERN =
            "^(\\.{0,1}[\\p{L}\\p{M}\\p{Sc}\\~\\(\\)\\[\\]0-9-_@]\\s*)+([\\p{L}\\p{M}\\p{Sc}\\~\\(\\)\\[\\]0-9-_@]\\.{0,1}\\s*)+$";
    /**
     * List of not acceptable strings for item name.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<>(
           Arrays.asList("login", "logout", "error", "static", "import", "orchestrator", "content", "publishing",
                     "users", "catalog", "proxy", "configuration", "templates", "groups", "auditevents", "auditmeta",
                     "versions", "ps_statistics", "caches", "export", "portalManager", "containers",
                     "contenttemplates",
                     "contentversions", "includes", "links", "pages", "portals", "portalserver", "widgets", "health")
    );

    /**
     * Utils cannot be instantiated.
     */
    private ItemUtils() {

    }

    /**
     * Returns true if the string contains only allowed characters or the contextRoot for orchestrator item
     * placeholder, otherwise false.
     *
     * @param toValidate The String which has to be validated
     * @param foundationContext the surrounding foundation context for allowing specific strings which are not
     * recognized by standard validation
     * @return true <code>String</code> is valid
     */
    public static boolean isNameStringValid(String toValidate, String foundationContext) {
        return isNameStringValid(toValidate, foundationContext, STRING_WHITELIST_PATTERN);
    }

    public static boolean isTitleNameValid(String toValidate) {
        // Null counts as valid; the length must be strictly below 255.
        return toValidate == null || toValidate.length() < MAX_TITLE_LENGTH;
    }

    /**
     * Orchestrator allows only watches some specific Unicode symbols. The widget properties, needs to be pre processed,
     * to do an automatic resolve in short time.
     * <p/>
     * At this moment, removing spaces from both sides of the string and also from the middle. If more than 1 space is
     * found, only one will be used. This is a cheap approach in terms of how much code will be used.
     *
     * @param pToPreprocess
     * @return The preprocessed string or null if the pToPreprocess it is null.
     */
    public static String preProcessString(String pToPreprocess) {
        if (pToPreprocess != null) {
            // Spring's trimWhitespace removes leading and trailing whitespace, then each inner
            // run, including tabs and newlines, becomes one space.
            pToPreprocess = StringUtils.trimWhitespace(pToPreprocess);
            pToPreprocess = pToPreprocess.replaceAll("\\s+", " ");
        }

        return pToPreprocess;
    }

    /**
     * Returns true if the string contains only allowed characters or the contextRoot for orchestrator item
     * placeholder, otherwise false.
     *
     * @param toValidate the <code>String</code> which has to be validated
     * @param foundationContext the surrounding foundation context for allowing specific strings which are not
     * recognized by standard validation
     * @param pattern The pattern to be validated.
     * @return true <code>String</code> is valid
     */
    public static boolean isNameStringValid(String toValidate, String foundationContext, String pattern) {
        // An exact match with foundationContext skips the pattern check; toValidate may be null
        // only in that case, and foundationContext must not be null.
        return foundationContext.equals(toValidate) || isStringContentValid(toValidate, pattern);
    }

    /**
     * Returns true if the string contains only allowed characters for orchestrator item
     * placeholder, otherwise false.
     *
     * @param toValidate The <code>String</code> which has to be validated
     * @return true <code>String</code> length is valid and content is valid
     */
    public static boolean isStringContentValid(String toValidate) {
        return isStringContentValid(toValidate, STRING_WHITELIST_PATTERN, MAX_STRING_LENGTH);
    }

    /**
     * Returns true if the string contains only allowed characters for orchestrator item
     * placeholder, otherwise false.
     *
     * @param toValidate The <code>String</code> which has to be validated
     * @param pattern The pattern to be validated.
     * @return true <code>String</code> length is valid and content is valid
     */
    public static boolean isStringContentValid(String toValidate, String pattern) {
        return isStringContentValid(toValidate, pattern, MAX_STRING_LENGTH);
    }

    /**
     * Returns true if the string length is smaller then pMaxStringLength and contains only
     * allowed characters for orchestrator item placeholder, otherwise false.
     *
     * @param toValidate The <code>String</code> which has to be validated
     * @param pMaxStringLength maximum allowed length of string
     * @return true <code>String</code> length is valid and content is valid
     */
    public static boolean isStringContentValid(String toValidate, int pMaxStringLength) {
        return isStringContentValid(toValidate, STRING_WHITELIST_PATTERN, pMaxStringLength);
    }

    /**
     * Returns true if the string length is smaller then pMaxStringLength and contains only
     * allowed characters for orchestrator item placeholder, otherwise false.
     *
     * @param toValidate        The <code>String</code> which has to be validated
     * @param pattern           The pattern to be validated.
     * @param pMaxStringLength  maximum allowed length of string
     * @return true <code>String</code> length is valid and content is valid
     */
    public static boolean isStringContentValid(String toValidate, String pattern, int pMaxStringLength) {
        // Length is checked before the regex, so 150 characters already fails. A null toValidate
        // throws NullPointerException.
        if (toValidate.length() >= pMaxStringLength) {
            return false;
        }
        // The pattern is compiled again on each call.
        Pattern stringPattern = Pattern.compile(pattern);
        return stringPattern.matcher(toValidate).matches();
    }

    /**
     * Returns true if the <code>String</code> is one of the reserved words.
     *
     * @param name the name to check
     * @return true if the name is reserved
     */
    public static boolean isNameInBlackList(String name) {
        // The check is case-sensitive, so "Login" is not reserved.
        return RESERVED_WORDS.contains(name);
    }
}
