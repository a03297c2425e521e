package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

/* Group fields supported by the hql query builder */
public enum GroupField implements FoundationField {
    ID("id"),
    NAME("name"),
    DESCRIPTION("description"),
    /**
     * The value strings are matched exactly against the names given in filters and sorters.
     */
    ROLE("role");

    private String value;

    private GroupField(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
