/*
 * Extends PropertyData with the PropertyDefinition behind a property and its value exposed as a
 * single String.
 */
package com.galdalor.portal.contentservices.model;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;

public interface ContentPropertyData extends PropertyData {

    PropertyDefinition getPropertyDefinition();

    String getValue();
}
