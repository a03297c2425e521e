/*
 * Keeps object type definitions in an in-memory HashSet and answers lookups by linear scans over
 * it, matching on id or query name. createTypeDefinition builds the new type's children from types
 * already stored whose parent id equals its id. After adding a new type it calls itself on the
 * parent, so the parent's children set is rebuilt to include the newcomer; child links therefore
 * form whichever of parent or child is registered first. Results follow HashSet iteration order,
 * which is unspecified.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectTypeDefinitionImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class ObjectTypeDefinitionInMemoryDao implements ObjectTypeDefinitionDao {

    private final Set<ObjectTypeDefinitionImpl> objectTypeDefinitionStore = new HashSet<ObjectTypeDefinitionImpl>();

    @Override
    public ObjectTypeDefinition getRootTypeDefinition(BaseTypeId baseType) {
        // Root types are looked up by the base type's string value as their id, so a root must be
        // registered under that id.
        return getObjectTypeDefinition(baseType.value());
    }

    @Override
    public ObjectTypeDefinition getObjectTypeDefinition(String typeId) {
        for (ObjectTypeDefinition objectTypeDefinition : objectTypeDefinitionStore) {
            // Exact, case-sensitive id match; the first match in iteration order wins.
            if (objectTypeDefinition.getId().equals(typeId)) {
                return objectTypeDefinition;
            }
        }
        return null;
    }

    @Override
    public ObjectTypeDefinition getDetailedTypeDefinition(String typeId) {
        // Same as getObjectTypeDefinition; no extra detail is loaded here.
        return getObjectTypeDefinition(typeId);
    }

    @Override
    public void createTypeDefinition(ObjectTypeDefinition typeDefinition) {
        // The store holds only ObjectTypeDefinitionImpl, so callers must pass that class.
        final ObjectTypeDefinitionImpl objectTypeDefinition = (ObjectTypeDefinitionImpl) typeDefinition;
        final Set<ObjectTypeDefinition> children = new HashSet<ObjectTypeDefinition>();
        // Check any existing types that have this as a parent and add them as children
        for (ObjectTypeDefinitionImpl definition : objectTypeDefinitionStore) {
            // Types with no parent id are skipped.
            if (definition.getParentTypeId() != null && definition.getParentTypeId().equals(typeDefinition.getId())) {
                children.add(definition);
            }
        }

        // add children
        final ObjectTypeDefinition existingTypeDefinition = getObjectTypeDefinition(typeDefinition.getId());
        // For a new type, the children found above are set and it is stored; for an id already
        // stored, only the stored entry's children are replaced and the passed object is not
        // stored. Example: store "A", then add "B" with parent "A": B gets no children, is stored,
        // A is found, and the recursive call recomputes A's children as {B}.
        if (existingTypeDefinition == null) {
            objectTypeDefinition.setChildren(children);
            objectTypeDefinitionStore.add(objectTypeDefinition);
            // A parent registered earlier has its children gathered again so that it includes this type.
            final ObjectTypeDefinition parentTypeDefinition = getObjectTypeDefinition(objectTypeDefinition.getParentTypeId());
            if (parentTypeDefinition != null) {
                // The parent is already stored, so this call takes the existing-type branch and
                // the recursion stops after one level.
                createTypeDefinition(parentTypeDefinition);
            }
        } else {
            ((ObjectTypeDefinitionImpl) existingTypeDefinition).setChildren(children);
        }
    }

    @Override
    public ObjectTypeDefinition getDetailedObjectTypeDefinitionAsPerQueryName(String queryName) {
        for (ObjectTypeDefinition objectTypeDefinition : objectTypeDefinitionStore) {
            // A null queryName throws NullPointerException; stored definitions with a null query
            // name simply do not match.
            if (queryName.equals(objectTypeDefinition.getQueryName())) {
                return objectTypeDefinition;
            }
        }

        return null;
    }

    @Override
    public List<ObjectTypeDefinition> getDetailedRootTypeDefinitions() {
        List<ObjectTypeDefinition> rootTypeDefinitions = new LinkedList<ObjectTypeDefinition>();
        for (ObjectTypeDefinition objectTypeDefinition : objectTypeDefinitionStore) {
            // A root is any stored type whose getParent() returns null.
            if (objectTypeDefinition.getParent() == null) {
                rootTypeDefinitions.add(objectTypeDefinition);
            }
        }

        return rootTypeDefinitions;
    }

    @Override
    public List<ObjectTypeDefinition> getAllDetailedTypeDefinitions() {
        // Returns a copy, so changes to the list do not touch the store.
        return new ArrayList<ObjectTypeDefinition>(objectTypeDefinitionStore);
    }

}
