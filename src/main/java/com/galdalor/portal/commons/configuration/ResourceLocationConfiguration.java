/*
 * Binds resource-location settings under portal.resourcelocation: a profile, internal and external
 * URLs and a path, all returned as bound except the profile, which gets a default.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "portal.resourcelocation")
@ContextScoped
public class ResourceLocationConfiguration {

    private static final String FALLBACK_PROFILE = "filesystem";

    private String profile;
    private String externalurl;
    private String internalurl;
    private String path;

    public String getProfile() {
        // Uses isEmpty, not isBlank, so null or "" falls back to "filesystem" while a value of
        // only spaces is returned as it is.
        if (StringUtils.isEmpty(profile)) {
            return FALLBACK_PROFILE;
        }
        return profile;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    public String getExternalurl() {
        return externalurl;
    }

    public void setExternalurl(final String externalurl) {
        this.externalurl = externalurl;
    }

    public String getInternalurl() {
        return internalurl;
    }

    public void setInternalurl(final String internalurl) {
        this.internalurl = internalurl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }
}
