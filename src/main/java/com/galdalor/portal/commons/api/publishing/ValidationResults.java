package com.galdalor.portal.commons.api.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List of {@link ValidationResult} instances.
 *
 */
@XmlRootElement(name = "validationResults")
@XmlSeeAlso({ValidationResult.class})
public class ValidationResults extends GenericList<ValidationResult> {

	public ValidationResults() {
		super();
	}

	/**
	 * Creates a new {@link ValidationResults} with the specified initial capacity.
	 *
	 * @param initialCapacity The initial list size.
	 */
	public ValidationResults(int initialCapacity) {
		super(initialCapacity);
	}

	// The collection's element type must be exactly ValidationResult; subtype collections are not
	// accepted.
	public ValidationResults(Collection<ValidationResult> validationResults) {
		super(validationResults);
	}

	// The list returns itself so each result is written as a validationResult element.
	@XmlElement(name = "validationResult", type = ValidationResult.class)
	public List<ValidationResult> getObjects() {
		return this;
	}
}
