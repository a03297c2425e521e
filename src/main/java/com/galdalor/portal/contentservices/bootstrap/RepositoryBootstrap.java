/*
 * Pairs the schema locations passed in with a JAXB unmarshaller for the repository package; both
 * are set at construction and returned unchanged by the getters.
 */
package com.galdalor.portal.contentservices.bootstrap;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class RepositoryBootstrap {
	
	private final Unmarshaller unmarshaller;
	private final List<String> schemaLocations;
	
	/**
	 * Package-private; a JAXBException from creating the context propagates to the caller.
	 */
	RepositoryBootstrap(List<String> pSchemaLocations) throws JAXBException {
		this.schemaLocations = pSchemaLocations;
		final JAXBContext jaxbContext = JAXBContext.newInstance("com.galdalor.portal.commons.api.content.jaxb.repository");
		this.unmarshaller = jaxbContext.createUnmarshaller();
	}

	public Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	public List<String> getSchemaLocations() {
		return schemaLocations;
	}
	
	
}
