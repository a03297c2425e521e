/*
 * A JAXB-bound list of Page items written under a root element named pages, with each entry
 * written as a page element; the constructors only hand a capacity or an initial collection to
 * ItemList.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "pages")
@XmlSeeAlso(Page.class)
public class Pages extends ItemList<Page> {

    public Pages(final int initialCapacity) {
        super(initialCapacity);
    }

    public Pages() {
        super();
    }

    /**
     * Instantiates a new pages.
     * 
     * @param pages
     *            the pages
     */
    public Pages(final Collection<Page> pages) {
        super(pages);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.domain.model.ItemList#getObjects()
     */
    @Override
    @XmlElement(name = "page")
    public List<Page> getObjects() {
        // Returning this makes the page elements the very entries held by this list, not a copy of
        // them.
        return this;
    }
}
