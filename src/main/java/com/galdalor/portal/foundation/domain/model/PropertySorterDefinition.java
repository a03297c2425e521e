package com.galdalor.portal.foundation.domain.model;

/**
 * Property sorter criteria used to sort results when fetching all items
 *
 *
 */
public class PropertySorterDefinition extends SorterDefinition{

	/**
	 * Instantiates a new PropertySorterDefinition
	 * 
	 * @param propertyName
	 *            name of the property on which the sorting is based
	 * @param sortingParameter
	 *            sorting direction
	 */
	public PropertySorterDefinition(final String propertyName, final SortingParameter sortingParameter) {		
		// Inherits the null checks of SorterDefinition, so a null name or direction throws.
		super(propertyName, sortingParameter);
	}

}
