package com.galdalor.portal.contentservices.model;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

/**
 * Interface to represent a cmis content property.
 */
public interface ContentPropertyData extends PropertyData {

  PropertyDefinition getPropertyDefinition();

  /**
   * The property value as a single string, next to the list form inherited from PropertyData.
   */
  String getValue();
}
