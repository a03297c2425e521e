/*
 * Creates and looks up repository definitions through the generic Hibernate DAO base, with the
 * constructor fixing RepositoryDefinition as the entity class the base works on.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.repository.dao.RepositoryDefinitionDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class RepositoryDefinitionHibernateDao extends AbstractHibernateDao<RepositoryDefinition, Long> implements RepositoryDefinitionDao {

    public RepositoryDefinitionHibernateDao() {
        this.entityClass = RepositoryDefinition.class;
    }

    @Override
    public void createRepositoryDefinition(RepositoryDefinition repositoryDefinition) {
        create(repositoryDefinition);
    }

    @Override
    public RepositoryDefinition getByRepositoryId(String repositoryId) {
        // Matches repositoryId by equality and lets the base class's findUniqueByCriteria return
        // the single match.
        DetachedCriteria criteria = DetachedCriteria.forClass(RepositoryDefinition.class);
        criteria.add(Restrictions.eq("repositoryId", repositoryId));
        return this.findUniqueByCriteria(criteria);
    }
}
