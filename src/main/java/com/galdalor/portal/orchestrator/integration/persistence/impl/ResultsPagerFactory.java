/*
 * Turns the paging options of a work-package list request into a strategy that runs a Hibernate
 * query and returns one page of rows. create prefers page-number paging, then pivot paging around
 * a given work package, and otherwise returns every row. Page-number paging lets the query apply
 * an offset and a limit. Pivot paging loads the full result and then cuts out the rows after the
 * pivot, or before it when paging backwards.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Query;
import org.springframework.util.StringUtils;

public final class ResultsPagerFactory {

    /**
     * Runs the given query, applying the strategy's paging, and returns the rows.
     */
    public static interface ResultsPager{
        public List<?> pageIfRequired(Query queryToPage);
    }

    private ResultsPagerFactory(){
    }

    /**
     * If both paging options are non-null, page-number paging wins and the context paging is
     * ignored.
     */
    public static ResultsPager create(
            WorkPackageListRequest.Paging pPaging, WorkPackageListRequest.ContextPaging pContextPaging) {

        if(pPaging != null){
            return new PageNumberBasedResultsPager(pPaging.getPage(), pPaging.getPageSize());
        }

        if(pContextPaging != null){
            return new WorkpackagePivottedResultsPager(
                pContextPaging.getWorkpackageUuid(),
                pContextPaging.getPageSize(),
                pContextPaging.getPagingDirection());
        }

        return new NonPagingResultsPager();

    }

    /**
     * Returns up to pageSize rows that follow the pivot work package in query order, or precede it
     * when paging BACKWARDS. The pivot itself is never included.
     */
    static class WorkpackagePivottedResultsPager implements ResultsPager{

        private final String workpackageUuid;
        private final WorkPackageListRequest.PagingDirection pagingDirection;
        private final int pageSize;

        WorkpackagePivottedResultsPager(String pWorkpackageUuid, int pPageSize,
                                               WorkPackageListRequest.PagingDirection pPagingDirection){
            this.workpackageUuid =  pWorkpackageUuid;
            this.pagingDirection = pPagingDirection;
            this.pageSize = pPageSize;

            // Invalid arguments throw IllegalStateException. A pageSize of 0 is accepted and
            // yields an empty page.
            if(!StringUtils.hasText(this.workpackageUuid) || this.pageSize < 0 || this.pagingDirection == null){
                throw new IllegalStateException();
            }
        }

        @Override
        public List<?> pageIfRequired(Query queryToPage) {
            queryToPage.setCacheable(true);
            final List<?> results = queryToPage.list();

            // the pivot workpackage is collected first and removed afterwards
            final List<Object> collatedResultsPage = new ArrayList<>();

            // Reversing makes "before the pivot" become "after it", so one forward scan serves
            // both directions; the second reverse below restores query order.
            if(this.pagingDirection == WorkPackageListRequest.PagingDirection.BACKWARDS){
                Collections.reverse(results);
            }

            int cumulativeResultsCollated = 0;
            boolean collatingOn = false;
            String currUuid = null;
            for (final Object result : results) {

                // A row is either a WorkPackage or an Object[] whose first element is the
                // WorkPackage.
                if(result instanceof WorkPackage){
                    currUuid = ((WorkPackage)result).getUuid();
                } else if(result instanceof Object[]){
                    currUuid = ((WorkPackage)((Object[])result)[0]).getUuid();
                }

                if(currUuid.equals(this.workpackageUuid)){
                    collatingOn = true;
                }

                // The counter advances only once collating has started, so the pivot and the next
                // pageSize rows are kept. With pageSize 2, rows [A,B,C,D] and pivot B forwards,
                // this collects B,C,D, and removing B gives [C,D]. Backwards with pivot C, the
                // reversed list [D,C,B,A] yields C,B,A, then [B,A], which the final reverse turns
                // into [A,B].
                if(collatingOn && (cumulativeResultsCollated++ < (this.pageSize+1))){
                    collatedResultsPage.add(result);
                }
            }

            // If the pivot uuid never matched, nothing was collected and an empty page is
            // returned.
            if(collatedResultsPage.size() >= 1){
                collatedResultsPage.remove(0);
            }

            if(this.pagingDirection == WorkPackageListRequest.PagingDirection.BACKWARDS){
                Collections.reverse(collatedResultsPage);
            }

            return collatedResultsPage;
        }

    }

    /**
     * Pages are numbered from 1: the offset is (page - 1) * pageSize, so page 3 with size 20
     * starts at row 40 and returns at most 20 rows.
     */
    static class PageNumberBasedResultsPager implements ResultsPager{

        private final int page;
        private final int pageSize;

        PageNumberBasedResultsPager(int pPage, int pPageSize){
            this.page =  pPage;
            this.pageSize = pPageSize;

            if(this.page < 0 || this.pageSize < 0){
                throw new IllegalStateException();
            }
        }

        @Override
        public List<?> pageIfRequired(Query queryToPage) {
            queryToPage.setCacheable(true);

            final int pRecordOffsetIndex = (page - 1) * pageSize;
            queryToPage.setFirstResult(pRecordOffsetIndex);
            queryToPage.setMaxResults(pageSize);

            return queryToPage.list();
        }

    }

    /**
     * Runs the query unchanged and returns every row.
     */
    static class NonPagingResultsPager implements ResultsPager{

        @Override
        public List<?> pageIfRequired(Query queryToPage) {
            return queryToPage.list();
        }

    }
}
