/*
 * Keeps object type definitions in a concurrent in-memory set and answers every lookup with a
 * linear scan of it. Type ids are compared exactly, and the first match found is returned.
 * Registering a type links it to the stored types that name it as their parent, and a type that is
 * already stored is kept rather than replaced.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectTypeDefinitionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ObjectTypeDefinitionInMemoryDao implements ObjectTypeDefinitionDao {

    /**
     * A set backed by ConcurrentHashMap lets additions and stream scans run at the same time
     * without ConcurrentModificationException.
     */
    private final Set<ObjectTypeDefinitionImpl> objectTypeDefinitionStore = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public ObjectTypeDefinition getRootTypeDefinition(final BaseTypeId baseType) {
        return getObjectTypeDefinition(baseType.value());
    }

    @Override
    public ObjectTypeDefinition getObjectTypeDefinition(final String typeId) {
        return objectTypeDefinitionStore.stream().filter(objectTypeDefinition -> objectTypeDefinition.getId()
                                                                                                     .equals(typeId))
                                        .findFirst()
                                        .orElse(null);
    }

    @Override
    public ObjectTypeDefinition getDetailedTypeDefinition(final String typeId) {
        return getObjectTypeDefinition(typeId);
    }

    @Override
    public void createTypeDefinition(ObjectTypeDefinition typeDefinition) {
        ObjectTypeDefinitionImpl objectTypeDefinition = (ObjectTypeDefinitionImpl) typeDefinition;
        Set<ObjectTypeDefinition> children = objectTypeDefinitionStore.stream()
                .filter(objectType -> objectType.getParentTypeId() != null && objectType.getParentTypeId().equals(typeDefinition.getId()))
                .collect(Collectors.toSet());

        objectTypeDefinition.setChildren(children);

        Optional<ObjectTypeDefinitionImpl> existingTypeDefinition = objectTypeDefinitionStore.stream()
                .filter(existingType -> existingType.getId().equals(typeDefinition.getId()))
                .findFirst();

        // When the id is already present the new object is dropped and only the existing entry's
        // children are replaced.
        if (!existingTypeDefinition.isPresent()) {
            objectTypeDefinitionStore.add(objectTypeDefinition);
        } else {
            existingTypeDefinition.get().setChildren(children);
        }
    }

    @Override
    public ObjectTypeDefinition getDetailedObjectTypeDefinitionAsPerQueryName(final String queryName) {
        return objectTypeDefinitionStore.stream()
                .filter(objectType -> queryName.equals(objectType.getQueryName()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<ObjectTypeDefinition> getDetailedRootTypeDefinitions() {
        return objectTypeDefinitionStore.stream()
                .filter(objectType -> objectType.getParent() == null)
                .collect(Collectors.toList());
    }

    @Override
    public List<ObjectTypeDefinition> getAllDetailedTypeDefinitions() {
        // Returns a copy, so callers can change the list without touching the store.
        return new ArrayList<>(this.objectTypeDefinitionStore);
    }
}
