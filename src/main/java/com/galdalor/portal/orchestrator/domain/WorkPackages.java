/*
 * List of WorkPackage objects bound to XML as "workpackages", with each entry as a "workpackage"
 * element, plus a lookup by uuid.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "workpackages")
@XmlSeeAlso(WorkPackage.class)
public class WorkPackages extends GenericList<WorkPackage> {
	public WorkPackages() {
	}

	public WorkPackages(final Collection<? extends WorkPackage> pCollection) {
		super(pCollection);
	}

	public WorkPackages(final int pInitialCapacity) {
		super(pInitialCapacity);
	}

	@XmlElement(name = "workpackage")
	public List<WorkPackage> getObjects() {
		return this;
	}
	
	/**
	 * Linear scan that returns the first entry whose uuid equals the argument, or null when none
	 * does. A null argument throws NullPointerException unless the list is empty.
	 */
	public WorkPackage findForId(final String uuid) {
		for (WorkPackage workPackage : this) {
			if (uuid.equals(workPackage.getUuid())) {
				return workPackage;
			}
		}
		
		return null;
	}
}
