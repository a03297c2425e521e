package com.galdalor.commons.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The configured cookie attributes: whether cookies are marked secure and httpOnly, and the names of the cookies that
 * stay readable by scripts although httpOnly is on.
 */
public final class CookieConfigHolder {

    private final boolean secure;
    private final boolean httpOnly;
    private final Set<String> excludedFromHttpOnly;

    /**
     * @param pSecure whether cookies are marked secure
     * @param pHttpOnly whether cookies are marked httpOnly
     * @param pExcludedFromHttpOnly names of the cookies that are not marked httpOnly; copied
     */
    public CookieConfigHolder(boolean pSecure, boolean pHttpOnly, Set<String> pExcludedFromHttpOnly) {
        secure = pSecure;
        httpOnly = pHttpOnly;
        // The set is copied and wrapped as unmodifiable, so later changes to the caller's set
        // never reach the holder. A null set throws NullPointerException.
        excludedFromHttpOnly = Collections.unmodifiableSet(new HashSet<>(pExcludedFromHttpOnly));
    }

    @Override
    public String toString() {
        // Lists the excluded names in HashSet order, which is not their insertion order.
        return "CookieConfigHolder{secure=" + secure + ", httpOnly=" + httpOnly + ", excludedFromHttpOnly="
            + excludedFromHttpOnly + "}";
    }
}
