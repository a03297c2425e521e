/*
 * Pairs a field name with a sort direction for query results. The constructor rejects a null for
 * either value, so neither getter can return null. Each direction carries its lowercase operator
 * text.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;

/**
 * SorterDefinition used for sorting queries results
 * 
 * 
 */
public class SorterDefinition {

	/** Sorting direction along specific field */
	public static enum SortingParameter {
		/** Ascending order */
		ASC("asc"),
		/** Descending order */
		DESC("desc");

		SortingParameter(String operator) {
			this.operator = operator;
		}

		private String operator;

		/**
		 * Returns asc or desc, the text form of the direction.
		 */
		public String getOperator() {
			return operator;
		}

	}

	private String fieldName;

	private SortingParameter sortingParameter;

	public SorterDefinition(final String fieldName, final SortingParameter sortingParameter) {
		// Both values are checked before any assignment, so an exception is thrown before a
		// half-filled definition can exist.
		if (fieldName == null || sortingParameter == null) {
			throw new FoundationIllegalArgumentException("fieldName or sortingParameter is null");
		}
		this.fieldName = fieldName;
		this.sortingParameter = sortingParameter;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SortingParameter getSortingParameter() {
		return sortingParameter;
	}

}
