package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

/* Common interface for all foundation database fields */
public interface FoundationField {
    /**
     * Returns the name accepted in filters and sorters for this field.
     */
    String getValue();
}
