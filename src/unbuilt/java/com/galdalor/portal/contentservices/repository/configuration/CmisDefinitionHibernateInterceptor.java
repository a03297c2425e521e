/*
 * Fills in the CMIS definitions of entities right after Hibernate loads them, acting as a
 * post-load event listener. Property data gets its property definition looked up by query name,
 * and repository objects get their object type definition looked up by type id. Every other entity
 * is left as loaded.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.hibernate.impl.ObjectTypeDefinitionInMemoryDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectTypeDefinitionImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;

import org.hibernate.EmptyInterceptor;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;

/**
 * Extending EmptyInterceptor makes every Interceptor callback a no-op; only the post-load listener
 * method does any work.
 */
public class CmisDefinitionHibernateInterceptor extends EmptyInterceptor implements PostLoadEventListener {

    private static final long serialVersionUID = 1L;

    private final PropertyDefinitionDao propertyDefinitionDao;

    private final ObjectTypeDefinitionDao objectTypeDao;

    /**
     * Attaches property and object type definitions to entities after they are loaded.
     *
     * @param propertyDefinitionDao property definition dao
     * @param objectTypeDao object type definition dao
     */
    public CmisDefinitionHibernateInterceptor(PropertyDefinitionDao propertyDefinitionDao,
        ObjectTypeDefinitionInMemoryDao objectTypeDao) {
        this.propertyDefinitionDao = propertyDefinitionDao;
        // Stored through the ObjectTypeDefinitionDao interface, although the constructor accepts
        // only the in-memory implementation.
        this.objectTypeDao = objectTypeDao;
    }

    @Override
    public void onPostLoad(PostLoadEvent event) {
        Object entity = event.getEntity();
        if (entity instanceof PropertyDataImpl) {
            // The query name is the lookup key, and whatever the DAO returns, including null, is
            // set on the entity unchanged.
            PropertyDefinition definition = propertyDefinitionDao
                .getDefinition(((PropertyDataImpl) entity).getQueryName());
            ((PropertyDataImpl) entity).setPropertyDefinition(definition);
        } else if (entity instanceof RepositoryObjectImpl) {
            String objectTypeId = ((RepositoryObjectImpl) entity).getObjectTypeId();
            // The returned definition is cast to ObjectTypeDefinitionImpl before it is set, so the
            // DAO must return that implementation or a ClassCastException is thrown during the
            // load.
            ObjectTypeDefinition objectTypeDefinition = objectTypeDao.getObjectTypeDefinition(objectTypeId);
            ((RepositoryObjectImpl) entity).setObjectTypeDefinition((ObjectTypeDefinitionImpl) objectTypeDefinition);
        }
    }
}
