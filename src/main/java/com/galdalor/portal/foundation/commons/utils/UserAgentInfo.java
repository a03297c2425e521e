/*
 * Serializable holder pairing a request's user agent string and HTTP Accept value with a device
 * type and a list of fallback type names; the constructor sets all four, and each has a plain
 * getter and setter.
 */
package com.galdalor.portal.foundation.commons.utils;

import java.io.Serializable;
import java.util.List;

/**
 * This is a class to store User Agent Information. It consists of User Agent, Http Accept, Device-Type which both defines the Device-Type of the User Agent
 */
public class UserAgentInfo implements Serializable {

    private static final long serialVersionUID = -8899400944189625534L;
    /**
     * These empty-string defaults never survive construction: the only constructor assigns every
     * field, so a null argument leaves the field null.
     */
    private String userAgent = "";
    private String httpAccept = "";
    private String deviceType = "";
    private List<String> fallbackTypes;
    
    public UserAgentInfo (String pUserAgent, String pHttpAccept, String pDeviceType, List<String> fallbackTypes){
        this.userAgent = pUserAgent;
        this.httpAccept = pHttpAccept;
        this.deviceType = pDeviceType;
        // The list is kept by reference, not copied, so later changes by the caller show through
        // here.
        this.fallbackTypes = fallbackTypes;
    }
    
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String pUserAgent) {
        this.userAgent = pUserAgent;
    }

    public String getHttpAccept() {
        return httpAccept;
    }

    public void setHttpAccept(String pHttpAccept) {
        this.httpAccept = pHttpAccept;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String pDeviceType) {
        this.deviceType = pDeviceType;
    }

    /**
     * Returns the stored list itself, so callers can change it in place.
     */
    public List<String> getFallbackTypes() {
        return fallbackTypes;
    }

    public void setFallbackTypes(List<String> pFallbackTypes) {
        this.fallbackTypes = pFallbackTypes;
    }
}
