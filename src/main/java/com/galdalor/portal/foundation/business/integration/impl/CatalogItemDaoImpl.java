/*
 * Builds and runs Hibernate HQL queries over Item entities. getCatalogItems writes a WHERE clause
 * as text from three parts: the caller's field filters OR'ed with a fixed server-catalog group,
 * then AND'ed with property filters and with one property join per property sorter. It then binds
 * named parameters whose names repeat the placeholders it wrote, applies paging and runs the query
 * as cacheable. Each definition loop and each sorter helper must walk its definitions in the same
 * order as its counterpart, or aliases and placeholders stop matching. getExtendedItemList runs a
 * fixed query, and both methods rethrow Hibernate errors as FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.business.integration.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.integration.CatalogItemDao;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.integration.persistence.hibernate.AbstractDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryValidator;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.QueryException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.query.spi.ParameterMetadata;
import org.hibernate.internal.QueryImpl;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * The implementation of {@link CatalogItemDao}.
 * 
 */
@Repository("catalogItemDao")
public class CatalogItemDaoImpl<T extends Item> extends AbstractDao implements CatalogItemDao<T> {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CatalogItemDaoImpl.class);

	@Autowired
	protected DynamicQueryBuilder dynamicQueryBuilder;

	protected String GENERIC_HQL_BASE = "SELECT DISTINCT item FROM Item item LEFT JOIN FETCH item.propertyDefinitions "
			+ "LEFT JOIN FETCH item.itemTags ";

	/**
	 * Passes the factory qualified as sessionFactory to AbstractDao, whose getSession() both
	 * queries use.
	 */
	@Autowired
	@Qualifier("sessionFactory")
	public void setHibernateSessionFactory(SessionFactory sessionFactory) {
		super.setSessionFactory(sessionFactory);
	}

	/**
	 * A null filter or sorter is replaced by an empty one, and only a non-null one is validated
	 * against Item. contextItemName is used only in the error log, so any context restriction must
	 * come from the filter's own definitions.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<T> getCatalogItems(String contextItemName, Filter filter, Sorter sorter, List<String> extendedItemNames) {

		try {

			// Validation
			if (filter == null) {
				// Assign Default Filter Object
				filter = new Filter();
			} else {
				DynamicQueryValidator.validateFilter(Item.class, filter);
			}

			if (sorter == null) {
				// Assign Default Sorter Object
				sorter = new Sorter();
			} else {
				DynamicQueryValidator.validateSorter(Item.class, sorter);
			}

			// Server catalog items are always included in the result.
			Filter filterServerCatalog = getServerCatalogFilter();

			// Building the where query string
			StringBuilder whereClauseBuilder = new StringBuilder(500);

			// Adding Property Sorter items
			addWhereClausesForPropertySorter(sorter.getSorterDefinitions(), whereClauseBuilder);

			// Remove filter definitions that are null for any reason
			Collection<FieldFilterDefinition> fieldFilterDefinitions = filter.getFieldFilterDefinitions();
			// Nulls are removed in place from the filter's own collection, so the building loop
			// and the binding loop below iterate the same elements.
			removeNullFilterDefinitions(fieldFilterDefinitions);

			// Opens both the outer group, which closes after the extendedItemNames exclusion, and
			// the caller's field group.
			whereClauseBuilder.append("((");
			for (FieldFilterDefinition definition : filter.getFieldFilterDefinitions()) {
				String fieldName = definition.getFieldName();

				// An Object[] value produces one comparison per element, each with its own
				// placeholder id_i, where i is the element index; any other value produces one
				// comparison with placeholder id_0.
				int valueCount = 1;
				if (definition.getValueToCompare() instanceof Object[]) {
					valueCount = ((Object[]) definition.getValueToCompare()).length;
				}

				for (int i = 0; i < valueCount; i++) {
					whereClauseBuilder.append(" item.").append(fieldName).append(" ");
					whereClauseBuilder.append(definition.getComparisonParameter().getOperator());
					// ISNULL takes no operand, so no placeholder is written and the binding loop
					// binds nothing for it.
					if (!(FilterDefinition.ComparisonParameter.ISNULL.equals(definition.getComparisonParameter()))) {
						if (fieldName.equals("contextItemName")) {
							whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" AND ");
						}
						// the following state conditions are OR'ed inside this group
						if (fieldName.equals("type")) {
							// A type comparison opens the subgroup that the state comparisons fill
							// with OR. The parentheses balance only when the type definition comes
							// before the state definitions.
							whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" AND (");
						}

						if (fieldName.equals("state")) {
							// With contextItemName, type and two states in that order, the group
							// reads "(( item.contextItemName <op> :a_0 AND  item.type <op> :b_0
							// AND ( item.state <op> :c_0 OR item.state <op> :d_0 OR".
							whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" OR");
						}
					}

				}
			}
			// Loop ends here
			if (whereClauseBuilder.toString().endsWith(" OR")) {
				// Replaces the trailing " OR" with "))", which closes the state subgroup and the
				// caller's group and leaves only the outer group open.
				whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ")) OR ");
			} else if (filter.getFieldFilterDefinitions().isEmpty()) {
				// An empty default filter puts no condition on the context group
				whereClauseBuilder.append("1 = 1) OR ");
			} else {
				// Reached when the last definition did not end in " OR". It closes two groups in
				// the same way.
				whereClauseBuilder.append(")) OR ");

			}

			// This filter is rebuilt on each call, and each of its definitions uses EQUALS, so no
			// ISNULL check is needed in this loop.
			Collection<FieldFilterDefinition> fieldFilterDefinitionsServer1 = filterServerCatalog.getFieldFilterDefinitions();
			removeNullFilterDefinitions(fieldFilterDefinitionsServer1);
			whereClauseBuilder.append("(");
			for (FieldFilterDefinition definition : filterServerCatalog.getFieldFilterDefinitions()) {
				String fieldName = definition.getFieldName();

				int valueCount = 1;
				if (definition.getValueToCompare() instanceof Object[]) {
					valueCount = ((Object[]) definition.getValueToCompare()).length;
				}

				for (int i = 0; i < valueCount; i++) {
					whereClauseBuilder.append(" item.").append(fieldName).append(" ");
					whereClauseBuilder.append(definition.getComparisonParameter().getOperator());
					if (fieldName.equals("contextItemName")) {
						whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" AND ");
					}
					// Here the roles are swapped: state opens the subgroup and the four type
					// comparisons are OR'ed inside it.
					if (fieldName.equals("state")) {
						whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" AND (");
					}

					if (fieldName.equals("type")) {
						whereClauseBuilder.append(" :").append(definition.getId()).append('_').append(i).append(" OR");
					}

				}
			}
			// Loop ends here
			if (whereClauseBuilder.toString().endsWith(" OR")) {
				// Closes the type subgroup, giving "( context AND  state AND ( type OR type OR
				// type OR type) AND " before the name exclusion is appended.
				whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ") AND ");
			} else {
				whereClauseBuilder.append(") AND ");
			}

			// Exclude server catalog items that are extended by items of the context
			whereClauseBuilder.append("item.name not in (:extendedItemNames))) AND ");
			// Adding property filters
			Collection<PropertyFilterDefinition> propertyFilterDefinitions = filter.getPropertyFilterDefinitions();
			removeNullFilterDefinitions(propertyFilterDefinitions);
			for (PropertyFilterDefinition definition : propertyFilterDefinitions) {
				int valueCount = 1;
				// A property filter value must be a String. It is split on '|', so "a|b" yields
				// two comparisons with placeholders propertiesID_0 and propertiesID_1.
				String[] strings = ((String) definition.getValueToCompare()).split("\\|");
				valueCount = strings.length;
				// The property name is matched through the join alias definitions1, which the FROM
				// clause adds only when property filters exist.
				whereClauseBuilder.append(" ( definitions1.name = :properties").append(definition.getId()).append(" AND ( ");
				for (int i = 0; i < valueCount; i++) {
					if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
						// LIKE compares the upper-cased stored value, which matches the "%VALUE%"
						// pattern bound later.
						whereClauseBuilder.append("UPPER(definitions1.value.internalValue)");
					} else {
						whereClauseBuilder.append("definitions1.value.internalValue");
					}
					whereClauseBuilder.append(definition.getComparisonParameter().getOperator());
					whereClauseBuilder.append(" :properties").append(definition.getId()).append('_').append(i);
					whereClauseBuilder.append(" OR ");
				}
				// Overwrites the final "OR " so the value list and the name group close with "))"
				// and an AND is left for the next part.
				whereClauseBuilder.replace(whereClauseBuilder.length() - 3, whereClauseBuilder.length(), ")) AND ");
			}

			int wcbLength = whereClauseBuilder.length();
			if (wcbLength > 0) {
				// Remove Last Operand
				String readyWhereClause = whereClauseBuilder.toString();
				// The builder always ends in " AND " at this point because the server group and
				// the exclusion are always appended. Deleting five characters removes exactly that
				// operand.
				if (readyWhereClause.endsWith(" OR ") || readyWhereClause.endsWith(" AND ")) {
					whereClauseBuilder.delete(wcbLength - 5, wcbLength);
				}
				whereClauseBuilder.insert(0, " WHERE ");
			}

			// Building the select and from clauses
			String selectClause = "SELECT DISTINCT item ";
			StringBuilder fromClause = new StringBuilder();
			fromClause.append("FROM Item item LEFT JOIN FETCH item.propertyDefinitions LEFT JOIN FETCH item.itemTags ");
			// The join alias is added only when it is referenced; otherwise definitions1 would
			// appear in FROM with no condition in WHERE.
			if (!propertyFilterDefinitions.isEmpty()) {
				fromClause.append("JOIN item.propertyDefinitions definitions1 ");
			}

			// Adding FROM clauses for Property Sorter
			addFromClausesForPropertySorter(sorter.getSorterDefinitions(), fromClause);

			// Merging all the clauses
			StringBuilder queryString = new StringBuilder(1000);
			queryString.append(selectClause).append(fromClause.toString()).append(whereClauseBuilder.toString());

			Query query;
			try {
				// Only a QueryException raised while the HQL is parsed is caught here. The full
				// query text is logged and then replaced by a generic message.
				query = getSession().createQuery(queryString.toString()).setParameterList("extendedItemNames", extendedItemNames);
			} catch (QueryException e) {
				LOGGER.error(LogEvents.ERROR.INVALID_DYNAMIC_QUERY, queryString.toString());
				throw new FoundationRuntimeException("Invalid query.");
			}

			// Binding parameter values to the query
			addPropertySorterValuesForWhereClause(query, sorter.getSorterDefinitions());
			// Binding repeats the building loop: the same value expansion and the same id_i names,
			// with ISNULL skipped because no placeholder was written for it.
			for (FieldFilterDefinition definition : filter.getFieldFilterDefinitions()) {
				Object[] valuesToCompare;
				if (definition.getValueToCompare() instanceof Object[]) {
					valuesToCompare = (Object[]) definition.getValueToCompare();
				} else {
					valuesToCompare = new Object[] { definition.getValueToCompare() };
				}
				for (int i = 0; i < valuesToCompare.length; i++) {
					if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
						String valueToCompare = valuesToCompare[i].toString();
						// A LIKE value "abc" is bound as "%ABC%", which matches it anywhere in the
						// field.
						setParameter(query, definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
					}

					else if (!(definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.ISNULL))) {
						setParameter(query, definition.getId() + '_' + i, valuesToCompare[i]);
					}
				}
			}

			// Binds the server-catalog placeholders, so the converted State.DEPLOYED and the four
			// type strings fill the names written at the server group.
			for (FieldFilterDefinition definition : filterServerCatalog.getFieldFilterDefinitions()) {
				Object[] valuesToCompare;
				if (definition.getValueToCompare() instanceof Object[]) {
					valuesToCompare = (Object[]) definition.getValueToCompare();
				} else {
					valuesToCompare = new Object[] { definition.getValueToCompare() };
				}
				for (int i = 0; i < valuesToCompare.length; i++) {
					if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
						String valueToCompare = valuesToCompare[i].toString();
						setParameter(query, definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
					} else if (!(definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.ISNULL))) {
						setParameter(query, definition.getId() + '_' + i, valuesToCompare[i]);
					}
				}
			}

			for (PropertyFilterDefinition definition : propertyFilterDefinitions) {
				// The base placeholder propertiesID receives the property name, held in the
				// definition's fieldName; each split value then fills propertiesID_i.
				setParameter(query, "properties" + definition.getId(), definition.getFieldName());
				String[] valuesToCompare = ((String) definition.getValueToCompare()).split("\\|");
				for (int i = 0; i < valuesToCompare.length; i++) {
					if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
						String valueToCompare = valuesToCompare[i];
						setParameter(query, "properties" + definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
					} else {
						setParameter(query, "properties" + definition.getId() + '_' + i, valuesToCompare[i]);
					}
				}
			}

			// Offset and page size are applied only when they are positive, so null or 0 means
			// start at the first row and return every row.
			if (filter.getOffset() != null && filter.getOffset() > 0) {
				query.setFirstResult(filter.getOffset());
			}

			if (filter.getPageSize() != null && filter.getPageSize() > 0) {
				query.setMaxResults(filter.getPageSize());

			}
			// Marks the query as eligible for Hibernate's query cache.
			query.setCacheable(true);

			return query.list();
		} catch (HibernateException e) {
			// Any other HibernateException, including one thrown while running the query, is
			// logged with the context name and wrapped.
			LOGGER.error(LogEvents.ERROR.HIBERNATE_ERROR_ON_SEARCH, contextItemName, e);
			throw new FoundationRuntimeException(e);
		}
	}

	// get extended item list
	@SuppressWarnings("unchecked")
	@Override
	public List<T> getExtendedItemList(String contextItemName) {

		try {

			// Selects the items of the context that are ASSIGNED or INSTANTIATED and whose
			// extendedItem is DEPLOYED. The state literals are written into the HQL, and only the
			// context name is bound.
			Query query = getSession()
					.createQuery(
							" SELECT distinct item FROM Item item  where item.contextItemName = :contextItemName "
									+ "and (item.state = 'ASSIGNED' or item.state = 'INSTANTIATED') and item.extendedItem.state='DEPLOYED'")
					.setParameter("contextItemName", contextItemName);

			return query.list();
		} catch (HibernateException e) {
			LOGGER.error(LogEvents.ERROR.HIBERNATE_ERROR_ON_SEARCH, contextItemName, e.getMessage());
			throw new FoundationRuntimeException(e);
		}

	}

	/**
	 * Writes one "( propertyN.name ... :sortValueN ) AND" condition per PropertySorterDefinition
	 * and skips any other sorter type. Its index count must match the one in the two helpers
	 * below.
	 */
	private void addWhereClausesForPropertySorter(List<SorterDefinition> sorterDefinitions,
			StringBuilder whereClauseBuilder) {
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
	 * Adds a separate join alias propertyN for each property sorter, so the Nth sorter's condition
	 * and the Nth join refer to the same alias.
	 */
	private void addFromClausesForPropertySorter(List<SorterDefinition> sorterDefinitions,
			StringBuilder fromClauseBuilder) {
		int index = 0;
		for (SorterDefinition sorterDefinition : sorterDefinitions) {
			if (sorterDefinition instanceof PropertySorterDefinition) {
				fromClauseBuilder.append("LEFT JOIN FETCH").append(" ");
				fromClauseBuilder.append("item.propertyDefinitions").append(" ");
				fromClauseBuilder.append("property").append(index).append(" ");
				index++;
			}
		}
	}

	/**
	 * Binds sortValueN to the Nth property sorter's field name, counted in the same order as the
	 * two helpers above.
	 */
	private void addPropertySorterValuesForWhereClause(Query query, List<SorterDefinition> sorterDefinitions) {
		int index = 0;
		for (SorterDefinition sorterDefinition : sorterDefinitions) {
			if (sorterDefinition instanceof PropertySorterDefinition) {
				setParameter(query, "sortValue" + index, sorterDefinition.getFieldName());
				index++;
			}
		}
	}

	/**
	 * Sets a parameter on a Hibernate query, converting the value to a string
	 * when the query expects a string parameter.
	 * 
	 * @param query
	 *            the Hibernate query.
	 * @param name
	 *            the parameter name.
	 * @param val
	 *            the value of that parameter.
	 */
	private void setParameter(Query query, String name, Object val) {
		// When Hibernate reports that the named parameter is string-typed, a value that is not a
		// String is converted with toString(), as happens with the State value of the server
		// filter. Any other value is bound unchanged.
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
	 * Removes null entries through the iterator, which changes the caller's collection itself.
	 */
	private void removeNullFilterDefinitions(Collection<? extends FilterDefinition> filterDefinitions) {
		Iterator<? extends FilterDefinition> iterator = filterDefinitions.iterator();
		while (iterator.hasNext()) {
			FilterDefinition filterDefinition = iterator.next();
			if (null == filterDefinition) {
				iterator.remove();
			}

		}
	}

	/**
	 * Limits the server catalog to the fixed host context name and state DEPLOYED. Four EQUALS
	 * definitions on type are then OR'ed to admit containers, widgets, pages and templates.
	 */
	private Filter getServerCatalogFilter() {
		Filter filterServerCatalog = new Filter();
		Collection<FieldFilterDefinition> fieldFilterDefinitionsServer = filterServerCatalog.getFieldFilterDefinitions();
		fieldFilterDefinitionsServer.add(new FieldFilterDefinition("contextItemName", FilterDefinition.ComparisonParameter.EQUALS, "[BBHOST]"));
		fieldFilterDefinitionsServer.add(new FieldFilterDefinition("state", FilterDefinition.ComparisonParameter.EQUALS, State.DEPLOYED));
		fieldFilterDefinitionsServer.add(new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.EQUALS, ItemType.CONTAINER
				.toString()));
		fieldFilterDefinitionsServer.add(
				new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.EQUALS, ItemType.WIDGET.toString()));
		fieldFilterDefinitionsServer.add(
				new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.EQUALS, ItemType.PAGE.toString()));
		fieldFilterDefinitionsServer.add(new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.EQUALS, ItemType.TEMPLATE
				.toString()));
		return filterServerCatalog;
	}
}
