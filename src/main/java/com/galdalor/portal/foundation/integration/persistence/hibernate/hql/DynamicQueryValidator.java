/*
 * Checks a query class, Filter and Sorter before DynamicQueryBuilder splices their field names
 * into HQL text. Each query class maps to an enum of permitted field names: UserField, GroupField,
 * TagField, or ItemField for everything else. Filter and sorter names must match one of its values
 * exactly. Property and tag filters are accepted only for Item types, and any failure throws
 * FoundationIllegalArgumentException.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.Collection;

public final class DynamicQueryValidator {

    private DynamicQueryValidator() {}

    /**
     * Validates the provided query class.
     *
     * @param queryClass the class to validate
     */
    public static void validateQueryClass(Class queryClass) {
        // Exactly User, Tag and Group are accepted, plus any Item class or subtype.
        if (!User.class.equals(queryClass) && !Tag.class.equals(queryClass) && !Group.class.equals(queryClass)
            && !Item.class.isAssignableFrom(queryClass)) {
            throw new FoundationIllegalArgumentException("Unsupported queryClass: " + queryClass.getName());
        }
    }

    /**
     * Validates the filter object with respect to the filtering specific to @queryClass.
     *
     * @param queryClass The query class to validate the properties on
     * @param filter The filter to validate
     */
    public static void validateFilter(Class queryClass, Filter filter) {

        Class enumClass = getEnumClass(queryClass);

        for (FieldFilterDefinition fieldFilterDefinition : filter.getFieldFilterDefinitions()) {

            String fieldName = fieldFilterDefinition.getFieldName();

            Class enumClassForValidation = enumClass;

            // User fields on groups are checked against GroupField after the same rewrite the
            // builder applies: "groups" becomes name, and "groups.x" becomes x.
            if (UserField.class.equals(enumClass) && fieldName.startsWith("groups")) {
                enumClassForValidation = GroupField.class;

                if (fieldName.equals("groups")) {
                    fieldName = "name";
                } else {
                    fieldName = fieldName.replace("groups.", "");
                }

            }

            if (!isValidValue(fieldName, enumClassForValidation)) {
                throw new FoundationIllegalArgumentException("Invalid field filter");
            }
        }

        // Property and tag filters need joins that the builder writes only for items, so other
        // classes are rejected here.
        if (filter.getPropertyFilterDefinitions().size() > 0 && !Item.class.isAssignableFrom(queryClass)) {
            throw new FoundationIllegalArgumentException("Property filtering only supported for items");
        }

        if (filter.getTagFilterDefinitions().size() > 0 && !Item.class.isAssignableFrom(queryClass)) {
            throw new FoundationIllegalArgumentException("Tag filtering not supported for queryClass: " + queryClass.getName());
        }

        Collection<TagFilterDefinition> tagFilterDefinitions = filter.getTagFilterDefinitions();

        // Tag filter fields name attributes of the joined tag, so they are checked against
        // TagField whatever the query class.
        for (TagFilterDefinition tagFilterDefinition : tagFilterDefinitions) {
            if (!isValidValue(tagFilterDefinition.getFieldName(), TagField.class)) {
                throw new FoundationIllegalArgumentException("Invalid tag field filter.");
            }
        }

    }

    /**
     * Validates the sorter object with respect to the @queryClass.
     *
     * @param queryClass The query class
     * @param sorter The sorter
     */
    public static void validateSorter(Class queryClass, Sorter sorter) {

        Class enumClass = getEnumClass(queryClass);

        for (SorterDefinition sorterDefinition : sorter.getSorterDefinitions()) {
            // Property sorters are skipped because their field name is a property name bound as a
            // parameter, not an entity field.
            if (!(sorterDefinition instanceof PropertySorterDefinition)
                && !isValidValue(sorterDefinition.getFieldName(), enumClass)) {
                throw new FoundationIllegalArgumentException("Invalid sorting operation:" + sorterDefinition.getFieldName());
            }
        }

    }

    private static Class getEnumClass(Class queryClass) {

        // Any class other than User, Group or Tag falls back to ItemField. Only classes accepted
        // by validateQueryClass are expected here.
        Class enumClass = ItemField.class;

        if (User.class.equals(queryClass)) {
            enumClass = UserField.class;
        } else if (Group.class.equals(queryClass)) {
            enumClass = GroupField.class;
        } else if (Tag.class.equals(queryClass)) {
            enumClass = TagField.class;
        }

        return enumClass;
    }

    private static <E extends Enum<E>> boolean isValidValue(String value, Class<E> enumClass) {
        // The check is a linear, case-sensitive match on each constant's value. Every constant is
        // cast to FoundationField, so an enum passed here that does not implement it fails with
        // ClassCastException.
        for (E e : enumClass.getEnumConstants()) {
            FoundationField foundationField = (FoundationField) e;

            if (foundationField.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

}
