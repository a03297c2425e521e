package com.galdalor.portal.commons.api.content.jaxb.object;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the classes of the com.galdalor.portal.commons.api.content.jaxb.object package; through it a
 * JAXB context made for the package name finds the classes.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create an instance of {@link CmisObjects }
     */
    public CmisObjects createCmisObjects() {
        // Each call returns a new, empty instance. A JAXB context made for this package reaches
        // the classes through this registry's create methods, so a class without a method here is
        // not bound.
        return new CmisObjects();
    }

    /**
     * Create an instance of {@link CmisObjectType }
     */
    public CmisObjectType createCmisObjectType() {
        return new CmisObjectType();
    }

    /**
     * Create an instance of {@link CmisPropertiesType }
     */
    public CmisPropertiesType createCmisPropertiesType() {
        return new CmisPropertiesType();
    }

    /**
     * Create an instance of {@link CmisPropertyId }
     */
    public CmisPropertyId createCmisPropertyId() {
        // Property classes follow the CMIS core schema, so their elements are written in the
        // namespace set for the package.
        return new CmisPropertyId();
    }

    /**
     * Create an instance of {@link CmisPropertyString }
     */
    public CmisPropertyString createCmisPropertyString() {
        return new CmisPropertyString();
    }
}
