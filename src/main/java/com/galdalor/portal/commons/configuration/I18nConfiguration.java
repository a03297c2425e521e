/*
 * Binds i18n settings under portal.i18n as raw strings and turns them into typed values only when
 * read, so each typed getter reparses the stored text on every call. The cookie lifetime and the
 * active flag fall back to defaults when blank, and the first-locale lookup reuses the full
 * converted list.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;
import com.galdalor.portal.foundation.commons.utils.LocaleConverterUtil;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "portal.i18n")
@ContextScoped
public class I18nConfiguration {

    /**
     * Returned as the cookie lifetime when none is configured.
     */
    private static final long EXPIRES_AT_BROWSER_EXIT = -1L;

    private String locales;
    private String localeCookieTimeToLive;
    private String active;


    public List<Locale> getConfiguredLocales() {
        return LocaleConverterUtil.convert(locales);
    }

    public long getPortalLocaleCookieTimeToLive() {
        // Blank or null gives -1; otherwise the text is parsed, e.g. "3600" gives 3600, and
        // non-numeric text throws NumberFormatException.
        return StringUtils.isBlank(localeCookieTimeToLive) ? EXPIRES_AT_BROWSER_EXIT :
            Long.valueOf(localeCookieTimeToLive);
    }

    public boolean isActiveMode() {
        // Blank or null means active; otherwise only "true", in any case, is true, so "yes" gives
        // false.
        return StringUtils.isBlank(active) ? true : Boolean.valueOf(active);
    }

    public Optional<Locale> getFirstConfiguredLocale() {
        // Empty when the converted list holds no locales.
        return getConfiguredLocales().stream().findFirst();
    }

    public String getLocaleCookieTimeToLive() {
        return localeCookieTimeToLive;
    }

    public void setLocaleCookieTimeToLive(final String localeCookieTimeToLive) {
        this.localeCookieTimeToLive = localeCookieTimeToLive;
    }

    public String getActive() {
        return active;
    }

    public void setActive(final String active) {
        this.active = active;
    }

    public String getLocales() {
        return locales;
    }

    public void setLocales(final String locales) {
        this.locales = locales;
    }
}
