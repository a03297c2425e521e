/**
 * Gives this package's JAXB types and elements one namespace, with qualified local element names.
 */
@XmlSchema(namespace = "http://www.galdalor.com/content/model/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
