/*
 * Assembles an HQL query string for an entity class from a Filter and a Sorter, either selecting
 * distinct entities or counting them. buildQueryString is the only entry point. It builds the
 * where clause first, because a groups filter on a User query sets addGroupClause, which the from
 * clause then reads to join entity.groups as g. The where, from and order-by builders must agree
 * on alias names such as definitions1, tags<id>, property<n> and propertyValue<n>. Property-sorter
 * indexes count only PropertySorterDefinitions, in list order, in all three builders. The string
 * only names parameters and binds no values.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.Collection;
import java.util.List;

class QueryStringBuilder {

    /**
     * Closes a parenthesized condition group and chains the next one; every where fragment ends in
     * ' AND ', which buildWhereClause trims from the last.
     */
    private static final String CLOSING_AND = ") AND ";

    private Collection<PropertyFilterDefinition> propertyFilterDefinitions;

    private Collection<TagFilterDefinition> tagFilterDefinitions;

    private Filter filter;

    private Sorter sorter;

    private Class queryClass;

    private boolean countQuery;

    /**
     * Set by addFieldNameToFieldFilterWhereClause while the where clause is built and read by
     * buildFromClause, so the where clause must exist before the from clause.
     */
    private boolean addGroupClause;

    private boolean isUserQuery;

    private NamedParameterGenerator parameterGenerator;

    QueryStringBuilder(Class queryClass, Filter filter, Sorter sorter, boolean countQuery,
            NamedParameterGenerator parameterGenerator) {
        this.queryClass = queryClass;
        this.filter = filter;
        this.sorter = sorter;
        this.countQuery = countQuery;
        this.parameterGenerator = parameterGenerator;
        this.propertyFilterDefinitions = filter.getPropertyFilterDefinitions();
        tagFilterDefinitions = filter.getTagFilterDefinitions();
        // Only an exact User class match enables mapping groups fields to the g alias.
        isUserQuery = User.class.equals(queryClass);
        addGroupClause = false;
    }

    String buildQueryString() {
        // where clause is built first because it also determines
        // whether group information must be retrieved for user queries.
        String whereClause = buildWhereClause(); // call before building order-by

        String orderByClause = "";
        // Count queries get no ORDER BY; buildFromClause also skips the sorter fetch joins for
        // them.
        if (!countQuery) {
            orderByClause = createOrderByClause(sorter.getSorterDefinitions());
        }

        String selectClause;
        if (countQuery) {
            selectClause = "SELECT COUNT(entity) ";
        } else {
            // DISTINCT removes the duplicate entity rows that the collection joins produce.
            selectClause = "SELECT DISTINCT entity ";
        }
        String fromClause = buildFromClause(queryClass, countQuery);

        StringBuilder queryString = new StringBuilder(1000);
        queryString.append(selectClause).append(fromClause).append(whereClause)
                .append(orderByClause);

        return queryString.toString();
    }

    /**
     * Prepares the from clause. The from clause depends on the query class (e.g. <code>User</code> )
     * and whether or not
     * a count query should be prepared.
     * 
     * @param queryClass
     *            the returned entity class of the query
     * @param countQuery
     *            whether or not this is a count query
     * @return the from clause
     */
    private String buildFromClause(Class queryClass, boolean countQuery) {
        StringBuilder fromClauseBuilder = new StringBuilder();

        // The simple class name serves as entity name, aliased as entity, which every other clause
        // refers to.
        fromClauseBuilder.append(" FROM ").append(queryClass.getSimpleName()).append(" entity ");

        // remark: only one group is possible here!
        if (addGroupClause) {
            // Referenced by the g.<field> conditions written for groups filters on User queries.
            fromClauseBuilder.append(", IN(entity.groups) g ");
        }

        // User, Group and Tag get none of the property or tag joins below.
        if (!(User.class.equals(queryClass) || Group.class.equals(queryClass)
                || Tag.class.equals(queryClass))) {
            if (!countQuery) {
                // Fetch joins load properties, their localized values and tags along with the
                // entity; count queries leave them off, because their select returns no entity.
                fromClauseBuilder.append(" LEFT JOIN FETCH entity.propertyDefinitions definitions ");
                fromClauseBuilder
                        .append(" LEFT JOIN FETCH definitions.localizedValues propertyValues ");

                fromClauseBuilder.append(" LEFT JOIN FETCH entity.itemTags tags ");
            }

            // The definitions1 and propertyValues1 aliases used by the property filter conditions
            // are joined only when exactly one property filter is present.
            if (propertyFilterDefinitions.size() == 1) {
                fromClauseBuilder.append(" LEFT JOIN entity.propertyDefinitions definitions1 ");
                fromClauseBuilder.append(" LEFT JOIN definitions1.localizedValues propertyValues1 ");
            }

            // Each tag filter gets its own join tags<id>, so each filter's conditions apply to a
            // separately joined tag row.
            for (TagFilterDefinition definition : tagFilterDefinitions) {
                fromClauseBuilder.append(" LEFT JOIN entity.itemTags tags")
                        .append(definition.getId()).append(" ");
            }
        }

        addFromClausesForSorterDefinitions(countQuery, fromClauseBuilder);

        return fromClauseBuilder.toString();
    }

    private void addFromClausesForSorterDefinitions(boolean countQuery,
            StringBuilder fromClauseBuilder) {
        if (!countQuery) {
            List<SorterDefinition> order = sorter.getSorterDefinitions();
            for (SorterDefinition sort : order) {
                // A dotted sort field such as extendedItem.name fetch-joins entity.extendedItem AS
                // extendedItem, so that the verbatim name in ORDER BY resolves.
                if (sort.getFieldName().indexOf('.') != -1) {
                    String fieldName = sort.getFieldName();
                    String sortField = fieldName.substring(0, fieldName.indexOf('.'));
                    fromClauseBuilder.append(" LEFT JOIN FETCH entity." + sortField + " AS "
                            + sortField + " ");
                }
            }
        }

        // This loop runs for count queries too, because buildWhereClause always adds
        // property-sorter name conditions that reference property<n>.
        int index = 0;
        // Count queries use plain joins; other queries use fetch joins.
        String joinType = countQuery ? "LEFT JOIN " : "LEFT JOIN FETCH ";
        for (SorterDefinition sorterDefinition : sorter.getSorterDefinitions()) {
            if (sorterDefinition instanceof PropertySorterDefinition) {
                fromClauseBuilder.append(joinType).append("entity.propertyDefinitions property")
                        .append(index).append(" ");
                fromClauseBuilder.append(joinType).append("property").append(index)
                        .append(".localizedValues propertyValue").append(index).append(" ");
                // Counts only property sorters, matching the numbering in
                // addWhereClausesForPropertySorter and createOrderByClause.
                index++;
            }
        }
    }

    /**
     * Build the where clause for the query. The where-clause depends on the filters defined with
     * the Filter object. If this query is for users, group filters mark that an additional group
     * join is needed in the from clause.
     * 
     * @return the where clause
     */
    private String buildWhereClause() {
        StringBuilder whereClauseBuilder = new StringBuilder(1000);
        // Fragments are appended in this order, each ending in ' AND '.
        addWhereClausesForPropertySorter(sorter.getSorterDefinitions(), whereClauseBuilder);
        addWhereClausesForFieldFilterDefinitions(whereClauseBuilder);
        addWhereClausesForPropertyFilterDefinitions(whereClauseBuilder);
        addWhereClausesForTagFilterDefinitions(whereClauseBuilder);

        int wcbLength = whereClauseBuilder.length();
        // With no filters and no property sorters, the result is an empty string, and the query
        // has no WHERE.
        if (wcbLength > 0) {
            String readyWhereClause = whereClauseBuilder.toString();
            // Removes the ' AND ' left by the last fragment; for example, '(
            // UPPER(entity.username) <op> :p) AND ' becomes ' WHERE ( UPPER(entity.username) <op>
            // :p)'.
            if (readyWhereClause.endsWith(" OR ") || readyWhereClause.endsWith(" AND ")) {
                whereClauseBuilder.delete(wcbLength - 5, wcbLength);
            }
            whereClauseBuilder.insert(0, " WHERE ");
        }
        return whereClauseBuilder.toString();
    }

    private void addWhereClausesForTagFilterDefinitions(StringBuilder whereClauseBuilder) {
        for (TagFilterDefinition definition : tagFilterDefinitions) {
            whereClauseBuilder.append("(");

            String fieldName = definition.getFieldName();
            int valueCount = 1;
            // An Object[] value yields one OR-ed alternative per element; any other value counts
            // as one.
            if (definition.getValueToCompare() instanceof Object[]) {
                valueCount = ((Object[]) definition.getValueToCompare()).length;
            }

            for (int i = 0; i < valueCount; i++) {
                // LIKE compares the upper-cased column; the bound value is not altered here.
                if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                    whereClauseBuilder.append(" UPPER(tags").append(definition.getId()).append(".tag.")
                            .append(fieldName).append(") ");
                } else {
                    whereClauseBuilder.append(" tags").append(definition.getId()).append(".tag.")
                            .append(fieldName).append(" ");
                }

                whereClauseBuilder.append(getComparisonType(definition));
                // Parameters are named tags<id>_<i>, with one per value.
                whereClauseBuilder.append(" :tags").append(definition.getId()).append("_")
                        .append(i).append(" OR ");
            }

            // Replaces the trailing 'OR ' with ') AND '; for id 5 with two values the fragment is
            // '( tags5.tag.name <op> :tags5_0 OR  tags5.tag.name <op> :tags5_1 ) AND '.
            whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(),
                    CLOSING_AND);
        }

        // A second pass requires each tag filter's joined row to have blacklist false.
        for (TagFilterDefinition definition : tagFilterDefinitions) {
            whereClauseBuilder.append(" tags").append(definition.getId()).append(".blacklist = ")
                    .append("false AND ");
        }
    }

    private void addWhereClausesForPropertyFilterDefinitions(StringBuilder whereClauseBuilder) {
        for (PropertyFilterDefinition definition : propertyFilterDefinitions) {
            // Values arrive as one String separated by '|', so 'red|blue' gives two values, and a
            // value without '|' counts as one.
            int valueCount = ((String) definition.getValueToCompare()).split("\\|").length;
            // The property name is bound to :properties<id> and each value to :properties<id>_<i>.
            whereClauseBuilder.append(" ( definitions1.name = :properties").append(definition.getId())
                    .append(" AND ( ");

            // Each value may match either the localized value or the definition's own
            // propertyValue, so 'red|blue' yields four OR-ed comparisons.
            String[] valueFields = new String[] { "propertyValues1.value",
                    "definitions1.propertyValue" };

            for (int i = 0; i < valueCount; i++) {
                for (String valueField : valueFields) {
                    if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                        whereClauseBuilder.append("UPPER(" + valueField + ")");
                    } else {
                        whereClauseBuilder.append(valueField);
                    }
                    whereClauseBuilder.append(getComparisonType(definition));
                    whereClauseBuilder.append(" :properties").append(definition.getId()).append('_')
                            .append(i).append(" OR ");
                }
            }

            // Closes both the inner value group and the outer group, ending in ')) AND '.
            whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(),
                    ")" + CLOSING_AND);
        }
    }

    private void addWhereClausesForFieldFilterDefinitions(StringBuilder whereClauseBuilder) {
        for (FieldFilterDefinition definition : filter.getFieldFilterDefinitions()) {
            whereClauseBuilder.append("(");

            String fieldName = definition.getFieldName();
            int valueCount = 1;
            if (definition.getValueToCompare() instanceof Object[]) {
                valueCount = ((Object[]) definition.getValueToCompare()).length;
            }

            // Field names starting with 'groups' are mapped to the g alias, but only in User
            // queries.
            boolean isGroupsQuery = fieldName.startsWith("groups");
            for (int i = 0; i < valueCount; i++) {
                // Each value repeats the field expression and operator, and
                // parameterGenerator.generate names one parameter per value, in order.
                addFieldNameToFieldFilterWhereClause(whereClauseBuilder, definition, isGroupsQuery);
                whereClauseBuilder.append(getComparisonType(definition));
                if (!FilterDefinition.ComparisonParameter.ISNULL.equals(definition.getComparisonParameter())) { // ISNULL
                    // does
                    // not
                    // require
                    // a
                    // parameter
                    whereClauseBuilder.append(" :").append(
                            parameterGenerator.generate(definition));
                    whereClauseBuilder.append(" OR");
                }
            }

            // An ISNULL filter leaves no ' OR', so ') AND ' is appended instead, giving '(
            // entity.x <op>) AND '.
            if (whereClauseBuilder.toString().endsWith(" OR")) {
                whereClauseBuilder.replace(whereClauseBuilder.length() - 3,
                        whereClauseBuilder.length(), CLOSING_AND);
            } else {
                whereClauseBuilder.append(CLOSING_AND);
            }
        }
    }

    private void addFieldNameToFieldFilterWhereClause(StringBuilder whereClauseBuilder,
            FieldFilterDefinition definition, boolean isGroupsQuery) {
        String originalFieldName = definition.getFieldName();

        if (isUserQuery && isGroupsQuery) {
            // Tells buildFromClause to join entity.groups as g.
            addGroupClause = true;
            String groupFieldName = "";
            // 'groups' alone compares the group's name; 'groups.x' compares g.x.
            if ("groups".equals(originalFieldName)) {
                groupFieldName = "name";
            } else {
                groupFieldName = originalFieldName.replace("groups.", "");
            }

            if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                whereClauseBuilder.append(' ').append(" UPPER(").append("g").append(".")
                        .append(groupFieldName).append(") ");
            } else {
                whereClauseBuilder.append(" ").append(" g").append(".").append(groupFieldName)
                        .append(' ');
            }
        } else {
            // Map extendedItemName to the nested extendedItem.name path
            if ("extendedItemName".equals(originalFieldName)) {
                // Other fields are used as they stand, as entity.<field> paths.
                originalFieldName = "extendedItem.name";
            }

            if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                whereClauseBuilder.append(" UPPER(").append("entity").append(".")
                        .append(originalFieldName).append(") ");
            } else {
                whereClauseBuilder.append(" ").append("entity").append(".")
                        .append(originalFieldName).append(" ");
            }
        }
    }

    /**
     * Prepare an order by clause for the query.
     * 
     * @param sorterDefinitions
     *            the sorter definitions to order by
     * @return the order by clause
     */
    private String createOrderByClause(List<SorterDefinition> sorterDefinitions) {
        StringBuilder orderByBuilder = new StringBuilder();
        orderByBuilder.append(" ORDER BY ");

        if (!sorterDefinitions.isEmpty()) {
            int index = 0;
            for (int i = 0; i < sorterDefinitions.size(); i++) {
                SorterDefinition sorterDefinition = sorterDefinitions.get(i);
                if (sorterDefinition instanceof PropertySorterDefinition) {
                    // A property sorter orders first by property<n>.propertyValue, then by
                    // propertyValue<n>.value, with the sorter's operator after both.
                    orderByBuilder.append("property").append(index).append(".").append(
                            "propertyValue").append(" ");
                    orderByBuilder.append(sorterDefinition.getSortingParameter().getOperator())
                            .append(", ");
                    orderByBuilder.append("propertyValue").append(index).append(".").append("value")
                            .append(" ");
                    index++;
                } else if (sorterDefinition.getFieldName().contains(".")) {
                    // Dotted names are used as they stand and rely on the alias joined in
                    // addFromClausesForSorterDefinitions.
                    orderByBuilder.append(sorterDefinition.getFieldName()).append(" ");
                } else {
                    orderByBuilder.append("entity").append(".")
                            .append(sorterDefinition.getFieldName()).append(" ");
                }
                orderByBuilder.append(sorterDefinition.getSortingParameter().getOperator())
                        .append(" ");

                if (i < sorterDefinitions.size() - 1) {
                    orderByBuilder.append(", ");
                }
            }
        } else {
            // no sorter definitions: order by entity id descending
            orderByBuilder.append("entity.id").append(" ");
            // SortingParameter.DESC is appended through its toString, not through getOperator.
            orderByBuilder.append(SorterDefinition.SortingParameter.DESC);
        }
        return orderByBuilder.toString();
    }

    /**
     * For each property sorter, appends '( property<n>.name', the LIKE constant's text,
     * ':sortValue<n> )' and ' AND '. This restricts each joined property<n> to the sorted
     * property's name.
     */
    private void addWhereClausesForPropertySorter(List<SorterDefinition> sorterDefinitions,
            StringBuilder whereClauseBuilder) {
        int index = 0;
        for (SorterDefinition sorterDefinition : sorterDefinitions) {
            if (sorterDefinition instanceof PropertySorterDefinition) {
                whereClauseBuilder.append("(").append(" ");
                whereClauseBuilder.append("property").append(index).append(".").append("name")
                        .append(" ");
                whereClauseBuilder.append(FilterDefinition.ComparisonParameter.LIKE).append(" ");
                whereClauseBuilder.append(":sortValue").append(index).append(" ");
                whereClauseBuilder.append(")").append(" ").append(" AND ");
                index++;
            }
        }
    }

    /**
     * Shared by the field, property and tag filters; the operator text comes from the definition's
     * comparison parameter.
     */
    private String getComparisonType(FilterDefinition definition) {
        return definition.getComparisonParameter().getOperator();
    }
}
