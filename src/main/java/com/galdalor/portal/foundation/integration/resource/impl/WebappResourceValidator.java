package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.exception.ProtectedResourceException;

import java.util.regex.Pattern;

public class WebappResourceValidator {

    /**
     * Matches WEB-INF or META-INF and paths under them, with any number of leading slashes, e.g.
     * "//WEB-INF/web.xml". Matching is case-sensitive.
     */
    private static final Pattern PROTECTED_RESOURCE_PATTERN = Pattern.compile("^(/)*(WEB-INF|META-INF)(/.*)?$");

    public static void assertNotProtected(String path) {
        if (PROTECTED_RESOURCE_PATTERN.matcher(path).matches()) {
            throw new ProtectedResourceException();
        }
    }
}
