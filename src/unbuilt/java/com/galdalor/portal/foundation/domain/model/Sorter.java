/*
 * Holds an ordered list of sorter definitions that is created lazily on first access, so every
 * path that adds entries goes through getSorterDefinitions; equality and hash code depend only on
 * that list.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a sorter.
 *
 */
public class Sorter {

    /**
     * The null sorter.
     */
    public static final Sorter NULL = null;

    private List<SorterDefinition> sorterDefinitions;

    public Sorter() {
    }

    public Sorter(final List<SorterDefinition> sorterDefinitions) {
        // Keeps the caller's list itself, so later changes made through either reference are
        // shared.
        this.sorterDefinitions = sorterDefinitions;
    }

    public Sorter(final SorterDefinition[] sorterDefinitions) {
        // A null array leaves the list uncreated until it is first read.
        if (sorterDefinitions != null) {
            getSorterDefinitions().addAll(Arrays.asList(sorterDefinitions));
        }
    }

    public List<SorterDefinition> getSorterDefinitions() {
        if (this.sorterDefinitions == null) {
            this.sorterDefinitions = new ArrayList<SorterDefinition>();
        }
        return this.sorterDefinitions;
    }

    public void addSorterDefinition(final SorterDefinition sorterDefinition) {
        if (sorterDefinition == null) {
            throw new FoundationRuntimeException("SorterDefinition to be added cannot be null");
        }
        getSorterDefinitions().add(sorterDefinition);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Sorter sorter = (Sorter) other;

        // Compares the raw field rather than the getter, so a Sorter whose list was never created
        // is not equal to one holding an empty list.
        if (sorterDefinitions != null ? !sorterDefinitions
                .equals(sorter.sorterDefinitions)
                : sorter.sorterDefinitions != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Zero for an uncreated list, in step with equals treating two such sorters as equal.
        return sorterDefinitions != null ? sorterDefinitions.hashCode() : 0;
    }
}
