/*
 * Enumerates User field paths usable in queries through getValue; 'groups.name' maps to the joined
 * group g in User queries.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

public enum UserField implements FoundationField {
    USERNAME("username"),
    ENABLED("enabled"),
    GROUPS_NAME("groups.name");

    private String value;

    private UserField(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
