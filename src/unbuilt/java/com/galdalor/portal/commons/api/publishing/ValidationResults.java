package com.galdalor.portal.commons.api.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Supporting wrapper for a list of {@link ValidationResult} objects.
 * 
 */
@XmlRootElement(name = "validationResults")
@XmlSeeAlso({ ValidationResult.class })
public class ValidationResults extends GenericList<ValidationResult> {

    /**
     * new instance.
     */
    public ValidationResults() { //NOSONAR
        // JAXB needs this no-argument constructor to create instances when unmarshalling.
        super();
    }

    /**
     * Creates a new instance from a given size.
     * 
     * @param initialCapacity the initial capacity of this collection.
     */
    public ValidationResults(final int initialCapacity) { //NOSONAR
        super(initialCapacity);
    }

    /**
     * Creates a new instance from a Collection.
     * 
     * @param validationResults from collection.
     */
    public ValidationResults(final Collection<ValidationResult> validationResults) { //NOSONAR
        super(validationResults);
    }

    // Each entry is written as a validationResult element inside the validationResults root.
    @XmlElement(name = "validationResult", type = ValidationResult.class)
    @Override
    public List<ValidationResult> getObjects() {
        // It returns this instance, so JAXB fills and reads the object itself rather than a
        // separate copy.
        return this;
    }

}
