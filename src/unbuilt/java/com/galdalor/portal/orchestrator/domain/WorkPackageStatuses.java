package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * This class is a wrapper for a collection of workPackageStatus objects
 */
@XmlRootElement(name = "workpackagestatuses")
@XmlSeeAlso(value = { WorkPackageStatus.class })
public class WorkPackageStatuses extends GenericList<WorkPackageStatus> {

	// Kept as a String so it can be written as an XML attribute; create() fills it with epoch
	// milliseconds, for example "1700000000000".
	private String responseTimeInMillis;
	/**
	 * Empty Constructor.
	 */
	public WorkPackageStatuses() {
	}
	
	/**
	 * Constructor containing the pCollection collection.
	 * 
	 * @param pCollection the collection
	 */
	public WorkPackageStatuses(Collection<? extends WorkPackageStatus> pCollection) {
		super(pCollection);
	};
	
	/**
	 * Constructor containing the indicated pInitialCapacity as the initial capacity of the List.
	 * 
	 * @param pInitialCapacity initial capacity of the list
	 */
	public WorkPackageStatuses(int pInitialCapacity) {
		super(pInitialCapacity);
	};

	/**
	 * Returns the List of WorkPackageStatus objects.
	 * 
	 * @return the List of WorkPackageStatus objects
	 */
	@Override
    @XmlElement(name = "workpackagestatus")
	public List<WorkPackageStatus> getObjects()  {
		// The list itself is returned, not a copy, so changes through this view change the
		// wrapper.
		return this;
	}
	
	/**
	 * Method to get response time in milliseconds.
	 * 
	 * @return the responseTime
	 */
	@XmlAttribute(name = "responseTimeInMillis")
	public String getResponseTimeInMillis() {
		return responseTimeInMillis;
	}

	/**
	 * Method to set response time in milliseconds.
	 * 
	 * @param pResponseTimeInMillis the responseTime to set
	 */
	public void setResponseTimeInMillis(String pResponseTimeInMillis) {
		this.responseTimeInMillis = pResponseTimeInMillis;
	}

	// Builds one status per work package, in the input order. An empty list gives an empty wrapper
	// that still carries a timestamp; a null list throws a NullPointerException.
	public static WorkPackageStatuses create(List<WorkPackage> workPackages) {
		WorkPackageStatuses statuses = new WorkPackageStatuses();
		// The timestamp is the moment the response is built, not the time the work packages were
		// processed.
		statuses.setResponseTimeInMillis(Long.toString(Calendar.getInstance().getTimeInMillis()));
		for (WorkPackage workPackage : workPackages){
			WorkPackageStatus status = WorkPackageStatus.create(workPackage);
			statuses.add(status);
		}
		return statuses;
	}
}
