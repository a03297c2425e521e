/*
 * Turns unmarshalled CMIS property lists into OpenCMIS PropertyData keyed by property definition
 * id, and also keeps a JAXB unmarshaller for the object package and the object schema string given
 * at construction. transformProperties walks the list and hands each new id to createCmisProperty,
 * which chooses an id or string implementation by the property's runtime type. The unmarshaller
 * and schema are only held and returned by the getters.
 */
package com.galdalor.portal.contentservices.bootstrap;

import com.galdalor.portal.commons.api.content.jaxb.object.CmisPropertiesType;
import com.galdalor.portal.commons.api.content.jaxb.object.CmisProperty;
import com.galdalor.portal.commons.api.content.jaxb.object.CmisPropertyId;
import com.galdalor.portal.commons.api.content.jaxb.object.CmisPropertyString;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;

public class ObjectModelBootstrap {

	private final Unmarshaller unmarshaller;
	private final String objectSchema;
	private final static StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectModelBootstrap.class);
	
	/**
	 * Package-private, so instances come from this package; a JAXBException from building the
	 * object-package context propagates to the caller.
	 */
	ObjectModelBootstrap(String objectSchema) throws JAXBException {
		this.objectSchema = objectSchema;
		JAXBContext jaxbContext = JAXBContext.newInstance("com.galdalor.portal.commons.api.content.jaxb.object");
		this.unmarshaller = jaxbContext.createUnmarshaller();
		LOGGER.debug("instance created");
	}
	
	/**
	 * Transform CmisProperties to a CMIS API conform map keyed by property id
	 */
	public Map<String, PropertyData<?>> transformProperties(CmisPropertiesType properties) {
		// properties itself must be non-null, while a null or empty inner list yields an empty
		// map.
		List<CmisProperty> cmisProperties = properties.getProperty();
		Map<String, PropertyData<?>> propertyDataMap = new HashMap<String, PropertyData<?>>();
		if(cmisProperties != null && !cmisProperties.isEmpty()) {
			
			for(CmisProperty cmisProperty : cmisProperties) {
				
				String propertyId = cmisProperty.getPropertyDefinitionId();
				// First occurrence wins: if two entries share id cmis:name, the second is skipped
				// rather than overwriting the first.
				if(!propertyDataMap.containsKey(propertyId)) {
					
					PropertyData<?> cmisPropertyData = createCmisProperty(cmisProperty);
					propertyDataMap.put(propertyId, cmisPropertyData);										
				}
			}
		}
		return propertyDataMap;
	}
	
	/**
	 * Map property type to CMIS API property
	 */
	private PropertyData<?> createCmisProperty(CmisProperty cmisProperty) {
		LOGGER.debug("createCmisProperty({})", cmisProperty.getDisplayName());
		PropertyData<?> result;
		if (cmisProperty instanceof CmisPropertyId) {
			LOGGER.debug( "create PropertyIdImpl");
			result = new PropertyIdImpl(cmisProperty.getPropertyDefinitionId(), ((CmisPropertyId)cmisProperty).getValue());
		} else if (cmisProperty instanceof CmisPropertyString) {
			LOGGER.debug( "create propertyStringImpl");
			result = new PropertyStringImpl(cmisProperty.getPropertyDefinitionId(), ((CmisPropertyString)cmisProperty).getValue());
		} else {
			// Any other property subclass ends here, and transformProperties still stores this
			// null under its id, so map values can be null.
			result = null;
		}
		
		return result;
	}

	public Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	public String getObjectSchema() {
		return objectSchema;
	}
}
