/*
 * Holds a list of schema locations together with a JAXB unmarshaller for the shared content JAXB
 * package, so callers read model definitions through one prebuilt unmarshaller. The constructor
 * logs the locations at debug level and turns a JAXB setup failure into an IllegalStateException,
 * so no descriptor exists without an unmarshaller.
 */
package com.galdalor.portal.contentservices.bootstrap;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended model descriptor for all types of models.
 */
public class ModelDescriptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelDescriptor.class);
    private final List<String> schemaLocations;
    private final Unmarshaller unmarshaller;

    public ModelDescriptor(List<String> resources) {
        // Stored as given, not copied, so later changes to the caller's list show through
        // getSchemaLocations.
        this.schemaLocations = resources;

        // The joined string is built only when debug is on; e.g. [a, b] becomes "a,b," and is
        // logged as "a,b".
        if (LOGGER.isDebugEnabled()) {
            StringBuilder locations = new StringBuilder();
            for (String location : schemaLocations) {
                locations.append(location).append(",");
            }
            // strip the trailing separator, if any
            LOGGER.debug("schemaLocations=[{}]",
                    locations.length() > 0 ? locations.substring(0, locations.length() - 1) : "");
        }

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance("com.galdalor.portal.commons.api.content.jaxb");

            unmarshaller = jaxbContext.createUnmarshaller();
        } catch (JAXBException jaxbExc) {
            throw new IllegalStateException("JAXB cannot be instantiated: ", jaxbExc);
        }
    }

    public List<String> getSchemaLocations() {
        return schemaLocations;
    }

    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

}
