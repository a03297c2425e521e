/*
 * Carries the filter criteria for a workpackage list call as a JAXB-bound bean: sets of
 * approval-job states, workpackage states and generic filters, plus two paging modes. With
 * property access, JAXB reads and writes every value through the getters and setters. Each
 * collection is wrapped in a named container element with one child element per entry. Paging
 * selects a numbered page of a given size. ContextPaging instead pages from a given workpackage
 * uuid in a direction. Nothing here checks whether one, both or neither paging object is set.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.orchestrator.domain.search.Filter;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request object used to specify the filter criteria for the workpackage list
 * calls
 *
 */

@XmlRootElement
@XmlAccessorType( XmlAccessType.PROPERTY )
public class WorkPackageListRequest
{
    /**
     * The three collections start as empty HashSets, so a request built without setters, or
     * unmarshalled without these elements, hands empty rather than null collections to its reader.
     * Entries that are equal by their own equals collapse to one.
     */
    private Collection<ApprovalJobState> approvalJobStates = new HashSet<ApprovalJobState>();
    private Collection<WorkPackageState> workpackageStates = new HashSet<WorkPackageState>();
    private Collection<Filter> filters = new HashSet<Filter>();
    private Paging paging;
    private ContextPaging contextPaging;

    /**
     * the approval states that are to be used in the filter criteria
     *
     * @return collection of approval job states
     */
    @XmlElementWrapper( name = "approvalJobStates" )
    @XmlElement( name = "approvalJobState" )
    public Collection<ApprovalJobState> getApprovalJobStates()
    {
        return approvalJobStates;
    }

    /**
     * Keeps the caller's collection by reference, not a copy. A null argument therefore makes the
     * getter return null, and later changes to the passed collection show through the request.
     */
    public void setApprovalJobStates( Collection<ApprovalJobState> pApprovalJobStates )
    {
        approvalJobStates = pApprovalJobStates;
    }

    /**
     * the workpackage states that are to be used in the filter criteria
     *
     * @return collection of workpackage states
     */
    @XmlElementWrapper( name = "workpackageStates" )
    @XmlElement( name = "workpackageState" )
    public Collection<WorkPackageState> getWorkPackageStates()
    {
        return workpackageStates;
    }

    /**
     * Same by-reference rule as the approval-state setter: null is stored as is.
     */
    public void setWorkpackageStates( Collection<WorkPackageState> pWorkpackageStates )
    {
        workpackageStates = pWorkpackageStates;
    }

    public Paging getPaging()
    {
        return paging;
    }

    public void setPaging( Paging paging )
    {
        this.paging = paging;
    }

    public ContextPaging getContextPaging()
    {
        return contextPaging;
    }

    public void setContextPaging( ContextPaging pContextPaging )
    {
        contextPaging = pContextPaging;
    }

    /**
     * Replaces the initial empty set by reference; passing null makes getFilters return null.
     */
    public void setFilters( Collection<Filter> pFilters )
    {
        filters = pFilters;
    }


    @XmlElementWrapper( name = "filters" )
    @XmlElement( name = "filter" )
    public Collection<Filter> getFilters()
    {
        return filters;
    }

    /**
     * Absolute paging. Both ints default to 0 when never set, and this class does no range checks,
     * so zero or negative values reach whoever reads them.
     */
    public static final class Paging
    {
        private int page;
        private int pageSize;

        public int getPage()
        {
            return page;
        }

        public void setPage( int pPage )
        {
            page = pPage;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public void setPageSize( int pPageSize )
        {
            pageSize = pPageSize;
        }
    }

    /**
     * information regarding paging by context
     */
    public static final class ContextPaging
    {
        /**
         * The anchor for context paging. This pageSize is separate from the one in Paging; setting
         * one does not affect the other.
         */
        private String workpackageUuid;
        private int pageSize;
        private PagingDirection pagingDirection;

        /**
         * @return uuid of the workpackage to start the paging at
         */
        public String getWorkpackageUuid()
        {
            return workpackageUuid;
        }

        public void setWorkpackageUuid( String pWorkpackageUuid )
        {
            workpackageUuid = pWorkpackageUuid;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public void setPageSize( int pPageSize )
        {
            pageSize = pPageSize;
        }

        /**
         * @return the direction to page in
         */
        public PagingDirection getPagingDirection()
        {
            return pagingDirection;
        }

        public void setPagingDirection( PagingDirection pPagingDirection )
        {
            pagingDirection = pPagingDirection;
        }
    }

    /**
     * The two directions ContextPaging can move from its anchor workpackage.
     */
    public static enum PagingDirection
    {
        FORWARDS, BACKWARDS
    }
}
