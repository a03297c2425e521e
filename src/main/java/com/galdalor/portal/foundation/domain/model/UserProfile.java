/*
 * Holds one user's username for JAXB binding, read straight from the field and copied from a User
 * when built.
 */
package com.galdalor.portal.foundation.domain.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserProfile {

    private String username;

    public UserProfile() {
    }

    public UserProfile(User user) {
        // A null user fails here with a NullPointerException.
        this.username = user.getUsername();
    }

    public String getUsername() {
        return username;
    }

}
