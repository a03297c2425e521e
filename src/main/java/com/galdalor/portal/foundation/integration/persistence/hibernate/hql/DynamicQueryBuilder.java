/*
 * Builds Hibernate HQL queries for users, groups, tags or items from a Filter and a Sorter, either
 * as a paged list query or as a distinct count query. createQuery first runs DynamicQueryValidator
 * and then writes the WHERE text: property-sorter conditions first, then field, property and tag
 * filters. It then adds ORDER BY, SELECT and FROM, creates the Query on the DAO session and binds
 * every named placeholder. The three property-sorter helpers each number their aliases property0,
 * property1 and so on independently, so they must count the same definitions in the same order.
 * Binding walks the filter definitions again in the order used when writing, so placeholder names
 * line up.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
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
import com.galdalor.portal.foundation.integration.persistence.hibernate.AbstractDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.hibernate.Query;
import org.hibernate.QueryException;
import org.hibernate.Session;
import org.hibernate.engine.query.spi.ParameterMetadata;
import org.hibernate.internal.QueryImpl;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * Extends AbstractDao only to reach getSession for creating the query.
 */
public class DynamicQueryBuilder extends AbstractDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(DynamicQueryBuilder.class);

    /**
     * Creates a <code>Query</code> for a given domain object type, <code>filter</code> and <code>sorter</code>.
     *
     * @param queryClass     the domain object class for which to build the query.
     * @param pFilter        the <code>Filter</code> object.
     * @param pSorter        the <code>Sorter</code> object.
     * @param countQuery     specifies if this is a query for counting elements or finding elements.
     * @return the created <code>Query</code>
     */
    @SuppressWarnings("unchecked")
    public Query createQuery(Class queryClass, Filter pFilter, Sorter pSorter, boolean countQuery) {

        // Validation runs before any text is built, so an unsupported class or field name throws
        // FoundationIllegalArgumentException. A null filter or sorter is replaced by an empty one
        // and is not validated.
        DynamicQueryValidator.validateQueryClass(queryClass);
        Filter filter = pFilter;
        if (filter == null) {
            filter = new Filter();
        } else {
            DynamicQueryValidator.validateFilter(queryClass, filter);
        }
        Sorter sorter = pSorter;
        if (sorter == null) {
            sorter = new Sorter();
        } else {
            DynamicQueryValidator.validateSorter(queryClass, sorter);
        }

        // Only one property filter is allowed because all property filtering shares the single
        // join alias definitions1. A second one would reuse that alias.
        int propertyFilterDefinitionSize = filter.getPropertyFilterDefinitions().size();

        if (propertyFilterDefinitionSize > 1) {
            throw new FoundationIllegalArgumentException("There can only be one PropertyFilterDefinition per Filter");
        }
        // Duplicate sorters are removed in place, changing the caller's Sorter, before any alias
        // numbering depends on the list.
        if (sorter.getSorterDefinitions() != null) {
            if (sorter.getSorterDefinitions().size() > 0) {
                removeDuplicateSorterDefinitions(sorter.getSorterDefinitions());
            }
        }

        // For users, field names starting with groups are rewritten against the joined group alias
        // g instead of entity.
        boolean isUserQuery = User.class.equals(queryClass);

        boolean usePropertyFiltering = propertyFilterDefinitionSize == 1;
        boolean addGroupClause = false;

        // Initialize where query builder
        StringBuilder whereClauseBuilder = new StringBuilder(1000);

        // Construct sorter clause
        addWhereClausesForPropertySorter(sorter.getSorterDefinitions(), whereClauseBuilder);

        // Construct field filter clauses
        Collection<FieldFilterDefinition> fieldFilterDefinitions = filter.getFieldFilterDefinitions();
        // Null entries are removed from the filter's own collection, so the loop below and the
        // binding loop later see the same non-null list.
        removeNullFilterDefinitions(fieldFilterDefinitions);
        NamedParameterGenerator parameterGenerator = new NamedParameterGenerator();
        // Each definition becomes one parenthesised group joined by AND, and each value inside it
        // becomes an OR alternative. For example, field name with values {"a","b"} and an equality
        // operator gives roughly "( entity.name = :x OR entity.name = :y) AND ".
        for (FieldFilterDefinition definition : filter.getFieldFilterDefinitions()) {

            whereClauseBuilder.append("(");
            String fieldName = definition.getFieldName();
            int valueCount = 1;

            // A single non-array value counts as one value. An Object[] yields one placeholder per
            // element.
            if (definition.getValueToCompare() instanceof Object[]) {
                valueCount = ((Object[]) definition.getValueToCompare()).length;
            }

            // check if filter parameter points to a group.
            boolean isGroupsQuery = fieldName.startsWith("groups");

            for (int i = 0; i < valueCount; i++) {
                if (isUserQuery && isGroupsQuery) {
                    // prepare a group join clause.
                    addGroupClause = true;
                    String groupFieldName = "";

                    // A bare "groups" means the group name. "groups.x" means field x on the joined
                    // group g.
                    if (fieldName.equals("groups")) {
                        // replace single 'groups' with group field 'name'
                        groupFieldName = "name";
                    } else {
                        // replace the 'groups.' with ''.
                        groupFieldName = fieldName.replace("groups.", "");
                    }

                    // LIKE compares the upper-cased column. The bound value is upper-cased too,
                    // which makes the match case-insensitive.
                    if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                        whereClauseBuilder.append(' ').append(" UPPER(g.").append(groupFieldName).append(") ");
                    } else {
                        whereClauseBuilder.append(" ").append(" g.").append(groupFieldName).append(' ');
                    }
                } else {
                    // The field name is rewritten to a path through the extended item, so the
                    // filter reads the name of that item.
                    if ("extendedItemName".equals(fieldName)) {
                        // extendedItemName is mapped onto the name of the extended item
                        fieldName = "extendedItem.name";
                    }

                    if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                        whereClauseBuilder.append(" UPPER(entity.").append(fieldName).append(") ");
                    } else {
                        whereClauseBuilder.append(" entity.").append(fieldName).append(" ");
                    }
                }

                whereClauseBuilder.append(getComparisonType(definition));
                // ISNULL needs no operand, so no placeholder or OR is written for it. Every other
                // comparison gets a generated placeholder name.
                if (!FilterDefinition.ComparisonParameter.ISNULL.equals(definition.getComparisonParameter())) {
                    whereClauseBuilder.append(" :").append(parameterGenerator.generate(definition)).append(" OR");
                }
            }

            // The final " OR" (3 characters) is overwritten by the closing parenthesis and AND.
            // When no OR was written, as with ISNULL, the group is only closed.
            if (whereClauseBuilder.toString().endsWith(" OR")) {
                whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ") AND ");
            } else {
                whereClauseBuilder.append(") AND ");
            }
        }

        // Construct property filter clauses
        Collection<PropertyFilterDefinition> propertyFilterDefinitions = filter.getPropertyFilterDefinitions();
        removeNullFilterDefinitions(propertyFilterDefinitions);
        for (PropertyFilterDefinition definition : propertyFilterDefinitions) {
            // The value is a String of alternatives separated by "|". For example, "red|blue"
            // gives two conditions bound as properties<id>_0 and properties<id>_1, with the
            // property name itself bound as properties<id>.
            int valueCount = ((String) definition.getValueToCompare()).split("\\|").length;
            whereClauseBuilder.append(" ( definitions1.name = :properties").append(definition.getId()).append(" AND ( ");
            for (int i = 0; i < valueCount; i++) {
                if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                    whereClauseBuilder.append("UPPER(definitions1.value.internalValue)");
                } else {
                    whereClauseBuilder.append("definitions1.value.internalValue");
                }
                whereClauseBuilder.append(getComparisonType(definition));
                whereClauseBuilder.append(" :properties").append(definition.getId()).append('_').append(i).append(" OR ");
            }
            // The last 3 characters, "OR ", are replaced with the two closing parentheses and AND.
            whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ")) AND ");
        }

        // Construct tag filter clauses
        Collection<TagFilterDefinition> tagFilterDefinitions = filter.getTagFilterDefinitions();
        removeNullFilterDefinitions(tagFilterDefinitions);
        // Each tag filter uses its own join alias, tags<id>, so several tag filters can each match
        // a different tag row of the same entity.
        for (TagFilterDefinition definition : tagFilterDefinitions) {
            whereClauseBuilder.append("(");
            String fieldName = definition.getFieldName();
            int valueCount = 1;

            if (definition.getValueToCompare() instanceof Object[]) {
                valueCount = ((Object[]) definition.getValueToCompare()).length;
            }

            for (int i = 0; i < valueCount; i++) {
                if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
                    whereClauseBuilder.append(" UPPER(tags").append(definition.getId()).append(".tag.").append(fieldName).append(") ");
                } else {
                    whereClauseBuilder.append(" tags").append(definition.getId()).append(".tag.").append(fieldName).append(" ");
                }

                whereClauseBuilder.append(getComparisonType(definition));
                whereClauseBuilder.append(" :tags").append(definition.getId()).append("_").append(i).append(" OR ");
            }

            // The last 3 characters, "OR ", are replaced with ") AND ".
            whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ") AND ");
        }

        // Exclude blacklisted tags, once per tag join, after all tag value conditions.
        for (TagFilterDefinition definition : tagFilterDefinitions) {
            whereClauseBuilder.append(" tags").append(definition.getId()).append(".blacklist = false AND ");
        }

        // Try to remove trailing ANDs or ORs and add a WHERE clause if necessary.
        int wcbLength = whereClauseBuilder.length();
        // An empty builder means no conditions, so no WHERE keyword is added. Otherwise the
        // trailing " AND " (5 characters) is dropped before WHERE is prefixed.
        if (wcbLength > 0) {

            String readyWhereClause = whereClauseBuilder.toString();

            if (readyWhereClause.endsWith(" OR ") || readyWhereClause.endsWith(" AND ")) {
                whereClauseBuilder.delete(wcbLength - 5, wcbLength);
            }
            whereClauseBuilder.insert(0, " WHERE ");
        }

        // Construct ORDER BY clause.
        String orderByClause = "";
        // A count query gets no ORDER BY, since it returns a single number.
        if (!countQuery) {
            orderByClause = createOrderByClause(sorter.getSorterDefinitions());
        }

        // Construct SELECT clause.
        String selectClause;
        if (countQuery) {
            // DISTINCT undoes row multiplication from the joins, so each entity is counted once.
            selectClause = "SELECT COUNT(DISTINCT entity) ";
        } else {
            selectClause = "SELECT DISTINCT entity ";
        }

        // Construct FROM clause.
        StringBuilder fromClause = new StringBuilder();
        // The entity is named in HQL by the simple class name and always aliased as entity, which
        // every other clause relies on.
        fromClause.append(" FROM ").append(queryClass.getSimpleName()).append(" entity ");

        // The group join multiplies rows per group, and the DISTINCT in SELECT collapses them
        // again.
        if (addGroupClause) {
            // add group join clause.
            fromClause.append(", IN(entity.groups) g ");
        }

        // Property and tag joins exist only for item queries; users, groups and tags have none of
        // them. Fetch joins are left out of count queries because no entities are loaded there.
        if (!User.class.equals(queryClass) && !Group.class.equals(queryClass) && !Tag.class.equals(queryClass)) {
            if (!countQuery) {
                fromClause.append(" LEFT JOIN FETCH entity.propertyDefinitions definitions ");
                fromClause.append(" LEFT JOIN FETCH entity.itemTags tags ");
            }
            if (usePropertyFiltering) {
                fromClause.append(" LEFT JOIN entity.propertyDefinitions definitions1 ");
            }
            // Add tag filter joins
            for (TagFilterDefinition definition : tagFilterDefinitions) {
                fromClause.append(" LEFT JOIN entity.itemTags tags").append(definition.getId()).append(" ");
            }
        }
        // A sorter on a dotted path such as extendedItem.name needs its first segment joined under
        // the same alias. ORDER BY then writes the path unchanged, for example "LEFT JOIN FETCH
        // entity.extendedItem AS extendedItem". The list keeps two sorters on one association from
        // joining it twice.
        if (!countQuery) {
            List<SorterDefinition> order = sorter.getSorterDefinitions();
            List<String> joinedSortFields = new ArrayList<>();
            for (SorterDefinition sort : order) {
                if (sort.getFieldName().indexOf('.') != -1) {
                    String fieldName = sort.getFieldName();
                    String sortField = fieldName.substring(0, fieldName.indexOf('.'));
                    if (!joinedSortFields.contains(sortField)) {
                        fromClause.append(" LEFT JOIN FETCH entity." + sortField + " AS " + sortField);
                        joinedSortFields.add(sortField);
                    }
                }
            }
        }

        // Adds one propertyN join per property sorter, the same count and order as the propertyN
        // conditions already in the WHERE clause; a count query joins them without fetching.
        addFromClausesForPropertySorter(sorter.getSorterDefinitions(), fromClause, countQuery);

        StringBuilder queryString = new StringBuilder(1000);
        queryString.append(selectClause).append(fromClause.toString()).append(whereClauseBuilder.toString()).append(orderByClause);

        Session session = getSession();

        Query returnableQuery;
        try {
            // An unparsable query string is logged in full and then replaced by a generic runtime
            // exception, so callers never see the HQL.
            returnableQuery = session.createQuery(queryString.toString());
        } catch (QueryException e) {
            LOGGER.error(LogEvents.ERROR.INVALID_DYNAMIC_QUERY, queryString.toString());
            throw new FoundationRuntimeException("Invalid query.");
        }


        // Binding happens only now, because the placeholders exist only once the query has been
        // parsed. The sortValueN names follow the same numbering as the WHERE text.
        addPropertySorterValuesForWhereClause(returnableQuery, sorter.getSorterDefinitions());

        // The same generator instance that named the placeholders above is asked for the names
        // here, definition by definition, in the same iteration order.
        for (FieldFilterDefinition definition : filter.getFieldFilterDefinitions()) {
            Object[] valuesToCompare;
            if (definition.getValueToCompare() instanceof Object[]) {
                valuesToCompare = (Object[]) definition.getValueToCompare();
            } else {
                valuesToCompare = new Object[]{definition.getValueToCompare()};
            }
            for (int i = 0; i < valuesToCompare.length; i++) {
                // LIKE values are upper-cased and wrapped in %, for example "ab" becomes "%AB%",
                // which gives a case-insensitive contains-match against UPPER(column).
                if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
                    String valueToCompare = valuesToCompare[i].toString();
                    setParameter(returnableQuery, parameterGenerator.get(definition), "%" + valueToCompare.toUpperCase() + "%");
                } else if (!definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.ISNULL)) {
                    setParameter(returnableQuery, parameterGenerator.get(definition), valuesToCompare[i]);
                }
            }
        }

        // The split on "|" is repeated here so that the value count and the _i suffixes match
        // those written into the WHERE clause.
        for (PropertyFilterDefinition definition : propertyFilterDefinitions) {
            setParameter(returnableQuery, "properties" + definition.getId(), definition.getFieldName());
            String[] valuesToCompare = ((String) definition.getValueToCompare()).split("\\|");
            for (int i = 0; i < valuesToCompare.length; i++) {
                if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
                    String valueToCompare = valuesToCompare[i];
                    setParameter(returnableQuery, "properties" + definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
                } else {
                    setParameter(returnableQuery, "properties" + definition.getId() + '_' + i, valuesToCompare[i]);
                }
            }
        }

        for (TagFilterDefinition definition : filter.getTagFilterDefinitions()) {
            Object[] valuesToCompare;
            if (definition.getValueToCompare() instanceof Object[]) {
                valuesToCompare = (Object[]) definition.getValueToCompare();
            } else {
                valuesToCompare = new Object[]{definition.getValueToCompare()};
            }

            for (int i = 0; i < valuesToCompare.length; i++) {
                if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
                    String valueToCompare = valuesToCompare[i].toString();
                    setParameter(returnableQuery, "tags" + definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
                } else {
                    setParameter(returnableQuery, "tags" + definition.getId() + '_' + i, valuesToCompare[i]);
                }
            }
        }

        if (!countQuery) {
            // Offset and page size apply only to list queries. Null or non-positive values leave
            // Hibernate's defaults in place.
            if (filter.getOffset() != null && filter.getOffset() > 0) {
                returnableQuery.setFirstResult(filter.getOffset());
            }

            if (filter.getPageSize() != null && filter.getPageSize() > 0) {
                returnableQuery.setMaxResults(filter.getPageSize());
            }
        }

        // Every built query is marked cacheable, so its results go through Hibernate's query
        // cache.
        returnableQuery.setCacheable(true);

        return returnableQuery;
    }

    /**
     * Creates the order by clause.
     *
     * @param sorterDefinitions the sorter definitions.
     * @return the order by clause.
     */
    private String createOrderByClause(List<SorterDefinition> sorterDefinitions) {
        // With no sorter definitions, the result is ordered by entity id descending, so paging
        // stays deterministic.
        StringBuilder orderByBuilder = new StringBuilder();

        orderByBuilder.append(" ORDER BY ");

        if (!sorterDefinitions.isEmpty()) {
            int index = 0;
            for (int i = 0; i < sorterDefinitions.size(); i++) {
                SorterDefinition sorterDefinition = sorterDefinitions.get(i);

                // Property sorters take the next propertyN alias, in the same order as the WHERE
                // and FROM helpers. For example, sorters [name, a property] give "entity.name <op>
                // , property0.value.internalValue <op>". Dotted fields use the alias joined for
                // their first segment. Plain fields are prefixed with entity.
                if (sorterDefinition instanceof PropertySorterDefinition) {
                    orderByBuilder.append("property").append(index).append(".value.internalValue").append(" ");
                    index++;
                } else {
                    if (sorterDefinition.getFieldName().contains(".")) {
                        orderByBuilder.append(sorterDefinition.getFieldName()).append(" ");
                    } else {
                        orderByBuilder.append("entity.").append(sorterDefinition.getFieldName()).append(" ");
                    }
                }

                orderByBuilder.append(sorterDefinition.getSortingParameter().getOperator()).append(" ");

                if (i < sorterDefinitions.size() - 1) {
                    orderByBuilder.append(", ");
                }
            }
        } else {
            orderByBuilder.append("entity.id").append(" ");
            orderByBuilder.append(SorterDefinition.SortingParameter.DESC);
        }

        return orderByBuilder.toString();
    }

    /**
     * Adds the where clauses to enable proper property sorting.
     *
     * @param sorterDefinitions the sorter definitions.
     * @param whereClauseBuilder the where clause builder.
     */
    private void addWhereClausesForPropertySorter(List<SorterDefinition> sorterDefinitions, StringBuilder whereClauseBuilder) {
        // Each property sorter adds a condition that limits its propertyN join to rows whose name
        // matches the sorter's field name, bound as sortValueN. That way the order-by sees that
        // property's value.
        int index = 0;
        for (SorterDefinition sorterDefinition : sorterDefinitions) {
            if (sorterDefinition instanceof PropertySorterDefinition) {
                whereClauseBuilder.append("(").append(" ");
                whereClauseBuilder.append("property").append(index).append(".name").append(" ");
                whereClauseBuilder.append(FilterDefinition.ComparisonParameter.LIKE).append(" ");
                whereClauseBuilder.append(":sortValue").append(index).append(" ");
                whereClauseBuilder.append(")").append(" ");
                whereClauseBuilder.append(" AND ");
                index++;
            }
        }
    }

    /**
     * Adds the property sorter values for the where clause.
     *
     * @param query the query.
     * @param sorterDefinitions the sorter definitions.
     */
    private void addPropertySorterValuesForWhereClause(Query query, List<SorterDefinition> sorterDefinitions) {
        // Binds sortValueN to the property name, numbered in the same sequence as
        // addWhereClausesForPropertySorter.
        int index = 0;
        for (SorterDefinition sorterDefinition : sorterDefinitions) {
            if (sorterDefinition instanceof PropertySorterDefinition) {
                setParameter(query, "sortValue" + index, sorterDefinition.getFieldName());
                index++;
            }
        }
    }

    /**
     * Adds the property sorter joins to the from clause.
     *
     * @param sorterDefinitions the sorter definitions.
     * @param fromClauseBuilder the from clause builder.
     * @param countQuery true for a count query, whose joins do not fetch.
     */
    private void addFromClausesForPropertySorter(List<SorterDefinition> sorterDefinitions, StringBuilder fromClauseBuilder,
                                                 boolean countQuery) {
        // Writes one propertyN join per property sorter. The count and order must match the
        // conditions and ORDER BY entries that use the same aliases.
        int index = 0;
        for (SorterDefinition sorterDefinition : sorterDefinitions) {
            if (sorterDefinition instanceof PropertySorterDefinition) {
                fromClauseBuilder.append(countQuery ? "LEFT JOIN" : "LEFT JOIN FETCH").append(" ");
                fromClauseBuilder.append("entity.propertyDefinitions").append(" ");
                fromClauseBuilder.append("property").append(index).append(" ");
                index++;
            }
        }
    }

    /**
     * Sets the parameter on the specified {@code query}
     *
     * <p>Values that are not <code>String</code> instances are converted with
     * <code>toString()</code> when the query expects a string parameter.</p>
     *
     * @param query the query to change.
     * @param name the parameter name.
     * @param val the value of the parameter.
     */
    private void setParameter(Query query, String name, Object val) {
        // The expected type is only inspected on Hibernate's QueryImpl. For example, an Integer 42
        // bound to a parameter Hibernate types as String is passed as "42". Other Query
        // implementations get the value unchanged.
        if (query instanceof QueryImpl) {
            QueryImpl queryImpl = (QueryImpl) query;
            ParameterMetadata parameterMetadata = queryImpl.getParameterMetadata();
            Type expectedType = parameterMetadata.getNamedParameterExpectedType(name);
            if (expectedType instanceof StringType && !(val instanceof String)) {
                val = val.toString();
            }
        }
        query.setParameter(name, val);
    }

    /**
     * Removes <code>null</code> <code>FilterDefinition</code>'s from the specified collection.
     *
     * @param filterDefinitions the collection to clean up.
     */
    private void removeNullFilterDefinitions(Collection<? extends FilterDefinition> filterDefinitions) {
        // Removes entries through the iterator, so it changes the caller's collection and needs
        // one that supports removal.
        Iterator<? extends FilterDefinition> iterator = filterDefinitions.iterator();
        while (iterator.hasNext()) {
            FilterDefinition filterDefinition = iterator.next();
            if (filterDefinition == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes duplicate SorterDefinition entries, comparing field names case-insensitively.
     *
     * @param sorterDefinitions The SorterDefinitions which should be checked for duplicate references to the same field.
     */
    private void removeDuplicateSorterDefinitions(List<SorterDefinition> sorterDefinitions) {
        // Field names are compared case-insensitively, and a repeated field's sorter is removed
        // from the caller's list while it is being iterated. The first field name is recorded
        // directly. Later names are added while the recorded names are scanned.
        ListIterator<SorterDefinition> iterator = sorterDefinitions.listIterator();
        List<String> previousFieldNames = new ArrayList<>();

        while (iterator.hasNext()) {
            SorterDefinition sorterDefinition = iterator.next();

            String currentFieldName = sorterDefinition.getFieldName();

            if (currentFieldName != null && currentFieldName.length() > 0) {
                if (previousFieldNames.size() > 0) {
                    ListIterator<String> fieldNameIterator = previousFieldNames.listIterator();

                    while (fieldNameIterator.hasNext()) {
                        String previousFieldName = fieldNameIterator.next();

                        if (previousFieldName.equalsIgnoreCase(currentFieldName)) {
                            LOGGER.debug("Removed duplicate sorter for {} field", currentFieldName);
                            iterator.remove();
                            break;
                        }

                        fieldNameIterator.add(currentFieldName);
                    }
                } else {
                    previousFieldNames.add(currentFieldName);
                }
            }
        }
    }

    /**
     * Gets the comparison type for the specified <code>FilterDefinition</code>.
     *
     * @param definition the <code>FilterDefinition</code>.
     * @return the comparison type.
     */
    private String getComparisonType(FilterDefinition definition) {
        // The operator text is spliced directly into the HQL right after the field expression.
        return definition.getComparisonParameter().getOperator();
    }
}
