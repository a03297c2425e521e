/*
 * Snapshot of one work package's progress, bound to XML as a "workpackagestatus" element. create
 * copies the id, state, name, a status change time and three job counters out of a WorkPackage.
 * The no-argument constructor and the setters let JAXB rebuild an instance from XML. Equality and
 * hashing look only at name, status change date, state and uuid, so two snapshots that differ only
 * in their job counters are equal and hash alike.
 */
package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement(name = "workpackagestatus")
@XmlSeeAlso(WorkPackageStatuses.class)
public class WorkPackageStatus {
	private String workPackageUuid;
	private WorkPackageState workPackageState;
	private String workPackageName;
	/**
	 * Holds the change time as a string of milliseconds, as produced by create, not as a date
	 * object.
	 */
	private String statusChangeDate;
	/**
	 * Boxed counters have no default, so they stay null when never set.
	 */
	private Integer nrOfPublishRequestJobs;
	private Integer nrOfProcessedPublishRequestJobs;
	private Integer nrOfFailedPublishRequestJobs;

	public WorkPackageStatus(String pWorkPackageUuid, WorkPackageState pWorkPackageState,
			String pWorkPackageName, String pStatusChangeDate, Integer pNrOfPublishRequestJobs,
			Integer pNrOfProcessedPublishRequestJobs, Integer pNrOfFailedPublishRequestJobs) {
		workPackageUuid = pWorkPackageUuid;
		workPackageState = pWorkPackageState;
		workPackageName = pWorkPackageName;
		statusChangeDate = pStatusChangeDate;
		nrOfPublishRequestJobs = pNrOfPublishRequestJobs;
		nrOfProcessedPublishRequestJobs = pNrOfProcessedPublishRequestJobs;
		nrOfFailedPublishRequestJobs = pNrOfFailedPublishRequestJobs;
	}

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling; every field
	 * starts null.
	 */
	public WorkPackageStatus() {
	}

	public String getWorkPackageUuid() {
		return workPackageUuid;
	}

	public void setWorkPackageUuid(String pWorkPackageUuid) {
		workPackageUuid = pWorkPackageUuid;
	}

	public WorkPackageState getWorkPackageState() {
		return workPackageState;
	}

	public void setWorkPackageState(WorkPackageState pWorkPackageState) {
		workPackageState = pWorkPackageState;
	}

	public String getWorkPackageName() {
		return workPackageName;
	}

	public void setWorkPackageName(String pWorkPackageName) {
		workPackageName = pWorkPackageName;

		// Caps the name at 1023 characters: a 1500-character name keeps its first 1023, while null
		// or a name of 1023 or fewer passes unchanged. The constructor and create store the name
		// without this cap.
		if ((workPackageName != null) && (workPackageName.length() > 1023)) {
			workPackageName = workPackageName.substring(0, 1023);
		}
	}

	public String getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(String pStatusChangeDate) {
		statusChangeDate = pStatusChangeDate;
	}

	public Integer getNrOfPublishRequestJobs() {
		return nrOfPublishRequestJobs;
	}

	public void setNrOfPublishRequestJobs(Integer pNrOfPublishRequestJobs) {
		nrOfPublishRequestJobs = pNrOfPublishRequestJobs;
	}

	public Integer getNrOfFailedPublishRequestJobs() {
		return nrOfFailedPublishRequestJobs;
	}

	public void setNrOfFailedPublishRequestJobs(Integer pNrOfFailedPublishRequestJobs) {
		nrOfFailedPublishRequestJobs = pNrOfFailedPublishRequestJobs;
	}

	public Integer getNrOfProcessedPublishRequestJobs() {
		return nrOfProcessedPublishRequestJobs;
	}

	public void setNrOfProcessedPublishRequestJobs(Integer pNrOfProcessedPublishRequestJobs) {
		nrOfProcessedPublishRequestJobs = pNrOfProcessedPublishRequestJobs;
	}

	@Override
	public int hashCode() {
		// Uses exactly the four fields compared in equals, so equal objects hash alike; keep both
		// field lists in step when changing either.
		return new HashCodeBuilder(17, 37).append(getWorkPackageName()).append(getStatusChangeDate())
				.append(getWorkPackageState()).append(getWorkPackageUuid()).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		boolean isEqual;

		if (obj == null) {
			isEqual = false;
		} else if (obj == this) {
			isEqual = true;
		} else if (obj.getClass() != getClass()) {
			isEqual = false;
		} else {
			WorkPackageStatus rhs = (WorkPackageStatus) obj;
			isEqual = new EqualsBuilder().append(getWorkPackageName(), rhs.getWorkPackageName())
					.append(getStatusChangeDate(), rhs.getStatusChangeDate())
					.append(getWorkPackageState(), rhs.getWorkPackageState())
					.append(getWorkPackageUuid(), rhs.getWorkPackageUuid()).isEquals();
		}

		return isEqual;
	}

	/**
	 * A null work package fails with NullPointerException. A null status change date stays null;
	 * otherwise its getTimeInMillis value becomes a decimal string, so 1500 becomes "1500".
	 */
	public static WorkPackageStatus create(final WorkPackage pWorkPackage) {
		return new WorkPackageStatus(pWorkPackage.getUuid(), pWorkPackage.getState(),
				pWorkPackage.getWorkPackageName(), pWorkPackage.getStatusChangeDate() != null ? Long.toString(pWorkPackage.getStatusChangeDate().getTimeInMillis())
						: null, pWorkPackage.getNumberOfPublishRequestJobs(),
				pWorkPackage.getNumberOfProcessedPublishRequestJobs(), pWorkPackage.getNumberOfFailedPublishRequestJobs());
	}
}
