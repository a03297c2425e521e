/*
 * Holds an authentication outcome as a success flag, a code and a redirect target, bound to XML by
 * JAXB.
 */
package com.galdalor.portal.foundation.commons.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field access lets JAXB write code and redirect, which have no getters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationResult {

    private String code;
    private String redirect;
    private boolean isSuccess;

    /**
     * JAXB needs a no-argument constructor to unmarshal.
     */
    private AuthenticationResult() {
        // No Action
    }

    public AuthenticationResult(boolean success, String code, String redirect) {
        this.code = code;
        this.redirect = redirect;
        this.isSuccess = success;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

}
