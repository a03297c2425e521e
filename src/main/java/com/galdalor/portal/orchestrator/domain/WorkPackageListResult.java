/*
 * Flat JAXB row describing one workpackage in a list response: its identity, name, state, dates,
 * the people involved, approval state, publish target and job counters. The two static create
 * factories build a row from a WorkPackage plus either an ApprovalJob or a PublishingJob, and each
 * leaves the other job's fields null. The name setters cut overlong values to COLUMN_WIDTH, but
 * the full constructor assigns fields directly and does not. equals and hashCode compare the same
 * thirteen properties and leave out the three job counters.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * XmlSeeAlso pulls the list wrapper class into any JAXB context built from this class, so either
 * class alone is enough to bind both.
 */
@XmlRootElement( name = "workpackagelistresult" )
@XmlSeeAlso( WorkPackageListResults.class )
public class WorkPackageListResult
{

    /**
     * Maximum length kept by setWorkPackageName, setApproverName and setPublisherName. For
     * example, a 1500-character name keeps characters 0 to 1022.
     */
    private static final int COLUMN_WIDTH = 1023;
    private String workPackageUuid;
    private String workPackageName;
    private WorkPackageState workPackageState;
    private Calendar workPackageCreationDate;

    private Calendar publishDate;

    private Calendar approvalDate;
    private String approverName;
    private String publisherName;


    private ApprovalJobState approvalJobState;

    private String publishTargetHost;
    private String publishTargetPortal;

    private Calendar statusChangeDate;

    private Calendar scheduledDate;

    /**
     * Nullable counters copied from the workpackage. They take no part in equals or hashCode, so
     * two rows that differ only in these counts are equal.
     */
    private Integer nrOfPublishRequestJobs;
    private Integer nrOfProcessedPublishRequestJobs;
    private Integer nrOfFailedPublishRequestJobs;

    /**
     * Assigns every argument straight to its field, so names longer than COLUMN_WIDTH are kept
     * whole here. Note the argument order: creation date comes before state, and approval date
     * before publish date.
     */
    public WorkPackageListResult( final String pWorkPackageUuid, final String pWorkPackageName,
                                  final Calendar pWorkPackageCreationDate, final WorkPackageState pWorkPackageState,
                                  final Calendar pApprovalDate, final Calendar pPublishDate,
                                  final String pApproverName, final String pPublisherName,
                                  final ApprovalJobState pApprovalJobState, final String pPublishTargetHost,
                                  final String pPublishTargetPortal, final Calendar pStatusChangeDate,
                                  final Calendar pScheduledDate, final Integer pNrOfPublishRequestJobs,
                                  final Integer pNrOfProcessedPublishRequestJobs,
                                  final Integer pNrOfFailedPublishRequestJobs ) {
        this() ;
        workPackageUuid = pWorkPackageUuid;
        workPackageName = pWorkPackageName;
        workPackageCreationDate = pWorkPackageCreationDate;
        workPackageState = pWorkPackageState;
        approvalDate = pApprovalDate;
        publishDate = pPublishDate;
        approverName = pApproverName;
        publisherName = pPublisherName;
        approvalJobState = pApprovalJobState;
        publishTargetHost = pPublishTargetHost;
        publishTargetPortal = pPublishTargetPortal;
        statusChangeDate = pStatusChangeDate;
        scheduledDate = pScheduledDate;
        nrOfPublishRequestJobs = pNrOfPublishRequestJobs;
        nrOfProcessedPublishRequestJobs = pNrOfProcessedPublishRequestJobs;
        nrOfFailedPublishRequestJobs = pNrOfFailedPublishRequestJobs;
    }

    /**
     * No-arg constructor, needed by JAXB to create instances when unmarshalling.
     */
    public WorkPackageListResult() {
    }

    public String getWorkPackageUuid()
    {
        return workPackageUuid;
    }

    public void setWorkPackageUuid( final String pWorkPackageUuid )
    {
        workPackageUuid = pWorkPackageUuid;
    }

    public WorkPackageState getWorkPackageState()
    {
        return workPackageState;
    }

    public void setWorkPackageState( final WorkPackageState pWorkPackageState )
    {
        workPackageState = pWorkPackageState;
    }

    public String getWorkPackageName()
    {
        return workPackageName;
    }

    public void setWorkPackageName( final String pWorkPackageName )
    {
        workPackageName = pWorkPackageName;
        // The check runs on the field after the assignment, so null passes through unchanged and
        // only non-null values over 1023 characters are cut.
        if( workPackageName != null && workPackageName.length() > COLUMN_WIDTH ) {
            workPackageName = workPackageName.substring( 0, COLUMN_WIDTH );
        }
    }

    public Calendar getWorkPackageCreationDate()
    {
        return workPackageCreationDate;
    }

    public void setWorkPackageCreationDate( final Calendar pWorkPackageCreationDate )
    {
        workPackageCreationDate = pWorkPackageCreationDate;
    }

    public Calendar getPublishDate()
    {
        return publishDate;
    }

    public void setPublishDate( final Calendar pPublishDate )
    {
        publishDate = pPublishDate;
    }

    public Calendar getApprovalDate()
    {
        return approvalDate;
    }

    public void setApprovalDate( final Calendar pApprovalDate )
    {
        approvalDate = pApprovalDate;
    }

    public String getApproverName()
    {
        return approverName;
    }

    public void setApproverName( final String pApproverName )
    {
        approverName = pApproverName;
        // Same truncation rule as the workpackage name: null is kept, and longer values keep their
        // first 1023 characters.
        if( pApproverName != null && pApproverName.length() > COLUMN_WIDTH ) {
            approverName = pApproverName.substring( 0, COLUMN_WIDTH );
        }
    }

    public String getPublisherName()
    {
        return publisherName;
    }

    public void setPublisherName( final String pPublisherName )
    {
        publisherName = pPublisherName;
        if( pPublisherName != null && pPublisherName.length() > COLUMN_WIDTH ) {
            publisherName = pPublisherName.substring( 0, COLUMN_WIDTH );
        }
    }

    public ApprovalJobState getApprovalJobState()
    {
        return approvalJobState;
    }

    public void setApprovalJobState( final ApprovalJobState pApprovalJobState )
    {
        approvalJobState = pApprovalJobState;
    }

    /**
     * when published, the host name of the publish target
     */
    public String getPublishTargetHost()
    {
        return publishTargetHost;
    }

    /**
     * Despite the parameter name, the value is stored as the target host.
     */
    public void setPublishTargetHost( final String pPublishedTo )
    {
        publishTargetHost = pPublishedTo;
    }

    /**
     * when published, the  context name/id of the publish target
     */
    public String getPublishTargetPortal()
    {
        return publishTargetPortal;
    }

    public void setPublishTargetPortal( final String pPublishTargetPortal )
    {
        publishTargetPortal = pPublishTargetPortal;
    }

    public Calendar getStatusChangeDate()
    {
        return statusChangeDate;
    }

    public void setStatusChangeDate( final Calendar pStatusChangeDate )
    {
        statusChangeDate = pStatusChangeDate;
    }

    /**
     * For a scheduled workpackage this can be set to the date it is scheduled to get published
     *
     * @return the date if set
     */
    public Calendar getScheduledDate()
    {
        return scheduledDate;
    }

    public void setScheduledDate( final Calendar pScheduledDate )
    {
        scheduledDate = pScheduledDate;
    }

    public Integer getNrOfPublishRequestJobs()
    {
        return nrOfPublishRequestJobs;
    }

    public void setNrOfPublishRequestJobs( final Integer pNrOfPublishRequestJobs )
    {
        nrOfPublishRequestJobs = pNrOfPublishRequestJobs;
    }

    public Integer getNrOfFailedPublishRequestJobs()
    {
        return nrOfFailedPublishRequestJobs;
    }

    public void setNrOfFailedPublishRequestJobs( final Integer pNrOfFailedPublishRequestJobs )
    {
        this.nrOfFailedPublishRequestJobs = pNrOfFailedPublishRequestJobs;
    }

    public Integer getNrOfProcessedPublishRequestJobs()
    {
        return nrOfProcessedPublishRequestJobs;
    }

    public void setNrOfProcessedPublishRequestJobs( final Integer pNrOfProcessedPublishRequestJobs )
    {
        this.nrOfProcessedPublishRequestJobs = pNrOfProcessedPublishRequestJobs;
    }

    //@TODO: find a way to not depend on the ApprovalJob directly
    public static WorkPackageListResult create( final WorkPackage pWorkPackage, final ApprovalJob pApprovalJob )
    {
        // Approval fields stay null when no job is given, so a row for an unapproved workpackage
        // still builds. pWorkPackage itself must be non-null, because it is dereferenced
        // unconditionally.
        Calendar approvedDate = null;
        String approverUserId = null;
        ApprovalJobState approvalJobState = null;
        if( pApprovalJob != null ) {
            approvedDate = pApprovalJob.getApprovedDate();
            approverUserId = pApprovalJob.getApproverUserId(); //@TODO: find fullname through jpder
            approvalJobState = pApprovalJob.getApprovalJobState();
        }
        // The publish date, target host and target portal are always null in this variant. The
        // approver and publisher name slots receive user ids, not display names.
        return new WorkPackageListResult(
                pWorkPackage.getUuid(),
                pWorkPackage.getWorkPackageName(),
                pWorkPackage.getCreationDate(),
                pWorkPackage.getState(),
                approvedDate, null, approverUserId,
                pWorkPackage.getOwnerUserId(),// @TODO: find fullname through jpder
                approvalJobState,
                null,
                null,
                pWorkPackage.getStatusChangeDate(),
                pWorkPackage.getScheduledDate(),
                pWorkPackage.getNumberOfPublishRequestJobs(),
                pWorkPackage.getNumberOfProcessedPublishRequestJobs(),
                pWorkPackage.getNumberOfFailedPublishRequestJobs() );
    }

    //@TODO: find a way to not depend on the PublishingJob directly
    public static WorkPackageListResult create( final WorkPackage pWorkPackage, final PublishingJob pPublishJob )
    {
        // Target fields stay null when no job is given. The approval date, approver and approval
        // state are always null in this variant, while the publish date comes from the
        // workpackage's publication date.
        String targetServerName = null;
        String targetPortalName = null;
        if( pPublishJob != null ) {
            // The server is checked separately because a job may carry a portal name without a
            // server object. In that case the host stays null but the portal is still filled.
            if( pPublishJob.getTargetPortalServer() != null ) {
                targetServerName = pPublishJob.getTargetPortalServer().getName();
            }
            targetPortalName = pPublishJob.getTargetPortal();
        }

        return new WorkPackageListResult(
                pWorkPackage.getUuid(),
                pWorkPackage.getWorkPackageName(),
                pWorkPackage.getCreationDate(),
                pWorkPackage.getState(),
                null,
                pWorkPackage.getPublicationDate(),
                null,
                pWorkPackage.getOwnerUserId(),
                null,
                targetServerName,
                targetPortalName,
                pWorkPackage.getStatusChangeDate(),
                pWorkPackage.getScheduledDate(),
                pWorkPackage.getNumberOfPublishRequestJobs(),
                pWorkPackage.getNumberOfProcessedPublishRequestJobs(),
                pWorkPackage.getNumberOfFailedPublishRequestJobs() );
    }

    /**
     * Appends the same thirteen properties as equals, so equal rows always hash alike. Calendar's
     * own equals and hashCode take into account more than the instant, such as the time zone, so
     * the same moment in two zones yields unequal rows.
     */
    @Override
    public int hashCode()
    {
        // you pick a hard-coded, randomly chosen, non-zero, odd number
        // ideally different for each class
        return new HashCodeBuilder( 17, 35 ).append( getApprovalDate() ).append( getApprovalJobState() ).append(
                getApproverName() ).append( getPublishDate() ).append( getPublisherName() )
                .append( getWorkPackageCreationDate() ).append( getWorkPackageName() )
                .append( getWorkPackageState() ).append( getWorkPackageUuid() )
                .append(getPublishTargetHost()).append( getPublishTargetPortal())
                .append( getStatusChangeDate())
                .append( getScheduledDate())
                .toHashCode();
    }

    @Override
    public boolean equals( final Object other )
    {
        // Short-circuits when both references point to the same object.
        if( this == other ) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance is never equal to a plain
        // row, even when all fields match.
        if( other == null || getClass() != other.getClass() ) {
            return false;
        }
        final WorkPackageListResult that = (WorkPackageListResult) other;
        return new EqualsBuilder().append( getApprovalDate(), that.getApprovalDate() )
                .append( getApprovalJobState(), that.getApprovalJobState() ).append( getApproverName(),
                        that.getApproverName() ).append( getPublishDate(), that.getPublishDate() ).append(
                        getPublisherName(), that.getPublisherName() ).append( getWorkPackageCreationDate(),
                        that.getWorkPackageCreationDate() ).append( getWorkPackageName(),
                        that.getWorkPackageName() ).append(
                        getWorkPackageState(), that.getWorkPackageState() ).append( getWorkPackageUuid(),
                        that.getWorkPackageUuid() )
                .append(getPublishTargetHost(), that.getPublishTargetHost())
                .append( getPublishTargetPortal(), that.getPublishTargetPortal())
                .append( getStatusChangeDate(), that.getStatusChangeDate() )
                .append( getScheduledDate(), that.getScheduledDate())
                .isEquals();
    }
}
