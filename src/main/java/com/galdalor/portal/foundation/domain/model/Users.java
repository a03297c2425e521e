package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for Users.
 *
 * @see User
 * @see com.galdalor.portal.commons.domain.GenericList
 */
@SuppressWarnings("serial")
@XmlRootElement(name = "users")
@XmlSeeAlso({User.class})
public class Users extends GenericList<User> {

    public Users() {
    }

    public Users(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a new list with the given users and frame size.
     *
     * @param users the users.
     * @param pFrameSize the total number of users of which these are a frame.
     */
    public Users(final Collection<? extends User> users, final int pFrameSize) {
        // The list holds only one frame. For example, 20 users shown from 500 in total are passed
        // with pFrameSize 500.
        super(users, pFrameSize);
    }

    @Override
    @XmlElement(name = "user")
    public List<User> getObjects() {
        // Returns the list itself, so JAXB writes each entry as a "user" element under "users".
        return this;
    }
}
