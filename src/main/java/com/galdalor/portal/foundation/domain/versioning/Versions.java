package com.galdalor.portal.foundation.domain.versioning;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A list of versions.
 */
@XmlRootElement(name = "versions")
@XmlSeeAlso(Version.class)
public class Versions extends GenericList<Version> {

	public Versions(int initialCapacity) {
		super(initialCapacity);
	}
	
    /**
     * Constructs a new <i>Versions</i> instance with a default initial list
     * capacity.
     */
    public Versions() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @XmlElement(name = "version")
    @Override
    public List<Version> getObjects() {
        // The list itself is the element source, so each entry is written as a version element.
        return this;
    }
	
    /**
     * Constructs a new paged <i>Versions</i> instance.
     *
     * @param pCollection
     *            the collection that contains the items that need to be in the
     *            list
     * @param pFrameSize
     *            the size of the frame
     */
    public Versions(Collection<? extends Version> pCollection, int pFrameSize) {
        // The frame size is passed through to GenericList for paging.
        super(pCollection, pFrameSize);
    }
}
