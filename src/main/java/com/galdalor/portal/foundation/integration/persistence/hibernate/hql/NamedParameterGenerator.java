/*
 * Produces unique named-parameter names for filter definitions and hands them back later in the
 * order they were made. generate records each name under the filter's id, and get consumes the
 * oldest recorded name for that id, so each get needs a matching earlier generate.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.foundation.domain.model.FilterDefinition;

import java.util.List;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

class NamedParameterGenerator {

    /**
     * Holds every name not yet taken by get, keyed by filter id; one id may hold several names.
     */
    private final MultiMap namesByFilterId = new MultiValueMap();

    String generate(final FilterDefinition<?> definition) {

        final String fieldNamePrefix = definition.getFieldName().replace('.', '_') + '_';

        int discriminator = 0;

        // Picks the lowest free suffix: with "a_b_0" taken, field "a.b" gets "a_b_1". Names
        // already removed by get count as free again.
        while (this.namesByFilterId.containsValue(fieldNamePrefix + discriminator)) {
            discriminator++;
        }

        final String fieldName = fieldNamePrefix + discriminator;

        this.namesByFilterId.put(definition.getId(), fieldName);

        return fieldName;
    }

    String get(final FilterDefinition<?> filter) {
        // Removing the first entry makes repeated gets return names in generation order.
        return (String) List.class.cast(namesByFilterId.get(filter.getId())).remove(0);
    }
}
