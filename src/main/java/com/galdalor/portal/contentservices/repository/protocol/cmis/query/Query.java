/*
 * Mutable holder for generated HQL text and its named parameter values, filled step by step while
 * a query is built.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import java.util.HashMap;
import java.util.Map;

public class Query {
    private final StringBuilder query;
    private final Map<String, Object> values = new HashMap<>();

    public Query(String query) {
        this();
        appendQuery(query);
    }

    public Query() {
        query = new StringBuilder();
    }

    public String getQuery() {
        return query.toString();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A later value under the same parameter name replaces the earlier one.
     */
    public void addValues(String propertyName, Object value) {
        values.put(propertyName, value);
    }

    public void appendQuery(String query) {
        this.query.append(query);
    }

}
