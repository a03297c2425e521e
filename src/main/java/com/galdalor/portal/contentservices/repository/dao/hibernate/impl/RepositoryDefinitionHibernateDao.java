/*
 * Stores and reads repository definitions through the inherited Hibernate DAO helpers, and also
 * lists every object type definition. createRepositoryDefinition delegates to the inherited
 * create. getByRepositoryId narrows a criteria query to one repository id before asking the
 * inherited unique-result lookup for it.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.repository.dao.RepositoryDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryDefinitionImpl;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class RepositoryDefinitionHibernateDao extends AbstractHibernateDao<RepositoryDefinition, Long>
        implements RepositoryDefinitionDao {

    public RepositoryDefinitionHibernateDao() {
        entityClass = RepositoryDefinitionImpl.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ObjectTypeDefinition> getObjectTypeDefinitions() {

        // Selects every ObjectTypeDefinitionImpl entity with no filter at all.
        final String queryString = "FROM ObjectTypeDefinitionImpl";

        final Query query = sessionFactory.getCurrentSession().createQuery(queryString);
        return query.list();
    }

    @Override
    public void createRepositoryDefinition(RepositoryDefinition repositoryDefinition) {
        create(repositoryDefinition);
    }

    @Override
    public RepositoryDefinition getByRepositoryId(String repositoryId) {
        final DetachedCriteria criteria = DetachedCriteria.forClass(RepositoryDefinition.class);
        // Matches the repositoryId property exactly. How zero or several matches are handled rests
        // with the inherited findUniqueByCriteria.
        criteria.add(Restrictions.eq("repositoryId", repositoryId));

        return findUniqueByCriteria(criteria);
    }

}
