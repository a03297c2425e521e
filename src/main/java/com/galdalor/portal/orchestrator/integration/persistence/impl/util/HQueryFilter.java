/*
 * Contract for a named filter that ties a table alias, field and HQueryOperator to changes made on
 * an HQuery via alterQuery.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl.util;

import com.galdalor.portal.orchestrator.domain.search.Filter;

public interface HQueryFilter {

    String getFilterName();

    String getFieldName();

    String getTableAlias();

    HQueryOperator getOperator();

    boolean alterQuery(HQuery query, final Filter filter);
}
