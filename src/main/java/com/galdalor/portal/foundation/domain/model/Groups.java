package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for Groups.
 *
 * @see Group
 * @see com.galdalor.portal.commons.domain.GenericList
 */
@SuppressWarnings("serial")
@XmlRootElement(name = "groups")
@XmlSeeAlso({Group.class})
public class Groups extends GenericList<Group> {

    /**
     * Creates a new empty list with an initial capacity.
     *
     * @param initialCapacity the initial capacity.
     */
    public Groups(final int initialCapacity) {
        // The capacity is only a sizing hint; the list starts empty.
        super(initialCapacity);
    }

    /**
     * Default constructor.
     */
    public Groups() {
    }

    /**
     * Creates a new list with the given groups and frame size.
     *
     * @param groups the groups.
     * @param pFrameSize the frame size.
     */
    public Groups(final Collection<? extends Group> groups, final int pFrameSize) {
        super(groups, pFrameSize);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @XmlElement(name = "group")
    public List<Group> getObjects() {
        // The list itself is returned, so changes made through getObjects change this list; the
        // element name makes each entry marshal as a group element.
        return this;
    }
}
