package com.galdalor.portal.foundation.business.integration.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL query with the values of its "?" placeholders, in the order they appear in the query.
 */
public class SqlParameters {

    private String query;

    /**
     * Starts as an empty list, not null. The getter and setter hand over the list object itself,
     * so callers share it.
     */
    private List<String> params = new ArrayList<String>();

    public String getQuery() {
        return query;
    }

    public void setQuery(String pQuery) {
        this.query = pQuery;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> pParams) {
        this.params = pParams;
    }
}
