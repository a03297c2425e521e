package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter criteria used to limit the results when fetching items, users, groups or tags: field,
 * property and tag filter definitions (all of which must match), and the frame (offset and page
 * size) of the results.
 */
public class Filter {

    private final List<FieldFilterDefinition> fieldFilterDefinitions = new ArrayList<FieldFilterDefinition>();

    private final List<PropertyFilterDefinition> propertyFilterDefinitions = new ArrayList<PropertyFilterDefinition>();

    private final List<TagFilterDefinition> tagFilterDefinitions = new ArrayList<TagFilterDefinition>();

    private Integer offset;

    private Integer pageSize;

    /**
     * Creates a new empty filter.
     */
    public Filter() {
        super();
    }

    /**
     * Creates a new filter without definitions.
     *
     * @param pOffset the index of the first result
     * @param pPageSize the maximum number of results; 0 or null for all
     */
    public Filter(final Integer pOffset, final Integer pPageSize) {
        this.offset = pOffset;
        this.pageSize = pPageSize;
    }

    /**
     * Creates a new filter.
     *
     * @param pFilterDefinitions the filter definitions, may be null
     * @param pOffset the index of the first result
     * @param pPageSize the maximum number of results; 0 or null for all
     */
    public Filter(final FilterDefinition[] pFilterDefinitions, final Integer pOffset, final Integer pPageSize) {
        // Offset and page size are stored as given, with no range check, so negative numbers pass
        // through.
        this(pOffset, pPageSize);
        // A null array means no definitions, but a null element inside the array throws in
        // addFilterDefinition.
        if (pFilterDefinitions != null) {
            for (FilterDefinition filterDefinition : pFilterDefinitions) {
                // Duplicates are not removed; the same definition added twice is kept twice.
                addFilterDefinition(filterDefinition);
            }
        }
    }

    /**
     * Adds a filter definition to the list of its kind.
     *
     * @param pFilterDefinition the definition
     */
    public void addFilterDefinition(final FilterDefinition pFilterDefinition) {
        if (pFilterDefinition == null) {
            throw new FoundationRuntimeException("FilterDefinition to be added cannot be null");
        }
        // Checks run in this order, so a class that matched more than one kind would be filed only
        // under the first match.
        if (pFilterDefinition instanceof PropertyFilterDefinition) {
            propertyFilterDefinitions.add((PropertyFilterDefinition) pFilterDefinition);
        } else if (pFilterDefinition instanceof TagFilterDefinition) {
            tagFilterDefinitions.add((TagFilterDefinition) pFilterDefinition);
        } else if (pFilterDefinition instanceof FieldFilterDefinition) {
            fieldFilterDefinitions.add((FieldFilterDefinition) pFilterDefinition);
        } else {
            // Any other FilterDefinition subclass is rejected, so a new kind needs its own list
            // and branch here.
            throw new FoundationRuntimeException("Unsupported FilterDefinition: " + pFilterDefinition.getClass());
        }
    }

    /**
     * @return the field filter definitions; changes to the collection change this filter
     */
    public Collection<FieldFilterDefinition> getFieldFilterDefinitions() {
        // This is the live list; adding to it bypasses the null and kind checks in
        // addFilterDefinition.
        return fieldFilterDefinitions;
    }

    /**
     * @return the property filter definitions; changes to the collection change this filter
     */
    public Collection<PropertyFilterDefinition> getPropertyFilterDefinitions() {
        return propertyFilterDefinitions;
    }

    /**
     * @return the tag filter definitions; changes to the collection change this filter
     */
    public Collection<TagFilterDefinition> getTagFilterDefinitions() {
        return tagFilterDefinitions;
    }

    /**
     * @return a new list of all definitions of this filter: field, property and tag definitions
     */
    public List<FilterDefinition> getFilterDefinitions() {
        // The list is rebuilt on each call in field, property, tag order. Changing it leaves this
        // filter unchanged, though the definitions themselves are shared.
        List<FilterDefinition> filterDefinitions = new ArrayList<FilterDefinition>();
        filterDefinitions.addAll(fieldFilterDefinitions);
        filterDefinitions.addAll(propertyFilterDefinitions);
        filterDefinitions.addAll(tagFilterDefinitions);
        return filterDefinitions;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(final Integer pOffset) {
        this.offset = pOffset;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(final Integer pPageSize) {
        this.pageSize = pPageSize;
    }
}
