/*
 * Describes one selector for the connector framework: its id, rule engine type and label are set
 * by the constructor, while description, display, numeric range, step, unit, default value and
 * possible values are optional and stay null until set. The setters return the same instance so
 * they can be chained after construction. Identity rests on the selector id alone, which equals
 * and hashCode both use.
 */
package com.galdalor.portal.targeting.connectorframework.content.contexts.definition;

import com.galdalor.portal.targeting.rulesengine.type.RuleEngineTypes;

import java.util.Arrays;
import java.util.List;

/**
 * Class serves as a definition for the context factor, used as an object to be
 * returned by the selectors of the Connector Framework
 *
 *
 * @see PossibleValue
 */
public class SelectorDefinition {

    private String                 selectorId;
    private RuleEngineTypes        type;
    private String                 label;

    private String                 description;
    private String                 display;
    private Integer                min;
    private Integer                max;
    private Integer                step;
    private String                 unit;
    private String                 defaultValue;
    private List<PossibleValue>    possibleValues;

    /**
     * Only these three values are required; every other field starts as null.
     */
    public SelectorDefinition(String selectorId, RuleEngineTypes type, String label) {

        this.selectorId = selectorId;
        this.type = type;
        this.label = label;

    }

    /**
     * Returning this allows chaining, e.g. new SelectorDefinition(id, type,
     * label).setMin(0).setMax(100).setStep(5).
     */
    public SelectorDefinition setDescription(String description) {

        this.description = description;
        return this;

    }

    public SelectorDefinition setDisplay(String display) {

        this.display = display;
        return this;

    }

    public SelectorDefinition setMin(Integer min) {

        this.min = min;
        return this;

    }

    public SelectorDefinition setMax(Integer max) {

        this.max = max;
        return this;

    }

    public SelectorDefinition setStep(Integer step) {

        this.step = step;
        return this;

    }

    public SelectorDefinition setUnit(String unit) {

        this.unit = unit;
	return this;

    }

    public SelectorDefinition setDefaultValue(String defaultValue) {

        this.defaultValue = defaultValue;
	return this;

    }

    public String getSelectorId() {

        return selectorId;

    }

    public RuleEngineTypes getType() {

        return type;

    }

    public String getLabel() {

        return label;

    }

    public String getDescription() {

        return description;

    }

    public String getDisplay() {

        return display;

    }

    public Integer getMin() {

        return min;

    }

    public Integer getMax() {

        return max;

    }

    public Integer getStep() {

        return step;

    }

    public String getUnit() {

        return unit;

    }

    public String getDefaultValue() {

        return defaultValue;

    }

    /**
     * Add possible values to the this selector definition and overrides any existing possible values
     *
     * @param possibleValues
     */
    public void addPossibleValues(PossibleValue... possibleValues) {

        // Replaces the previous list rather than appending to it. Arrays.asList gives a fixed-size
        // list backed by the argument array, so adding to or removing from the list returned by
        // getPossibleValues throws UnsupportedOperationException; a call with no arguments stores
        // an empty list.
        this.possibleValues = Arrays.asList(possibleValues);

    }

    /**
     * Returns null if addPossibleValues was never called.
     */
    public List<PossibleValue> getPossibleValues() {

        return possibleValues;

    }

    @Override
    public boolean equals(Object o) {

	// Only selector ids are compared, so two definitions with the same id but different types or
	// labels are equal.
	if (o instanceof SelectorDefinition) {
	    SelectorDefinition selectorDefinition = (SelectorDefinition) o;

	    return selectorDefinition.getSelectorId().equals(this.selectorId);
	}
	return false;

    }

    @Override
    public int hashCode() {

	// Built from selectorId alone so that equal definitions share a hash; a null id hashes to 0.
	return 31 * computeHashValue(selectorId);

    }

    private int computeHashValue(Object object) {

        if (object == null) {
	    return 0;
	}

	return object.hashCode();

    }
}
