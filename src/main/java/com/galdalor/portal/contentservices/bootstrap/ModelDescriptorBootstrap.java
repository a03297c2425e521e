/*
 * Keeps the schema location list given at construction together with a JAXB unmarshaller bound to
 * the content jaxb package. Both are fixed in the constructor and returned as they are by the
 * getters.
 */
package com.galdalor.portal.contentservices.bootstrap;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class ModelDescriptorBootstrap {

	private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ModelDescriptorBootstrap.class);
	private final List<String> schemaLocations;
	private final Unmarshaller unmarshaller;
	
	public ModelDescriptorBootstrap(List<String> aSchemaLocations) throws JAXBException {
		this.schemaLocations = aSchemaLocations;
		
		// The comma-joined list is built only when debug logging is on, so that cost is paid only
		// then; locations a and b log as schemaLocations=[a,b].
		if (LOGGER.isDebugEnabled()) {
		    StringBuffer locations = new StringBuffer();
    		for(String location : schemaLocations) {
    			locations.append(location).append(",");
    		}
    		// strip the trailing separator, if any
    		LOGGER.debug("schemaLocations=[{}]",locations.length() > 0 ? locations.substring(0, locations.length()-1) : "");
		}
		// A new JAXBContext is built for each instance, and any JAXBException propagates out of
		// the constructor.
		JAXBContext jaxbContext = JAXBContext.newInstance("com.galdalor.portal.commons.api.content.jaxb");
		this.unmarshaller = jaxbContext.createUnmarshaller();
		LOGGER.debug( "created instance");
	}
	
	public List<String> getSchemaLocations() {
		return schemaLocations;
	}

	public Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}
}
