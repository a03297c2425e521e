/**
 * JAXB classes of the object bootstrap files: the objects (folders, documents) a repository is created with, each
 * given by its CMIS properties. The property types follow the CMIS core schema, whose namespace they use.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/ns/cmis/core/200908/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.galdalor.portal.commons.api.content.jaxb.object;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
