/*
 * Binds five boolean switches from properties under portal.security.http.firewall and exposes them
 * through getters and setters, registered under an explicit bean name so other code can look the
 * bean up by that name. Binding goes through the setters, so each property name follows its field
 * name.
 */
package com.galdalor.portal.commons.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("httpFirewallConfiguration")
@ConfigurationProperties(prefix = "portal.security.http.firewall")
public class HttpFirewallConfiguration {

    /**
     * A switch missing from the configuration keeps the boolean default of false, so every
     * relaxation stays off unless it is set to true.
     */
    private boolean allowSemicolon;

    private boolean allowBackSlash;

    private boolean allowUrlEncodedPercent;

    private boolean allowUrlEncodedPeriod;

    private boolean allowUrlEncodedSlash;

    public boolean isAllowSemicolon() {
        return allowSemicolon;
    }

    public void setAllowSemicolon(final boolean allowSemicolon) {
        this.allowSemicolon = allowSemicolon;
    }

    public boolean isAllowBackSlash() {
        return allowBackSlash;
    }

    public void setAllowBackSlash(final boolean allowBackSlash) {
        this.allowBackSlash = allowBackSlash;
    }

    public boolean isAllowUrlEncodedPercent() {
        return allowUrlEncodedPercent;
    }

    public void setAllowUrlEncodedPercent(final boolean allowUrlEncodedPercent) {
        this.allowUrlEncodedPercent = allowUrlEncodedPercent;
    }

    public boolean isAllowUrlEncodedPeriod() {
        return allowUrlEncodedPeriod;
    }

    public void setAllowUrlEncodedPeriod(final boolean allowUrlEncodedPeriod) {
        this.allowUrlEncodedPeriod = allowUrlEncodedPeriod;
    }

    public boolean isAllowUrlEncodedSlash() {
        return allowUrlEncodedSlash;
    }

    public void setAllowUrlEncodedSlash(final boolean allowUrlEncodedSlash) {
        this.allowUrlEncodedSlash = allowUrlEncodedSlash;
    }
}
