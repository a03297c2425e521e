/*
 * Builds an immutable, serializable key from a URL, an authorities string, a URL-to-state string
 * and a locale, with value equality over all four parts so that equal requests find the same
 * cached entry.
 */
package com.galdalor.portal.foundation.business.caching;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identifier for a UrlLevelCacheEntity in the cache. Immutable object because it is being cached too.
 */
public class UrlLevelCacheKey implements Serializable {

    private final String urlPart;
    private final String authoritiesPart;
    private final String localePart;
    private final String urlToStatePart;

    public UrlLevelCacheKey(String pUrlPart, String pAuthoritiesPart, String pUrlToStatePart, Locale pLocalePart) {
        this.urlPart = pUrlPart;
        this.authoritiesPart = pAuthoritiesPart;
        this.urlToStatePart = pUrlToStatePart;
        // A null locale stays null; any other locale is stored as its toString form, so Locale.US
        // becomes "en_US" and the key holds only strings.
        if (pLocalePart == null) {
            this.localePart = null;
        } else {
            this.localePart = pLocalePart.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        UrlLevelCacheKey that = (UrlLevelCacheKey) o;

        // Each part is compared null-safely: two nulls match, but a null against a value does not.
        if (authoritiesPart != null ? !authoritiesPart.equals(that.authoritiesPart) : that.authoritiesPart != null) {
            return false;
        }
        if (localePart != null ? !localePart.equals(that.localePart) : that.localePart != null) {
            return false;
        }
        if (urlPart != null ? !urlPart.equals(that.urlPart) : that.urlPart != null) {
            return false;
        }
        if (urlToStatePart != null ? !urlToStatePart.equals(that.urlToStatePart) : that.urlToStatePart != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four parts as equals, in the fixed order url, authorities, locale, state,
        // with a null part counting as 0, so equal keys always hash alike.
        int result = urlPart != null ? urlPart.hashCode() : 0;
        result = 31 * result + (authoritiesPart != null ? authoritiesPart.hashCode() : 0);
        result = 31 * result + (localePart != null ? localePart.hashCode() : 0);
        result = 31 * result + (urlToStatePart != null ? urlToStatePart.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UrlLevelCacheKey{" + "urlPart='" + urlPart + '\'' + ", authoritiesPart='" + authoritiesPart + '\'' + ", localePart='"
                + localePart + '\'' + ", urlToStatePart='" + urlToStatePart + '\'' + '}';
    }
}
