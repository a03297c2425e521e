package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the filter criteria used to limit results when fetching items: a field, a comparison
 * and the value to compare with.
 *
 * @param <T> the type of the value to compare with
 */
public abstract class FilterDefinition<T> {

    /** Comparison applied between a field and the value to compare with */
    public static enum ComparisonParameter {
        /** Equal */
        EQUALS("="),
        /** Not equal */
        DIFFERENT("<>"),
        /** Greater than */
        GREATER_THAN(">"),
        /** Lesser than */
        LESSER_THAN("<"),
        /** Contains, case-insensitive */
        LIKE("LIKE"),
        /** The field has no value; the value to compare with is ignored */
        ISNULL("IS NULL");

        /**
         * This is the text used in a query, which differs from the constant name, for example "<>"
         * for DIFFERENT.
         */
        private String operator;

        /**
         * Query language operator, for example "=" or "LIKE".
         */
        ComparisonParameter(String pOperator) {
            this.operator = pOperator;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * Source of the ids; an id names the query aliases and parameters of one definition, so it is
     * unique per instance and a plain identifier, for example "filter12".
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    /**
     * The id is taken before the constructor body runs, so a constructor that throws still uses up
     * a number. Ids start at "filter1".
     */
    private final String id = "filter" + ID_SEQUENCE.incrementAndGet();

    private String fieldName;

    private ComparisonParameter comparisonParameter;

    /** The value to compare with, set by the subclasses. */
    protected T valueToCompare;

    /**
     * Instantiates a new FilterDefinition.
     *
     * @param pFieldName the name of the field on which the filter criteria is based
     * @param pComparisonParameter the comparison to apply
     */
    protected FilterDefinition(final String pFieldName, final ComparisonParameter pComparisonParameter) {
        // The field name is only checked for null; an empty name is accepted.
        if (pFieldName == null || pComparisonParameter == null) {
            throw new FoundationIllegalArgumentException("fieldName or comparisonParameter is null");
        }
        this.fieldName = pFieldName;
        this.comparisonParameter = pComparisonParameter;
    }

    /**
     * @return the id of this definition, unique in the running program
     */
    public String getId() {
        return id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ComparisonParameter getComparisonParameter() {
        return comparisonParameter;
    }

    /**
     * This is null only for an ISNULL definition created without a value.
     */
    public T getValueToCompare() {
        return valueToCompare;
    }

    @Override
    public String toString() {
        // Uses the constant name, not the operator. Field "name", EQUALS and "docs" print as
        // "name(EQUALS)docs", and a null value prints as "null".
        return fieldName + "(" + comparisonParameter + ")" + valueToCompare;
    }
}
