package com.galdalor.portal.targeting.connectorframework.content.contexts.definition;

/**
 * Defines a possible value, used in a select box
 *
 * Examples for a vdcId:
 * - id: 2  ,  label: Chicago
 * - id: 14 , label: New York
 * - id: 3  , label: Karachi
 */
public class PossibleValue {

    private String    id;
    private String    label;

    public PossibleValue(String id, String label) {

	this.id = id;
	this.label = label;

    }

    /**
     * With no label given, the id is also shown as the label.
     */
    public PossibleValue(final String id) {

	this.id = id;
	this.label = id;

    }

    public String getId() {

	return id;

    }

    public String getLabel() {

	return label;

    }

}
