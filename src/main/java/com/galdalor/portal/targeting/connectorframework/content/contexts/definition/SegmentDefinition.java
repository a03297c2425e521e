package com.galdalor.portal.targeting.connectorframework.content.contexts.definition;

/**
 * A definition object that can be used by the connector to obtain more context
 * about the selected segment the user in question interacts with,
 * for instance, the name of the segment that this user is a part of
 *
 *
 */
@Deprecated
public class SegmentDefinition {

    /**
     * Both fields are final, so an instance never changes after construction.
     */
    private final String id;
    private final String label;

    @Deprecated
    public SegmentDefinition(String id, String label) {
        this.id = id;
        this.label = label;
    }

    @Deprecated
    public String getId() {
        return id;
    }

    @Deprecated
    public String getLabel() {
        return label;
    }

}
