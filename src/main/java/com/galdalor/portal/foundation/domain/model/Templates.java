/*
 * A JAXB-bound list of Template items written under a root templates element. Each entry is
 * written as a template element, and the constructors defer to ItemList.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "templates")
@XmlSeeAlso(Template.class)
public class Templates extends ItemList<Template> {

	/**
	 * Instantiates a new templates.
	 */
	public Templates() {
		super();
	}
	
	public Templates(final int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Instantiates a new templates.
	 * 
	 * @param templates
	 *            the templates
	 */
	public Templates(final Collection<Template> templates) {
		super(templates);
	}

	/* (non-Javadoc)
	 * @see com.galdalor.portal.foundation.domain.model.ItemList#getObjects()
	 */
    @Override
    @XmlElement(name="template")
    public List<Template> getObjects() {
        // This list is returned itself, so the template elements are its own entries.
        return this;
    }
}
