/*
 * List of WorkPackageStatus objects bound to XML as "workpackagestatuses", with each entry written
 * as a "workpackagestatus" element and the build time as an attribute. create fills it from work
 * packages in list order.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "workpackagestatuses")
@XmlSeeAlso(WorkPackageStatus.class)
public class WorkPackageStatuses extends GenericList<WorkPackageStatus> {
    
	/**
	 * Current time in milliseconds as a string, set by create when the list is built and
	 * serialized as the responseTimeInMillis attribute.
	 */
	private String responseTimeInMillis;
    
	public WorkPackageStatuses() {
	}

	public WorkPackageStatuses(final Collection< ? extends WorkPackageStatus> pCollection) {
		super(pCollection);
	}

	public WorkPackageStatuses(final int pInitialCapacity) {
		super(pInitialCapacity);
	}

	/**
	 * Returns the list itself, so JAXB reads and writes the entries of this object directly rather
	 * than a copy.
	 */
	@XmlElement(name = "workpackagestatus")
	public List<WorkPackageStatus> getObjects() {
		return this;
	}
	
	@XmlAttribute(name = "responseTimeInMillis")
	public String getResponseTimeInMillis() {
		return responseTimeInMillis;
	}

	public void setResponseTimeInMillis(String pResponseTimeInMillis) {
		responseTimeInMillis = pResponseTimeInMillis;
	}
	
	public static WorkPackageStatuses create(final List<WorkPackage> workPackages) {
		WorkPackageStatuses statuses = new WorkPackageStatuses();
		// Stamped before the loop, so the value records when building started; an empty input
		// still yields an empty list carrying this stamp.
		statuses.setResponseTimeInMillis(Long.toString(Calendar.getInstance().getTimeInMillis()));
		
		for (WorkPackage workPackage : workPackages) {
			WorkPackageStatus status = WorkPackageStatus.create(workPackage);
			statuses.add(status);
		}
		
		return statuses;
	}
}
