/*
 * Translates a parsed CMIS query into an HQL string plus named parameters over one persisted
 * entity, whose properties are rows of its propertyData collection. generateQueryMapping assembles
 * the text in a fixed order: SELECT columns, FROM entries, one inner join of propertyData per AND
 * branch carrying the WHERE predicates in its with-clause, one join per ORDER BY item, a where
 * clause filtering type, repository and version, then the order by list. A CountingContext passed
 * through the recursive WHERE walk numbers join aliases and parameter names so none repeat.
 * Instances come only from the two static factories.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.TypeHierarchyHelper;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.server.support.query.CmisQueryException;
import org.apache.chemistry.opencmis.server.support.query.CmisSelector;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;
import org.apache.chemistry.opencmis.server.support.query.QueryUtilStrict;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class HibernateQueryBuilderImpl implements QueryBuilder {

    /**
     * Logs the null-query case in generateQueryMapping before it throws.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(HibernateQueryBuilderImpl.class);
    private static final String SUPPORTED_PREDICATE_IN = "in";
    /**
     * Compared against the lower-cased node text, so IS_NULL and is_null both match.
     */
    private static final String[] SUPPORTED_PREDICATE_NULL = new String[] { "is_null", "is_not_null" };
    private static final String[] QUERY_CONDITIONAL_OPERATORS = { "and", "or", "not" };
    private static final String QUERY_CONDITIONAL_OPERATOR_AND = "and";
    private static final String QUERY_CONDITIONAL_OPERATOR_OR = "or";
    private static final String QUERY_CONDITIONAL_OPERATOR_NOT = "not";
    private static final String QUERY_ORDER_ASCENDING = "asc";
    private static final String QUERY_ORDER_DESCENDING = "desc";
    /**
     * Keys of the two-entry map built by createOrderBy: the joins go before the where keyword, the
     * sort list goes at the very end.
     */
    private static final String QUERY_ORDER_BY_JOIN_KEY = "join";
    private static final String QUERY_ORDER_BY_CLAUSE_KEY = "order";
    /**
     * Type definitions searched by typesInHierarchy to expand the main FROM type into itself and
     * its subtypes.
     */
    private Collection<TypeDefinitionContainer> knownTypes;
    /**
     * Null means no repository filter is added, so the query spans every repository.
     */
    private final String repositoryId;

    private HibernateQueryBuilderImpl(String repositoryId, Collection<TypeDefinitionContainer> knownTypes) {
        this.knownTypes = knownTypes;
        this.repositoryId = repositoryId;
    }

    public static QueryBuilder create(String repositoryId, Collection<TypeDefinitionContainer> knownTypes) {
        // Spring's Assert throws IllegalArgumentException here, so a null id can never reach the
        // constructor through this path.
        Assert.notNull(repositoryId, "Repository is required, use Query#createForAllRepositories instead.");
        return new HibernateQueryBuilderImpl(repositoryId, knownTypes);
    }

    public static QueryBuilder createForAllRepositories(Collection<TypeDefinitionContainer> knownTypes) {
        // The null repository id makes generateQueryMapping skip the repositoryId predicate.
        return new HibernateQueryBuilderImpl(null, knownTypes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Query generateQuery(QueryUtilStrict queryUtil, Boolean showAllVersions) {
        // Unlike the one-argument overload, this one does not check queryUtil for null before
        // using it.
        return generateQueryMapping(queryUtil.getQueryObject(), queryUtil.getWalker().getWherePredicateTree(),
                showAllVersions);
    }

    @Override
    public Query generateQuery(QueryUtilStrict queryUtil) {
        if (queryUtil == null) {
            throw new CmisQueryException("QueryUtil cannot be null");
        }
        // Without an explicit flag every version is included, so no isLatestVersion filter is
        // written.
        return generateQueryMapping(queryUtil.getQueryObject(), queryUtil.getWalker().getWherePredicateTree(), true);
    }

    private Query generateQueryMapping(QueryObject queryObj, Tree whereTree, Boolean showAllVersions) {
        if (queryObj != null) {
            StringBuilder queryString = new StringBuilder("SELECT ");
            TypeDefinition mainFromName = queryObj.getMainFromName();
            // Expects a prefixed query name: for cmis:folder the alias is folder, and that alias
            // prefixes every column, join and filter below.
            String alias = mainFromName.getQueryName().split(":")[1];

            String selectClause = createSelectClause(alias, queryObj.getSelectReferences());
            queryString.append(selectClause);
            queryString.append(" FROM ");
            String fromClause = createFromClause(queryObj.getTypes());
            queryString.append(fromClause);

            Query query = new Query(queryString.toString());
            StringBuilder where = new StringBuilder();
            CountingContext ctx = new CountingContext();

            // The first predicate join always uses alias property0, because ctx.property starts at
            // zero; each AND branch later opens property1, property2 and so on.
            if (whereTree != null) {
                where.append(String.format(" join %s.propertyData property%s with ", alias, ctx.property));

                createWhereClause(queryObj.getWhereReferences(), whereTree, alias, query, where, ctx);
            }

            List<QueryObject.SortSpec> sortSpecs = queryObj.getOrderBys();
            Map<String, String> orderBy = createOrderBy(sortSpecs, alias);
            // Order-by joins are appended after the predicate joins but before the where keyword,
            // since HQL needs every join ahead of WHERE.
            if (!orderBy.isEmpty()) {
                where.append(orderBy.get(QUERY_ORDER_BY_JOIN_KEY));
                for (int i = 0; i < sortSpecs.size(); i++) {
                    // Index i matches the propertyData0, propertyData1 aliases createOrderBy
                    // numbered in the same list order, so each join is bound to its sort
                    // property's query name.
                    query.addValues("propertyData" + i + "QueryName", sortSpecs.get(i).getSelector().getName());
                }
            }

            where.append(" where 1 = 1");

            // For any main type other than cmis:document the objectTypeId must be the type or one
            // of its subtypes, so querying a parent type also returns objects of its subtypes.
            if (!mainFromName.getQueryName().toLowerCase().equals("cmis:document")) {
                where.append(String.format(" and %s.objectTypeId IN (:objectId)", alias));
                List<String> fromTypes = typesInHierarchy(queryObj.getMainFromName());
                query.addValues("objectId", fromTypes);
            }

            if (repositoryId != null) {
                where.append(String.format(" and %s.repositoryId=:repositoryId", alias));
                query.addValues("repositoryId", repositoryId);
            }

            // Unboxes the Boolean; when false only rows flagged as latest version are returned.
            if (!showAllVersions) {
                where.append(String.format(" and %s.isLatestVersion='true'", alias));
            }

            if (!orderBy.isEmpty()) {
                where.append(orderBy.get(QUERY_ORDER_BY_CLAUSE_KEY));
            }

            // The final text looks like SELECT document.name FROM <entity class> document join
            // document.propertyData property0 with ... where 1 = 1 and
            // document.repositoryId=:repositoryId, with named parameters held in the query's value
            // map.
            query.appendQuery(where.toString());

            return query;
        } else {
            LOGGER.error(LogEvents.ERROR.NULL_QUERY_WHILE_GENERATING_QUERY_MAPPING);

            throw new CmisQueryException("Query cannot be null");
        }
    }

    /**
     * Returns an empty map for a null or empty sort list, which the caller uses to skip both
     * order-by parts.
     */
    private Map<String, String> createOrderBy(List<QueryObject.SortSpec> orderBys, String alias) {
        Map<String, String> orderBy = new HashMap<>();

        StringBuilder orderByJoin = new StringBuilder();

        if (orderBys != null && !orderBys.isEmpty()) {
            int joinAliasIncremental = 0;
            // For sorts cmis:name ascending then cmis:creationDate descending, this grows to "
            // order by propertyData0.value asc,propertyData1.value desc," and the trailing comma
            // is stripped below.
            StringBuilder ascDescFragment = new StringBuilder(" order by ");

            for (QueryObject.SortSpec sortSpec : orderBys) {
                // A separate alias family from the property joins of the WHERE walk, so sort joins
                // never collide with predicate joins.
                String joinAlias = "propertyData" + joinAliasIncremental;

                String orderByFragment = createOrderByFragment(alias, sortSpec, joinAlias);
                String ascDescFragmentString = createAscDescFragment(sortSpec, joinAlias);

                ascDescFragment.append(ascDescFragmentString);
                orderByJoin.append(orderByFragment);

                joinAliasIncremental++;
            }
            String orderByFragment;
            orderByFragment = ascDescFragment.toString();
            orderByFragment = StringUtils.stripEnd(orderByFragment, ",");

            orderBy.put(QUERY_ORDER_BY_JOIN_KEY, orderByJoin.toString());
            orderBy.put(QUERY_ORDER_BY_CLAUSE_KEY, orderByFragment);
        }

        return orderBy;
    }

    private String createOrderByFragment(String alias, QueryObject.SortSpec sortSpec, String joinAlias) {
        StringBuilder orderBy = new StringBuilder();

        // Each sort key needs its own join that picks the property row whose queryName equals the
        // bound parameter, so the row's value can be sorted on.
        orderBy.append(" join ").append(alias).append(".propertyData ").append(joinAlias)
                .append(" with ").append(joinAlias).append(".queryName = :");

        orderBy.append(joinAlias).append("QueryName");
        orderBy.append(" ");
        return orderBy.toString();
    }

    private String createAscDescFragment(QueryObject.SortSpec sortSpec, String joinAlias) {
        StringBuilder ascDescFragment = new StringBuilder();

        ascDescFragment.append(joinAlias).append(".value");
        ascDescFragment.append(" ");
        // Every fragment ends with a comma so fragments can be concatenated; createOrderBy removes
        // the last one.
        if (sortSpec.isAscending()) {
            ascDescFragment.append(QUERY_ORDER_ASCENDING);
        } else {
            ascDescFragment.append(QUERY_ORDER_DESCENDING);
        }
        ascDescFragment.append(",");

        return ascDescFragment.toString();
    }

    /**
     * Collects the ids of the definitions TypeHierarchyHelper returns as the down hierarchy of the
     * type, taken from knownTypes, for the objectTypeId IN list.
     */
    private List<String> typesInHierarchy(TypeDefinition type) {
        List<TypeDefinition> defs = TypeHierarchyHelper.getDownHierarchyForType(type, knownTypes);
        List<String> ids = new ArrayList<>(defs.size());
        for (TypeDefinition def : defs) {
            ids.add(def.getId());
        }
        return ids;
    }

    /**
     * Walks the WHERE tree recursively. OR joins two conditions on the same property alias, while
     * AND opens a new inner join so each side matches its own property row.
     */
    private void createWhereClause(List<CmisSelector> whereReferences, Tree whereTree, String alias, Query query,
            StringBuilder where, CountingContext ctx) {

        // Writes nothing when there are no where references, so the join opened by the caller gets
        // no condition from this walk.
        if (whereReferences != null && !whereReferences.isEmpty()) {

            if (QUERY_CONDITIONAL_OPERATOR_OR.equals(whereTree.getText().toLowerCase())) {
                // Both OR sides reuse the current ctx.property alias, so they test the same
                // property row.
                createWhereClause(whereReferences, whereTree.getChild(0), alias, query, where, ctx);

                where.append(" OR ");

                createWhereClause(whereReferences, whereTree.getChild(1), alias, query, where, ctx);

            } else if (QUERY_CONDITIONAL_OPERATOR_AND.equals(whereTree.getText().toLowerCase())) {
                createWhereClause(whereReferences, whereTree.getChild(0), alias, query, where, ctx);

                // Raising the alias before recursing makes the right-hand AND condition apply to a
                // new property row; for a = 'x' AND b = 'y' the left uses property0 and the right
                // property1, each with its own join.
                ctx.property++;

                where.append(String.format(" join %s.propertyData property%s with ", alias, ctx.property));

                createWhereClause(whereReferences, whereTree.getChild(1), alias, query, where, ctx);

            } else if (QUERY_CONDITIONAL_OPERATOR_NOT.equals(whereTree.getText().toLowerCase())) {
                where.append("NOT ");

                createWhereClause(whereReferences, whereTree.getChild(0), alias, query, where, ctx);
            } else if (SUPPORTED_PREDICATE_IN.equalsIgnoreCase(whereTree.getText())) {
                getWhereValues(whereTree, where, query, ctx);

            } else if (ArrayUtils.contains(SUPPORTED_PREDICATE_NULL, whereTree.getText().toLowerCase())) {
                getWhereNull(whereTree, where, query, ctx);
            } else {
                getWhereValue(whereTree, where, query, ctx);
            }
        }
    }

    /**
     * Writes a test with no value parameter: is_not_null becomes "property0.value is not null AND
     * property0.objectId = :propertyObjectId0", and only propertyObjectId0 is bound, to the
     * property name.
     */
    private void getWhereNull(Tree whereTree, StringBuilder where, Query query, CountingContext ctx) {
        if (whereTree instanceof CommonTree) {
            CommonTree tree = (CommonTree) whereTree;
            Tree cmisObjectProperty = tree.getChild(0);
            String propertyObjectId = cmisObjectProperty.getChild(0).getText();
            String queryOperator = whereTree.getText().toLowerCase().replaceAll("_", " ");
            getWhereValuesString(where, queryOperator, ctx);

            query.addValues("propertyObjectId" + ctx.value, propertyObjectId);
            // Incremented after binding so the next predicate gets fresh parameter names even if
            // it shares the same join alias.
            ctx.value++;
        }
    }

    /**
     * Handles IN: the second child's children are the literals, unquoted and bound as a list to
     * propertyValueN, rendered as "in :propertyValueN".
     */
    private List<String> getWhereValues(Tree whereTree, StringBuilder where, Query query, CountingContext ctx) {

        List<String> inValues = new ArrayList<>();
        if (whereTree instanceof CommonTree) {
            CommonTree tree = (CommonTree) whereTree;

            Tree cmisObjectProperty = tree.getChild(0);
            String propertyObjectId = cmisObjectProperty.getChild(0).getText();
            Tree valueTree = tree.getChild(1);

            // Assumes the value node is a CommonTree; a node with no children yields an empty
            // value list.
            List<CommonTree> list = ((CommonTree) valueTree).getChildren();
            inValues = getInValues(list);

            getWhereValuesString(where, SUPPORTED_PREDICATE_IN, ctx);

            query.addValues("propertyObjectId" + ctx.value, propertyObjectId);
            query.addValues("propertyValue" + ctx.value, inValues);
            ctx.value++;
        }

        return inValues;
    }

    /**
     * Handles binary comparisons: for cmis:name = 'a' it writes "property0.value = :propertyValue0
     * AND property0.objectId = :propertyObjectId0" and binds the property name and the unquoted
     * literal a.
     */
    private void getWhereValue(Tree whereTree, StringBuilder where, Query query, CountingContext ctx) {

        if (whereTree instanceof CommonTree) {
            CommonTree tree = (CommonTree) whereTree;
            Tree cmisObjectProperty = tree.getChild(0);
            // The column node's first child holds the property name text.
            cmisObjectProperty = cmisObjectProperty.getChild(0);

            String propertyObjectId = cmisObjectProperty.getText();
            Tree valueTree = tree.getChild(1);

            String theWhereValue = getValue(valueTree);
            // The parent of the value node is the comparison node itself, so its text is the
            // operator written into the HQL.
            String queryOperator = valueTree.getParent().getText();

            getWhereValuesString(where, queryOperator, ctx);

            query.addValues("propertyObjectId" + ctx.value, propertyObjectId);
            query.addValues("propertyValue" + ctx.value, theWhereValue);
            ctx.value++;
        }
    }

    /**
     * Central template for every predicate: %1 is the join alias index, %2 the operator, %3 the
     * parameter index; operators containing null get no value placeholder.
     */
    private void getWhereValuesString(StringBuilder where, String operator, CountingContext ctx) {
        String valuesFormat = "property%1$s.value %2$s";
        if (!operator.toLowerCase().contains("null")) {
            valuesFormat += " :propertyValue%3$s";
        }
        String propertyTypeFormat = "property%1$s.objectId = :propertyObjectId%2$s";

        where.append(String.format(valuesFormat, ctx.property, operator, ctx.value));
        where.append(" AND ");
        where.append(String.format(propertyTypeFormat, ctx.property, ctx.value));
    }

    private List<String> getInValues(List<CommonTree> children) {
        List<String> values = new ArrayList<>();
        if (children != null && !children.isEmpty()) {
            for (CommonTree child : children) {

                String value = getValue(child);
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Strips every leading and trailing single quote, so 'abc' becomes abc; unquoted literals such
     * as numbers pass through unchanged.
     */
    private String getValue(Tree valueTree) {
        String value = valueTree.getText();
        value = StringUtils.stripStart(value, "'");
        value = StringUtils.stripEnd(value, "'");
        return value;
    }

    /**
     * Each FROM type maps to the same entity class, aliased by the part of its query name after
     * the colon; the trailing comma is cut from the trimmed text, so at least one entry is
     * expected, since an empty map makes substring(0, -1) throw.
     */
    private String createFromClause(Map<String, String> types) {
        Set<Map.Entry<String, String>> entries = types.entrySet();
        StringBuilder from = new StringBuilder();
        for (Map.Entry<String, String> entry : entries) {
            String value = entry.getValue();
            String type = RepositoryObject.class.getName();
            String alias = value.split(":")[1];

            from.append(" ").append(type).append(" ").append(alias);
            from.append(",").append(" ");

        }
        String result = from.toString().trim();
        return result.substring(0, result.length() - 1);
    }

    /**
     * Maps each selected CMIS name to its entity field through PropertyMapper, so cmis:name and
     * cmis:objectId on alias document give "document.name, document.objectId"; an unmapped name
     * makes PropertyMapper throw IllegalArgumentException.
     */
    private String createSelectClause(String alias, List<CmisSelector> selectReferences) {
        StringBuilder select = new StringBuilder();
        for (CmisSelector selectReference : selectReferences) {
            String columnName = selectReference.getName();

            if (!StringUtils.contains(columnName, "*")) {
                columnName = PropertyMapper.getDomainProperty(columnName);
            }
            select.append(alias).append(".").append(columnName);
            select.append(",").append(" ");
        }
        String result = select.toString().trim();
        String columns = result.substring(0, result.length() - 1);

        // If any selector is a wildcard the whole list collapses to the bare alias, selecting
        // whole entities instead of columns.
        if (StringUtils.contains(columns, "*")) {
            columns = alias;
        }
        return columns;
    }

    private Boolean isParenthesized(Tree childTree) {
        // Matches the node text exactly against the lower-case operators, without the lower-casing
        // createWhereClause applies.
        return Arrays.asList(QUERY_CONDITIONAL_OPERATORS).contains(childTree.getText());
    }

    /**
     * Shared mutable counters for one query: property is the index of the current predicate join
     * alias, value the index of the next parameter pair.
     */
    private class CountingContext {
        Integer property = 0;
        Integer value = 0;
    }

}
