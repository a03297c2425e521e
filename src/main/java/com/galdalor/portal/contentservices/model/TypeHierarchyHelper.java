/*
 * Collects a type and the types below it from a flat collection of type containers, recursing
 * through each matched container's children.
 */
package com.galdalor.portal.contentservices.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;

public class TypeHierarchyHelper {

    private TypeHierarchyHelper() {
    }

    /**
     * Indexes the containers by type id, so a later container with a duplicate id replaces an
     * earlier one; a type whose id is absent yields a null container, and the recursion then
     * throws NullPointerException.
     */
    public static List<TypeDefinition> getDownHierarchyForType(TypeDefinition type, Collection<TypeDefinitionContainer> types) {
        Map<String, TypeDefinitionContainer> mappedTypes = new HashMap<String, TypeDefinitionContainer>(types.size());

        for (TypeDefinitionContainer tc : types) {
            mappedTypes.put(tc.getTypeDefinition().getId(), tc);
        }
        TypeDefinitionContainer container = mappedTypes.get(type.getId());
        return computeDownHierarchy(container, mappedTypes);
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

        // The reversal happens at every level. For A with leaf children B and C, the list [A, B,
        // C] becomes [C, B, A]. For the chain A-B-D, B yields [D, B] and A yields [B, D, A].
        Collections.reverse(result);
        return result;
    }
}
