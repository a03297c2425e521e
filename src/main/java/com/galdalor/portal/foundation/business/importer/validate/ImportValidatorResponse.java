/*
 * Collects missing resource paths found during import validation. The response counts as valid
 * only while the list is empty. It marshals as a resources wrapper of resource elements, each with
 * a path attribute.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ImportValidatorResponse {
    @XmlElementWrapper(name = "resources")
    @XmlElementRef()
    private final List<MissingResource> missingResources = new ArrayList<MissingResource>();

    public boolean isValid() {
        return missingResources.isEmpty();
    }

    public void addResource(final MissingResource missingResource) {
        missingResources.add(missingResource);
    }

    /**
     * Returns the live list, so anything added through it changes isValid and the limit check in
     * ImportValidatorImpl.
     */
    public List<MissingResource> getMissingResource() {
        return missingResources;
    }

    public String getMissingResourceString() {
        final StringBuffer result = new StringBuffer();
        for (MissingResource missingResource : missingResources) {
            result.append(missingResource.getPath()).append(", ");
        }
        if (missingResources.isEmpty()) {
            return result.toString();
        }
        // Drops the trailing separator: paths a and b build 'a, b, ' and return 'a, b'. An empty
        // list returns an empty string.
        return result.substring(0, result.length() - 2);
    }

    @XmlRootElement(name = "resource")
    public static class MissingResource {
        @XmlAttribute
        private String path;

        public MissingResource() {
            super();
        }

        public MissingResource(final String path) {
            super();
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
