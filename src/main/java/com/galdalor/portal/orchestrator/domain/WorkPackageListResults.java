/*
 * Wraps a list of WorkPackageListResult rows as a JAXB root element. Because getObjects returns
 * the list itself, each entry is written as a workpackagelistresult child, and
 * responseTimeInMillis goes out as an attribute. create turns workpackages into rows, choosing one
 * publishing job per workpackage to supply the publish target fields.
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

@XmlRootElement( name = "workpackagelistresults" )
@XmlSeeAlso( WorkPackageListResult.class )
public class WorkPackageListResults extends GenericList<WorkPackageListResult>
{
    private String responseTimeInMillis;

    public WorkPackageListResults() {
    }

    public WorkPackageListResults(final Collection<? extends WorkPackageListResult> pCollection) {
        super(pCollection);
    }

    public WorkPackageListResults( int pInitialCapacity){
        super( pInitialCapacity );
    }

    /**
     * Returns this list itself rather than a copy, so entries JAXB adds while unmarshalling land
     * directly in this object.
     */
    @Override
    @XmlElement( name = "workpackagelistresult" )
    public List<WorkPackageListResult> getObjects()
    {
        return this;
    }

    @XmlAttribute( name = "responseTimeInMillis" )
    public String getResponseTimeInMillis()
    {
        return responseTimeInMillis;
    }

    public void setResponseTimeInMillis( String pResponseTimeInMillis )
    {
        responseTimeInMillis = pResponseTimeInMillis;
    }

    /**
     * Stamps responseTimeInMillis with the current wall-clock time in epoch milliseconds at build
     * time, not a duration. For example, a value of 1000 would mean one second after the epoch. A
     * null list throws when the loop starts.
     */
    public static WorkPackageListResults create( final List<WorkPackage> workPackages )
    {
        final WorkPackageListResults results = new WorkPackageListResults();
        results.setResponseTimeInMillis(Long.toString(Calendar.getInstance().getTimeInMillis()));
        for( final WorkPackage workPackage : workPackages ) {
            PublishingJob trackingJob = workPackage.getRelevantJobForPublishState();
            // Falls back to the first leaf job when no job is relevant to the publish state. If
            // both are null, the row is still built, with null host and portal.
            if (trackingJob == null) trackingJob = workPackage.getFirstLeafJob();
            final WorkPackageListResult status = WorkPackageListResult.create(workPackage, trackingJob);
            results.add( status );
        }
        return results;
    }
}
