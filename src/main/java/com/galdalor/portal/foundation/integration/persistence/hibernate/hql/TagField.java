/*
 * Enumerates Tag field names usable in queries, each returning its property path through getValue.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

public enum TagField implements FoundationField {
    NAME("name"),
    TYPE("type"),
    CONTEXT_ITEM_NAME("contextItemName");

    private String value;

    private TagField(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
