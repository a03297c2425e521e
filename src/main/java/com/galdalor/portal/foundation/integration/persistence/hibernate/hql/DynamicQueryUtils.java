/*
 * Cleans sorter and filter input in place before it is used in an HQL query, and binds named query
 * parameters. The adjustParameters entry points change the given lists directly: repeated sorter
 * field names are dropped, and null entries are removed from the three filter-definition
 * collections. setParameter reads Hibernate's parameter metadata so that a non-string value bound
 * to a string-typed parameter is passed in its toString form.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.hibernate.Query;
import org.hibernate.engine.query.spi.ParameterMetadata;
import org.hibernate.internal.QueryImpl;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

public class DynamicQueryUtils {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(DynamicQueryUtils.class);

	private DynamicQueryUtils() {		
	}
	
	public static void adjustParameters(Sorter sorter, Filter filter) {		
		// A null or empty sorter list is skipped, but the filter is cleaned in every case.
		if(sorter.getSorterDefinitions()!= null && !sorter.getSorterDefinitions().isEmpty()) {
			removeDuplicateSorterDefinitions(sorter.getSorterDefinitions());
		}		
		adjustParameters(filter);		
	}
	
	/**
	 * Each of the three collections is changed in place, so it must support removal through its
	 * iterator.
	 */
	public static void adjustParameters(Filter filter) {
		removeNullFilterDefinitions(filter.getFieldFilterDefinitions());
		removeNullFilterDefinitions(filter.getPropertyFilterDefinitions());
		removeNullFilterDefinitions(filter.getTagFilterDefinitions());		
	}
	
	private static void removeNullFilterDefinitions(Collection<? extends FilterDefinition> filterDefinitions) {		
		Iterator<? extends FilterDefinition> iterator = filterDefinitions.iterator();
		while(iterator.hasNext()) {
			FilterDefinition filterDefinition = iterator.next();
			if(filterDefinition == null) {
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				iterator.remove();
			}
		}
	}
	
	private static void removeDuplicateSorterDefinitions(List<SorterDefinition> sorterDefinitions) {		
		ListIterator<SorterDefinition> iterator = sorterDefinitions.listIterator();
		List<String> previousFieldNames = new ArrayList<String>();		
		while(iterator.hasNext()) {
			SorterDefinition sorterDefinition = iterator.next();			
			String currentFieldName = sorterDefinition.getFieldName();
			// Null or empty field names are never compared, so such sorters are always kept.
			if(currentFieldName != null && currentFieldName.length() > 0) {				
				if(previousFieldNames.size() > 0) {	
					ListIterator<String> fieldNameIterator = previousFieldNames.listIterator();
					while(fieldNameIterator.hasNext()) {
						String previousFieldName = fieldNameIterator.next();
						// The match ignores case, so "Name" and "name" count as the same field.
						if(previousFieldName.equalsIgnoreCase(currentFieldName)) {
							LOGGER.debug("Removed duplicate sorter for {} field",currentFieldName);
							// Only the outer iterator may remove from the sorter list while it is
							// being walked.
							iterator.remove();
							break;
						} else {
							fieldNameIterator.add(currentFieldName);
						}
					}
				} else {
					previousFieldNames.add(currentFieldName);	
				}				
			}					
		}
	}		
	
	public static void setParameter(Query query, String name, Object val) {
		if (query instanceof QueryImpl) {
			QueryImpl queryImpl = (QueryImpl) query;
			ParameterMetadata parameterMetadata = queryImpl.getParameterMetadata();
			Type expectedType = parameterMetadata.getNamedParameterExpectedType(name);
			// For example, a Long 42 bound to a string-typed parameter becomes "42"; other
			// expected types, and queries that are not QueryImpl, get the value unchanged.
			if (expectedType instanceof StringType && !(val instanceof String)) {
				val = val.toString();
			}
		}
		query.setParameter(name, val);
	}
}
