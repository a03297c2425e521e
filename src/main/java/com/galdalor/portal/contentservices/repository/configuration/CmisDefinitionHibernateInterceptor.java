/*
 * Attaches CMIS definitions to entities right after Hibernate loads them, acting as a post-load
 * event listener. For property data it looks up the property definition by the entity's query
 * name. For repository objects it looks up the object type definition by type id and sets it on
 * the entity. Entities of any other type pass through unchanged.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.hibernate.impl.ObjectTypeDefinitionInMemoryDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectTypeDefinitionImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.hibernate.EmptyInterceptor;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;

/** This class is required to work with the CMIS specifications in the hibernate layer. */
public class CmisDefinitionHibernateInterceptor extends EmptyInterceptor implements PostLoadEventListener {
	private static final long serialVersionUID = 1L;
	private final PropertyDefinitionDao propertyDefinitionDao;
	private final ObjectTypeDefinitionDao objectTypeDao;

	/**
	 * Takes the in-memory type DAO, although the field is typed to the interface; the session
	 * factory bean appends this listener to its post-load group.
	 */
	public CmisDefinitionHibernateInterceptor(PropertyDefinitionDao propertyDefinitionDao, 
			ObjectTypeDefinitionInMemoryDao objectTypeDao) {
		
		this.propertyDefinitionDao = propertyDefinitionDao;
		this.objectTypeDao = objectTypeDao;
	}

	@Override
	public void onPostLoad(PostLoadEvent event) {
		Object entity = event.getEntity();
		if (entity instanceof PropertyDataImpl) {
			PropertyDefinition definition = propertyDefinitionDao
					.getDefinition(((PropertyDataImpl) entity).getQueryName());
			((PropertyDataImpl) entity).setPropertyDefinition(definition);
		} else if (entity instanceof RepositoryObjectImpl) {
			String objectTypeId = ((RepositoryObjectImpl) entity).getObjectTypeId();
			// The cast on the next line assumes this DAO returns ObjectTypeDefinitionImpl
			// instances; any other implementation would raise a ClassCastException.
			ObjectTypeDefinition objectTypeDefinition = objectTypeDao.getObjectTypeDefinition(objectTypeId);
			((RepositoryObjectImpl) entity).setObjectTypeDefinition((ObjectTypeDefinitionImpl)objectTypeDefinition);
		}
	}
}
