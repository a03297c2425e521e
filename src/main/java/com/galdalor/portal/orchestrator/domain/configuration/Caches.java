/*
 * List of strings bound to XML through JAXB, with a varargs constructor and getObjects returning
 * the list itself.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Caches extends GenericList<String> {

	/** Serial Version Unique Identifier */
	private static final long serialVersionUID = 1327844623809982794L;

	public Caches() {
    }

    public Caches(final Collection<? extends String> collection) {
        super(collection);
    }
    
	/**
	 * Presizes to the argument count and adds the values in order, duplicates included.
	 */
	public Caches(String... caches){
		super(caches.length);
		for (String item : caches) {
			add(item);
		}
	}

	public List<String> getObjects() {
		return this;
	}
}
