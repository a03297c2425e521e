package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sorted criteria used to sort results when fetching all items
 * 
 * 
 */
public class Sorter {

	/**
	 * Named null object; callers comparing against it are only checking for null.
	 */
	public static final Sorter NULL = null;

	/**
	 * Created lazily; equals and hashCode read the field directly, so an unused sorter and one
	 * with an empty list compare unequal.
	 */
	private List<SorterDefinition> sorterDefinitions;

	/**
	 * Creates a new empty sorter.
	 */
	public Sorter() { 
		super();
	}
	
	/**
	 * Instantiates a new sorter with a sorterDefinitions.
	 * 
	 * @param sorterDefinitions
	 *            criterias that will sort the query.
	 */
	public Sorter(List<SorterDefinition> sorterDefinitions) {
		// Keeps the caller's list without copying, so later changes to it show through here.
		this.sorterDefinitions = sorterDefinitions;
	}

	/**
	 * Instantiates a new sorter with an array of sorterDefinitions.
	 * 
	 * @param sorterDefinitions
	 *            criterias that will sort the query.
	 */
	public Sorter(SorterDefinition[] sorterDefinitions) {
        super();
        if (sorterDefinitions != null) {
            // The array is copied into a new ArrayList, so later changes to the array do not show
            // here; a null array gives an empty sorter.
            getSorterDefinitions().addAll(Arrays.asList(sorterDefinitions));
        }
    }

	/**
	 * Getter for the set of sorterDefinition.
	 * 
	 * @return the list of all sorterDefinitions set
	 */
	public List<SorterDefinition> getSorterDefinitions() {
		// Lazy creation means this getter can change equals and hashCode results, turning a null
		// field into an empty list.
		if (sorterDefinitions == null) {
			sorterDefinitions = new ArrayList<SorterDefinition>();
		}
		return sorterDefinitions;
	}

	/**
	 * Adds a {@link SorterDefinition}
	 * 
	 * @param sorterDefinition
	 */
	public void addSorterDefinition(SorterDefinition sorterDefinition) {
		// Null definitions are rejected so query building never meets a null entry.
		if (sorterDefinition == null) {
			throw new FoundationRuntimeException(
					"SorterDefinition to be added cannot be null");
		}
		getSorterDefinitions().add(sorterDefinition);
	}

	/**
	 * Checks if we use the default sorting for this query.
	 * 
	 * @return true if we use the default sorting. False otherwise.
	 */
	public boolean isDefault() {
		// Having no definitions means the default ordering applies.
		return getSorterDefinitions().isEmpty();
	}

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Sorter sorter = (Sorter) other;

        if (sorterDefinitions != null ? !sorterDefinitions
                .equals(sorter.sorterDefinitions)
                : sorter.sorterDefinitions != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return (sorterDefinitions == null ? 0 : sorterDefinitions.hashCode());
    }


}
