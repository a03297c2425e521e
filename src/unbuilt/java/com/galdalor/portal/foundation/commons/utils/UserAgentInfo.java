package com.galdalor.portal.foundation.commons.utils;

import java.util.List;

/**
 * User agent information.
 */
public class UserAgentInfo {

    /**
     * user agent string.
     */
    private String userAgent = "";

    /**
     * accept header.
     */
    private String httpAccept = "";

    /**
     * These empty defaults are always overwritten by the constructor, so passing null leaves the
     * field null.
     */
    private String deviceType = "";

    /**
     * list of available fallbacks.
     */
    private List<String> fallbackTypes;

    /**
     * Creates the user agent info object.
     * 
     * @param pUserAgent
     *            user agent string.
     * @param pHttpAccept
     *            accept header
     * @param pDeviceType
     *            the device type.
     * @param fallbackTypes
     *            list of available fallbacks.
     */
    public UserAgentInfo(String pUserAgent, String pHttpAccept, String pDeviceType, List<String> fallbackTypes) {
        this.userAgent = pUserAgent;
        this.httpAccept = pHttpAccept;
        this.deviceType = pDeviceType;
        // The list is stored as given; the getter returns this same reference, so changes made by
        // callers show through it.
        this.fallbackTypes = fallbackTypes;
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @param pUserAgent
     *            the userAgent to set
     */
    public void setUserAgent(String pUserAgent) {
        this.userAgent = pUserAgent;
    }

    /**
     * @return the httpAccept
     */
    public String getHttpAccept() {
        return httpAccept;
    }

    /**
     * @param pHttpAccept
     *            the httpAccept to set
     */
    public void setHttpAccept(String pHttpAccept) {
        this.httpAccept = pHttpAccept;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param pDeviceType
     *            the deviceType to set
     */
    public void setDeviceType(String pDeviceType) {
        this.deviceType = pDeviceType;
    }

    /**
     * @return the fallbackTypes
     */
    public List<String> getFallbackTypes() {
        return fallbackTypes;
    }

    /**
     * @param pFallbackTypes
     *            the fallbackTypes to set
     */
    public void setFallbackTypes(List<String> pFallbackTypes) {
        this.fallbackTypes = pFallbackTypes;
    }

}
