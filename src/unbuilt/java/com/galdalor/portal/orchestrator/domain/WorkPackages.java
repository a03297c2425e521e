package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * This class is a wrapper for a collection of workPackage objects
 */
@XmlRootElement(name = "workpackages")
@XmlSeeAlso(value = { WorkPackage.class })
public class WorkPackages extends GenericList<WorkPackage> {

	/**
	 * Empty Constructor.
	 */
	public WorkPackages() {
	}

	/**
	 * Constructor containing the pCollection collection.
	 * 
	 * @param pCollection
	 *            the collection
	 */
	public WorkPackages(Collection<? extends WorkPackage> pCollection) {
		super(pCollection);
	};

	/**
	 * Constructor containing the indicated pInitialCapacity as the initial
	 * capacity of the List.
	 * 
	 * @param pInitialCapacity
	 *            initial capacity of the list
	 */
	public WorkPackages(int pInitialCapacity) {
		super(pInitialCapacity);
	};

	/**
	 * Returns the List of WorkPackage objects.
	 * 
	 * @return the List of WorkPackage objects
	 */
	@Override
	@XmlElement(name = "workpackage")
	public List<WorkPackage> getObjects() {
		// The list itself is returned, so JAXB reads and fills the wrapper's own elements.
		return this;
	}

	// Linear search that returns the first work package whose uuid matches, or null if none
	// matches. A null uuid throws a NullPointerException instead of returning null.
	public WorkPackage findForId(String uuid) {
		for (WorkPackage workPackage : this) {
			if (uuid.equals(workPackage.getUuid()))
				return workPackage;
		}
		return null;
	}
}
