/*
 * Lists a type definition and all its descendants so that every descendant comes before its
 * ancestors. getDownHierarchyForType indexes the containers by type id, takes the requested type's
 * container, has computeDownHierarchy collect that subtree in pre-order and reverses the list.
 */
package com.galdalor.portal.contentservices.model;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TypeHierarchyHelper class.
 */
public class TypeHierarchyHelper {

    /*
     * Hidden constructor
     */
    private TypeHierarchyHelper() {

    }

    public static List<TypeDefinition> getDownHierarchyForType(TypeDefinition type, Collection<TypeDefinitionContainer> types) {
        // A later container with the same id replaces an earlier one.
        Map<String, TypeDefinitionContainer> mappedTypes = new HashMap<>(types.size());
        for (TypeDefinitionContainer tc : types) {
            mappedTypes.put(tc.getTypeDefinition().getId(), tc);
        }

        // A type id absent from types leaves container null, and computeDownHierarchy then throws
        // NullPointerException.
        TypeDefinitionContainer container = mappedTypes.get(type.getId());
        List<TypeDefinition> result = computeDownHierarchy(container, mappedTypes);
        // Example: A with children B and C, B with child D: pre-order [A, B, D, C] becomes [C, D,
        // B, A].
        Collections.reverse(result);
        return result;
    }

    private static List<TypeDefinition> computeDownHierarchy(TypeDefinitionContainer type,
                                                             Map<String, TypeDefinitionContainer> mappedTypes) {
        List<TypeDefinition> result = new ArrayList<>();
        result.add(type.getTypeDefinition());
        if (type.getChildren() != null) {
            for (TypeDefinitionContainer child : type.getChildren()) {
                result.addAll(computeDownHierarchy(child, mappedTypes));
            }
        }

        // The reversal runs once in getDownHierarchyForType, not at every level. For root A with
        // leaf children B and C the final result is [C, B, A].
        return result;
    }
}
