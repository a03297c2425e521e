/*
 * List of strings bound to XML through JAXB, with a fixed serialVersionUID, a varargs constructor
 * and getObjects returning the list itself.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NodeAddresses extends GenericList<String> {
	
	private static final long serialVersionUID = -7430890857365485278L;

	public NodeAddresses(){
		super();
	}
	
	public NodeAddresses(final Collection<? extends String> collection) {
		super(collection);
	}

	/**
	 * Presizes to the argument count and adds each value in order; a call with no arguments yields
	 * an empty list.
	 */
	public NodeAddresses(final String... nodes) {
        super(nodes.length);
        for (String item : nodes) {
			add(item);
		}
    }

	public List<String> getObjects() {
		return this;
	}
	

}
