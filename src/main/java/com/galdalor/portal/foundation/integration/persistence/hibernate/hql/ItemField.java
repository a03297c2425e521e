/*
 * Names item properties as enum constants, each holding a fixed camelCase string that getValue
 * returns. No two constants share a string, so each value maps back to exactly one constant.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

public enum ItemField implements FoundationField {

    DISCRIMINATOR("discriminator"),
    NAME("name"),
    CONTEXT_ITEM_NAME("contextItemName"),
    TYPE("type"),
    SUB_TYPE("subType"),
    STATE("state"),
    PARENT_ITEM_NAME("parentItemName"),
    UUID("uuid"),
    USER_ID("userId"),
    CREATED_BY("createdBy"),
    CREATED_TIMESTAMP("createdTimestamp"),
    LAST_MODIFIED_BY("lastModifiedBy"),
    LAST_MODIFIED_TIMESTAMP("lastModifiedTimestamp"),
    LAST_PUBLICATION_TIMESTAMP("lastPublicationTimestamp"),
    LOCKED("locked"),
    HIDDEN("hidden"),
    PUBLICATION_STATUS("publicationStatus"),
    NEXT_PUBLISH_ACTION("nextPublishAction"),
    EXTENDED_ITEM_NAME("extendedItemName");

    /**
     * Set once by the constructor and never reassigned afterwards.
     */
    private String value;

    private ItemField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
