/*
 * Builds an HQL string piece by piece together with a map of named parameters, then turns both
 * into a Hibernate Query. Callers chain SELECT, FROM, WHERE, AND, OR and ORDER_BY, or pass a
 * collection of search Filters to appendFilters, which matches each one to a constant of an
 * HQueryFilter enum. Each clause writes a ':name' placeholder and stores its value alongside. The
 * text and the map are read only when getHQL, getQuery or list is called, so all appends must
 * happen first.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

public class HQuery {
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(HQuery.class);

    /**
     * The keyword constants start with a space, so the text builds up with leading blanks that
     * getHQL trims; fragments passed to append(String) are joined exactly as given, with no
     * separator added.
     */
    private StringBuilder hql = new StringBuilder();
    /**
     * Keyed by placeholder name; a second value for the same name overwrites the first, so two
     * clauses built from the same alias and filter name share one bound value.
     */
    private HashMap<String, Object> params = new HashMap<String, Object>();

    private static final String SELECT = "SELECT ";
    private static final String FROM = " FROM ";
    private static final String WHERE = " WHERE ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    private static final String ORDER_BY = " ORDER BY ";

    /**
     * Stays null until appendWhere runs or appendFilters first scans the text; once set it is
     * kept, and only appendWhere changes it afterwards.
     */
    private Boolean hasWhere;

    /**
     * @param param parameter name
     * @param val   value or Filter object
     * @return this query for easy concatenation
     */
    public HQuery addParameter(String param, Object val) {
        // A Filter is stored as its converted value rather than as itself, and an invalid one
        // stores nothing.
        if (val instanceof Filter) {
            Filter filter = (Filter) val;
            if (filter.isValid()) {
                // A Filter whose type is neither STRING nor DATE maps to null and, like any null
                // value, is not stored.
                Object value = getFilterValue(filter);
                if (value != null) {
                    params.put(param, value);
                }
            }
        } else {
            if (val != null) {
                params.put(param, val);
            }
        }
        return this;
    }

    public HQuery append(String s) {
        hql.append(s);
        return this;
    }

    public HQuery append(String param, Object val) {
        addParameter(param, val);
        // Writes the name exactly as given, with no leading colon or space added.
        hql.append(param);
        return this;
    }

    public HQuery append(HQueryFilter parameter, Object val) {
        // Example: alias "u", filter name "Status" and field name "status" give the placeholder
        // "ustatus" and the text " u.status " followed by whatever the operator builds from
        // ":ustatus".
        String param = getParameterName(parameter);
        addParameter(param, val);
        hql.append(' ')
                .append(getFieldName(parameter))
                .append(' ')
                .append(parameter.getOperator().append(':' + param));
        return this;
    }

    public HQuery append(HQueryFilter parameter, Filter filter) {
        // Passes the Filter itself on as the value, which addParameter then unwraps, and uses the
        // constant's own operator.
        append(parameter, parameter.getOperator(), filter);
        return this;
    }

    public HQuery append(HQueryFilter parameter, HQueryOperator operator, Object val) {
        String param = getParameterName(parameter);
        addParameter(param, val);
        hql.append(' ')
                .append(getFieldName(parameter))
                .append(' ')
                .append(operator.append(':' + param));
        return this;
    }

    public HQuery appendField(HQueryFilter parameter) {
        append(getFieldName(parameter));
        return this;
    }

    public HQuery appendParameter(HQueryFilter parameter, Object val) {
        String param = getParameterName(parameter);
        addParameter(param, val);
        // Writes only ':name', with no field or operator, for clauses whose surrounding text the
        // caller builds.
        hql.append(':')
                .append(param);
        return this;
    }

    public List list(Session session) {
        Query query = getQuery(session);
        return query.list();
    }

    public String getHQL() {
        // Trimming removes the leading space left by the first keyword, so FROM(...) on its own
        // yields "FROM ...".
        return hql.toString().trim();
    }

    public Query getQuery(Session session) {
        Query query = session.createQuery(getHQL());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Values are never null here because addParameter drops nulls; a Collection is bound
            // as a list so that it can expand an IN placeholder.
            if (Collection.class.isAssignableFrom(param.getValue().getClass())) {
                query.setParameterList(param.getKey(), (Collection) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query;
    }

    private static String getParameterName(HQueryFilter parameter) {
        return getParameterName(parameter.getTableAlias(), parameter.getFilterName());
    }

    private static String getParameterName(String tableAlias, String columnName) {
        if (tableAlias != null) {
            // Lower-casing makes the name independent of the case of the alias and the filter
            // name, e.g. "U" and "Name" both give "uname".
            return (tableAlias + columnName).toLowerCase();
        } else {
            return (columnName).toLowerCase();
        }
    }

    private static String getFieldName(HQueryFilter parameter) {
        return getFieldName(parameter.getTableAlias(), parameter.getFieldName());
    }

    private static String getFieldName(String tableAlias, String columnName) {
        if (tableAlias != null) {
            // Unlike the parameter name, the field keeps its case and is joined to the alias with
            // a dot, e.g. "u.name".
            return tableAlias + '.' + columnName;
        } else {
            return columnName;
        }
    }

    public HQuery appendFilters(Class<? extends HQueryFilter> enumClass, Collection<Filter> filters) {
        // Computed once, on the first call, by searching the upper-cased text for " WHERE "; later
        // calls reuse the result.
        if (hasWhere == null) {
            hasWhere = hql.toString().toUpperCase().contains(WHERE);
        }
        // A class that is not an enum has no constants to match, so nothing is appended.
        if (enumClass.isEnum()) {
            for (Filter filter : filters) {

                //Check the enum is part of the filters implemented, if not a valid filter, don't process any further
                HQueryFilter filterData = null;
                // A linear search compares each constant's filter name with the filter's name; a
                // filter that names no constant, or an invalid filter, adds no clause.
                for (HQueryFilter enumVal : enumClass.getEnumConstants()) {
                    if (enumVal.getFilterName().equals(filter.getName())) {
                        filterData = enumVal;
                        break;
                    }
                }
                if (filterData != null && filter.isValid()) {
                    // The first accepted filter opens the WHERE clause, which sets hasWhere, so
                    // each later filter is joined with AND.
                    if (hasWhere) {
                        this.append(AND);
                    } else {
                        appendWhere();
                    }
                    // The constant may write its own clause and return true; otherwise the default
                    // "field operator :name" clause is built from the converted value.
                    boolean isAltered = filterData.alterQuery(this, filter);
                    if (!isAltered) {
                        Object value = getFilterValue(filter);
                        this.append(filterData, value);
                    }
                }
            }
        }
        return this;
    }

    private static Object getFilterValue(Filter filter) {
        if (filter.isValid()) {
            switch (filter.getType()) {
                case STRING:
                    return filter.getValue();
                case DATE:
                    // A DATE filter's parsed value is cast to Date and wrapped in a Calendar for
                    // binding.
                    Calendar calendar = Calendar.getInstance();
                    Date date = (Date) filter.getParsedValue();
                    calendar.setTime(date);
                    return calendar;
                default:
                    LOGGER.warn(LogEvents.WARN.UNSUPPORTED_FILTER_TYPE, filter.getName(), filter.getType());
                    break;
            }
        }
        return null;
    }


    public HQuery SELECT(String sql) {
        append(SELECT);
        append(sql);
        return this;
    }

    public HQuery FROM(String sql) {
        append(FROM);
        append(sql);
        return this;
    }

    public HQuery WHERE(HQueryFilter parameter, Object val) {
        // Only the flag is checked, not the text: a null or false flag opens a new WHERE, and true
        // joins with AND.
        if (hasWhere != null && hasWhere) {
            this.append(AND);
        } else {
            appendWhere();
        }
        append(parameter, val);
        return this;
    }

    private void appendWhere() {
        append(WHERE);
        hasWhere = true;
    }

    public HQuery AND(String sql) {
        append(AND);
        append(sql);
        return this;
    }

    public HQuery AND(HQueryFilter parameter, Object val) {
        // Always writes AND, whether or not a WHERE has been opened.
        append(AND);
        append(parameter, val);
        return this;
    }

    public HQuery AND(HQueryFilter parameter, Filter val) {
        // An invalid filter gives no value and, as in appendFilters, writes no clause; nor does
        // one of an unsupported type, which would leave its placeholder unbound.
        Object value = getFilterValue(val);
        if (value != null) {
            this.append(AND);
            this.append(parameter, value);
        }
        return this;
    }

    public HQuery OR(String sql) {
        append(OR);
        append(sql);
        return this;
    }

    public HQuery OR(HQueryFilter parameter, Filter val) {
        // Like the Filter overload of AND, this writes nothing when the filter gives no value.
        Object value = getFilterValue(val);
        if (value != null) {
            this.append(OR);
            this.append(parameter, value);
        }
        return this;
    }

    public HQuery ORDER_BY(String sql) {
        append(ORDER_BY);
        append(sql);
        return this;
    }


}
