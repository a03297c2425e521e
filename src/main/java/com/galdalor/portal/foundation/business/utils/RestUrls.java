package com.galdalor.portal.foundation.business.utils;

/**
 * Prefixes and URL patterns for REST calls.
 */
public final class RestUrls {

    public static final String DOT_XML = ".xml";

    /**
     * The same literals also appear in LinkUtils exclusion patterns, so renaming here does not
     * update that list.
     */
    public static final String BB_PUBLIC_API = "bb-public-api";
    public static final String BB_ADMIN_API = "bb-admin-api";

    /** URI prefix for profile. */
    public static final String USER_CONTROLLER_PROFILE = BB_PUBLIC_API + "/profile";

    private RestUrls() {
    }

}
