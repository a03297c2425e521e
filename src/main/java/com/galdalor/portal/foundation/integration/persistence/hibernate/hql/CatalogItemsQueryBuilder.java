package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;
import com.galdalor.portal.foundation.integration.persistence.hibernate.AbstractDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.QueryException;
import org.hibernate.Session;
import org.springframework.stereotype.Component;

/**
 * Builds dynamic HQL queries over {@link Item} entities from a {@link Filter} and a {@link Sorter},
 * including joins on their properties and tags.
 *
 */
@Component
public class CatalogItemsQueryBuilder extends AbstractDao {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CatalogItemsQueryBuilder.class);

  /**
   * Creates and returns a Hibernate query object for the given {@link Filter} and {@link Sorter}
   *
   * @param filter Filter to be applied
   * @param sorter Sorter to be applied
   * @return returnableQuery The cacheable Hibernate query object, with offset and page size applied
   */
  public Query createQuery(Filter filter, Sorter sorter) {

    DynamicQueryValidator.validateFilter(Item.class, filter);
    DynamicQueryValidator.validateSorter(Item.class, sorter);
    // Validation runs before the parameters are adjusted, and both run before any HQL is built
    // from the field names.
    DynamicQueryUtils.adjustParameters(sorter, filter);

    // One generator is shared by the where clause and parameter filling, so names produced while
    // building must match the ones looked up when filling.
    NamedParameterGenerator parameterGenerator = new NamedParameterGenerator();

    StringBuilder queryString = new StringBuilder();
    queryString.append(buildSelectClause(sorter))
        .append(buildFromClause())
        .append(buildWhereClause(filter, parameterGenerator))
        .append(buildOrderByClause(sorter));
    final Session session = getSession();

    final Query returnableQuery;
    try {
      returnableQuery = session.createQuery(queryString.toString());
    } catch (final QueryException e) {
      // The full HQL text is logged so the rejected dynamic query can be inspected before the
      // error is rethrown.
      LOGGER.error(LogEvents.ERROR.INVALID_DYNAMIC_QUERY, new Object[]{queryString.toString()});
      throw new FoundationRuntimeException("Invalid query", e);
    }
    fillParameters(returnableQuery, filter, sorter, parameterGenerator);

    // Null, zero or negative offset and page size leave Hibernate's defaults, so no paging is
    // applied.
    if (filter.getOffset() != null && filter.getOffset() > 0) {
      returnableQuery.setFirstResult(filter.getOffset());
    }
    if (filter.getPageSize() != null && filter.getPageSize() > 0) {
      returnableQuery.setMaxResults(filter.getPageSize());
    }

    // Results go to the query cache, so repeated identical filters are served from it until the
    // touched tables change.
    returnableQuery.setCacheable(true);

    return returnableQuery;
  }

  /**
   * Builds the first part of the Hibernate query which returns the entities field which are used to build them.
   *
   * @return String of the created query
   */
  private String buildSelectClause(Sorter sorter) {
    StringBuilder selectClause = new StringBuilder();
    selectClause.append("SELECT entity, ");

    // The default sorter selects the id as sortField, which buildOrderByClause orders descending.
    if (sorter.isDefault()) {
      selectClause.append("entity.id as sortField ");
    } else {
      int index = 0; //overall index
      // Property sorters are numbered on their own, matching the sortValueN names set in
      // fillPropertySorterValues; e.g. sorters [field, property, property] use sortValue0 and
      // sortValue1 but sortField0 to sortField2.
      int propertySorterIndex = 0; //indexes for property from the same fields
      for (SorterDefinition sorterDefinition : sorter.getSorterDefinitions()) {
        if (index != 0) {
          selectClause.append(", ");
        }
        if (sorterDefinition instanceof PropertySorterDefinition) {
          // "Extract" the internalValue and propertyName of the matching properties
          selectClause.append("(SELECT property.value.internalValue FROM entity.propertyDefinitions property ");
          selectClause.append("WHERE property.name LIKE :sortValue").append(propertySorterIndex);
          selectClause.append(") ");

          propertySorterIndex++;
        } else if (sorterDefinition.getFieldName().contains(".")) {
          selectClause.append(sorterDefinition.getFieldName()).append(" ");
        } else {
          selectClause.append("entity.").append(sorterDefinition.getFieldName()).append(" ");
        }
        // Each selected column is aliased sortFieldN so the ORDER BY clause can refer to it by
        // position.
        selectClause.append("as sortField").append(index).append(" ");
        index++;
      }
    }
    return selectClause.toString();
  }

  /**
   * Builds the From portion of the generic HQL dynamic query.
   *
   * @return String of the created query
   */
  private String buildFromClause() {
    StringBuilder fromClause = new StringBuilder();
    fromClause.append(" FROM ").append(Item.class.getSimpleName()).append(" entity ");
    return fromClause.toString();
  }

  /**
   * Builds the Where portion of the generic HQL dynamic query.
   *
   * @param filter Filter to be applied
   * @return String of the created query
   */
  private String buildWhereClause(Filter filter, NamedParameterGenerator parameterGenerator) {
    StringBuilder whereClause = new StringBuilder();

    addFieldFilters(whereClause, filter.getFieldFilterDefinitions(), parameterGenerator);
    addPropertyFilters(whereClause, filter.getPropertyFilterDefinitions());
    addTagFilters(whereClause, filter.getTagFilterDefinitions());

    int wcbLength = whereClause.length();
    if (wcbLength > 0) {
      // Check if there is at least one remaining operator in the where clause.
      String readyWhereClause = whereClause.toString();
      // Each filter ends with " AND ", five characters, which are cut here; " OR " is four, so
      // cutting five would also remove the character before it.
      if (readyWhereClause.endsWith(" OR ") || readyWhereClause.endsWith(" AND ")) {
        whereClause.delete(wcbLength - 5, wcbLength);
      }
      // WHERE is only added when there is at least one filter, so an empty filter returns every
      // item.
      whereClause.insert(0, " WHERE ");
    }

    return whereClause.toString();
  }

  private void addFieldFilters(StringBuilder whereClause, Collection<FieldFilterDefinition> definitions, NamedParameterGenerator parameterGenerator) {
    for (FieldFilterDefinition definition : definitions) {
      whereClause.append("(");

      String fieldName = definition.getFieldName();
      // A single value counts as one comparison; an array produces one comparison per element,
      // joined by OR.
      int valueCount = 1;
      if (definition.getValueToCompare() instanceof Object[]) {
        valueCount = ((Object[]) definition.getValueToCompare()).length;
      }

      for (int i = 0; i < valueCount; i++) {
        // The extended item name is reached through its association path
        if ("extendedItemName".equals(fieldName)) {
          fieldName = "extendedItem.name";
        }
        if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
          // LIKE compares upper-cased columns, matching the upper-cased values that
          // fillFieldFilterValues wraps in % signs.
          whereClause.append(" UPPER(entity.").append(fieldName).append(") ");
        } else {
          whereClause.append(" entity.").append(fieldName).append(" ");
        }
        whereClause.append(definition.getComparisonParameter().getOperator());

        // ISNULL takes no parameter, so no name is generated and no OR is added; with several
        // values the operators are joined without OR.
        if (!FilterDefinition.ComparisonParameter.ISNULL.equals(definition.getComparisonParameter())) {
          // The name comes from generate here and is read back with get while filling, so the two
          // must be called in the same order per definition.
          whereClause.append(" :").append(parameterGenerator.generate(definition)).append(" OR");
        }
      }
      // The trailing " OR" is three characters; for ISNULL there is none and the group is just
      // closed.
      if (whereClause.toString().endsWith(" OR")) { // The last OR must be replaced with a closing brackets and an AND
        whereClause.replace(whereClause.length() - 3, whereClause.length(), ") AND ");
      } else {
        whereClause.append(") AND ");
      }
    }
  }

  private void addPropertyFilters(StringBuilder whereClause, Collection<PropertyFilterDefinition> definitions) {
    for (PropertyFilterDefinition definition : definitions) {
      whereClause.append(" exists (from entity.propertyDefinitions definition ")
          .append("where definition.name = :properties").append(definition.getId())
          .append(" and (");

      // Property values are one pipe-separated string; "a|b" gives two comparisons,
      // properties{id}_0 and properties{id}_1.
      int valueCount = ((String) definition.getValueToCompare()).split("\\|").length;

      for (int i = 0; i < valueCount; i++) {
        if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
          whereClause.append("UPPER(definition.value.internalValue)");
        } else {
          whereClause.append("definition.value.internalValue");
        }

        whereClause.append(definition.getComparisonParameter().getOperator());
        whereClause.append(" :properties").append(definition.getId()).append('_').append(i).append(" OR ");
      }
      // Removes the last "OR " (three characters, leaving its leading space) and closes both the
      // inner group and the exists subquery.
      whereClause.replace(whereClause.length() - 3, whereClause.length(), ")) AND ");
    }
  }

  private void addTagFilters(StringBuilder whereClause, Collection<TagFilterDefinition> definitions) {
    for (TagFilterDefinition definition : definitions) {
      // Blacklisted item tags never match a tag filter.
      whereClause.append(" exists (from entity.itemTags tag ")
          .append("where tag.blacklist = false")
          .append(" and (");
      String fieldName = definition.getFieldName();
      int valueCount = 1;
      if (definition.getValueToCompare() instanceof Object[]) {
        valueCount = ((Object[]) definition.getValueToCompare()).length;
      }

      for (int i = 0; i < valueCount; i++) {
        if (FilterDefinition.ComparisonParameter.LIKE.equals(definition.getComparisonParameter())) {
          whereClause.append(" UPPER(tag.tag.").append(fieldName).append(") ");
        } else {
          whereClause.append(" tag.tag.").append(fieldName).append(" ");
        }
        whereClause.append(definition.getComparisonParameter().getOperator());
        whereClause.append(" :tags").append(definition.getId()).append("_").append(i).append(" OR ");
      }
      // Same three-character trim as for properties, closing the value group and the exists
      // subquery.
      whereClause.replace(whereClause.length() - 3, whereClause.length(), ")) AND ");
    }
  }

  /**
   * Builds the OrderBy portion of the generic HQL dynamic query.
   *
   * @param sorter Sorter to be applied
   * @return String of the created query
   */
  private String buildOrderByClause(Sorter sorter) {
    StringBuilder orderByClause = new StringBuilder();
    orderByClause.append(" ORDER BY ");

    if (sorter.isDefault()) {
      orderByClause.append("sortField").append(" ");
      // Default order is by id descending.
      orderByClause.append(SorterDefinition.SortingParameter.DESC);
    } else {
      int index = 0;
      for (SorterDefinition sorterDefinition : sorter.getSorterDefinitions()) {
        if (index != 0) {
          orderByClause.append(", ");
        }
        orderByClause.append("sortField").append(index).append(" ");
        orderByClause.append(sorterDefinition.getSortingParameter().getOperator()).append(" ");
        index++;
      }
    }

    return orderByClause.toString();
  }

  /**
   * Fills the parameters of the hibernate query.
   *
   * @param query                     The query which must be filled with the parameters
   * @param filter                    the filter to be used (see {@link Filter}).
   * @param sorter                    The sorter to be used (see {@link Sorter}
   * @param parameterGenerator        used to generate the names of the parameters
   */
  private void fillParameters(Query query, Filter filter, Sorter sorter, NamedParameterGenerator parameterGenerator) {
    // Parameters are filled in the same order the clauses were built, which the shared generator
    // relies on.
    fillPropertySorterValues(query, sorter.getSorterDefinitions());
    fillFieldFilterValues(query, filter.getFieldFilterDefinitions(), parameterGenerator);
    fillPropertyFilterValues(query, filter.getPropertyFilterDefinitions());
    fillTagFilterValues(query, filter.getTagFilterDefinitions());
  }

  /**
   * Fills the parameters for a sorter
   *
   * @param query             The query to be filled
   * @param sorterDefinitions The definitions of the sorters used.
   */
  private void fillPropertySorterValues(final Query query, final List<SorterDefinition> sorterDefinitions) {
    int index = 0;
    for (SorterDefinition sorterDefinition : sorterDefinitions) {
      //value is determined in the query
      if (sorterDefinition instanceof PropertySorterDefinition) {
        // The sorter's field name is the property name matched with LIKE in the select subquery.
        DynamicQueryUtils.setParameter(query, "sortValue" + index, sorterDefinition.getFieldName());
        index++;
      }
    }
  }

  /**
   * Fills the parameters for this part of the where clause.
   *
   * @param query                 The query to be filled
   * @param definitions           The filter definitions used
   * @param parameterGenerator    used to generate names of parameters
   *
   */
  private void fillFieldFilterValues(Query query, Collection<FieldFilterDefinition> definitions, NamedParameterGenerator parameterGenerator) {
    for (FieldFilterDefinition definition : definitions) {
      final Object[] valuesToCompare;
      if (definition.getValueToCompare() instanceof Object[]) {
        valuesToCompare = (Object[]) definition.getValueToCompare();
      } else {
        valuesToCompare = new Object[]{definition.getValueToCompare()};
      }
      for (int i = 0; i < valuesToCompare.length; i++) {
        if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
          String valueToCompare = valuesToCompare[i].toString();
          // Value is upper-cased and wrapped in % on both sides for a contains match; "ab" becomes
          // "%AB%".
          DynamicQueryUtils.setParameter(query, parameterGenerator.get(definition), "%" + valueToCompare.toUpperCase() + "%");
        } else if (!definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.ISNULL)) {
          DynamicQueryUtils.setParameter(query, parameterGenerator.get(definition), valuesToCompare[i]);
        }
      }
    }
  }

  /**
   * Fills the parameters for this part of the where clause.
   *
   * @param query The query to be filled
   * @param definitions The filter definitions used
   */
  private void fillPropertyFilterValues(Query query, Collection<PropertyFilterDefinition> definitions) {
    for (PropertyFilterDefinition definition : definitions) {
      // The property name is bound separately from its values; the values are split on pipe
      // exactly as in addPropertyFilters so indexes line up.
      DynamicQueryUtils.setParameter(query, "properties" + definition.getId(), definition.getFieldName());
      final String[] valuesToCompare = ((String) definition.getValueToCompare()).split("\\|");
      for (int i = 0; i < valuesToCompare.length; i++) {
        if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
          final String valueToCompare = valuesToCompare[i];
          DynamicQueryUtils.setParameter(query, "properties" + definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
        } else {
          DynamicQueryUtils.setParameter(query, "properties" + definition.getId() + '_' + i, valuesToCompare[i]);
        }
      }
    }
  }

  /**
   * Fills the parameters for this part of the where clause.
   *
   * @param query               The query to be filled
   * @param definitions         The filter definitions used
   */
  private void fillTagFilterValues(Query query, Collection<TagFilterDefinition> definitions) {
    for (TagFilterDefinition definition : definitions) {
      final Object[] valuesToCompare;
      if (definition.getValueToCompare() instanceof Object[]) {
        valuesToCompare = (Object[]) definition.getValueToCompare();
      } else {
        valuesToCompare = new Object[]{definition.getValueToCompare()};
      }
      for (int i = 0; i < valuesToCompare.length; i++) {
        if (definition.getComparisonParameter().equals(FilterDefinition.ComparisonParameter.LIKE)) {
          String valueToCompare = valuesToCompare[i].toString();
          // Parameter names tags{id}_{i} must follow the same array indexing used in
          // addTagFilters.
          DynamicQueryUtils.setParameter(query, "tags" + definition.getId() + '_' + i, "%" + valueToCompare.toUpperCase() + "%");
        } else {
          DynamicQueryUtils.setParameter(query, "tags" + definition.getId() + '_' + i, valuesToCompare[i]);
        }
      }
    }
  }


}
