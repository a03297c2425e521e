/*
 * Reads and updates relationship rows with HQL run on the current Hibernate session, naming the
 * entity in each query by the simple name of the entity class chosen in the constructor. Lookups
 * match a relationship either by one endpoint plus its type, by its own id (optionally within a
 * source repository), or by the full source, target and type tuple. One bulk update re-points a
 * relationship's source object. All values reach the queries as named parameters, and every call
 * needs a current session to be available from the session factory.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.RelationshipDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RelationshipDataImpl;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationshipHibernateDao extends AbstractHibernateDao<RelationshipData, Long> implements RelationshipDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelationshipHibernateDao.class);

    /**
     * Fixes the entity class to RelationshipDataImpl, whose simple name becomes the entity name in
     * every FROM and UPDATE clause below.
     */
    public RelationshipHibernateDao() {
        this.entityClass = RelationshipDataImpl.class;
    }

    @Override
    public List<RelationshipData> getRelationships(String repositoryId, String objectId, RelationshipType relationshipType, RelationshipDirection direction) {
        // A null direction is treated as SOURCE, so callers may omit it.
        if (direction == null) {
            LOGGER.debug("No relationship direction specified. Defaulting to RelationshipDirection.SOURCE");
            direction = RelationshipDirection.SOURCE;
        }
        // EITHER is also narrowed to SOURCE, so only relationships where the object is the source
        // come back and those where it is only the target are left out.
        if (direction == RelationshipDirection.EITHER) {
            LOGGER.debug("RelationshipDirection.EITHER is unsupported. Using RelationshipDirection.SOURCE.");
            direction = RelationshipDirection.SOURCE;
        }

        String sqlDirectionClause;
        // SOURCE matches through the sourceObject association's repositoryId and objectId, while
        // TARGET matches the plain targetRepositoryId and targetObjectId columns, so both
        // endpoints are compared by repository and object id.
        if (direction == RelationshipDirection.SOURCE) {
            sqlDirectionClause = " WHERE entity.sourceObject.repositoryId = :repositoryId AND entity.sourceObject.objectId = :objectId";
        } else if (direction == RelationshipDirection.TARGET) {
            sqlDirectionClause = " WHERE entity.targetRepositoryId = :repositoryId AND entity.targetObjectId = :objectId";
        } else {
            // Any direction other than SOURCE or TARGET returns an empty immutable list without
            // querying.
            return ImmutableList.of();
        }

        // The direction clause already holds the WHERE, so the type condition is joined with AND;
        // for SOURCE this reads "SELECT entity FROM <entity> entity WHERE
        // entity.sourceObject.repositoryId = :repositoryId AND entity.sourceObject.objectId =
        // :objectId AND entity.relationshipType = :relationshipType".
        String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName()
                + " entity"
                + sqlDirectionClause
                + " AND entity.relationshipType = :relationshipType";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("repositoryId", repositoryId);
        query.setParameter("objectId", objectId);
        query.setParameter("relationshipType", relationshipType);
        // The raw Query gives an unchecked list, empty when nothing matches.
        return query.list();
    }

    @Override
    public RelationshipData getRelationship(String repositoryId, String relationshipId) {
        String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName()
                + " entity WHERE entity.objectId = :objectId AND entity.sourceObject.repositoryId = :sourceRepositoryId";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", relationshipId);
        query.setParameter("sourceRepositoryId", repositoryId);
        return (RelationshipData) query.uniqueResult();
    }
    @Override
    public RelationshipData getRelationship(String relationshipId) {
        String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName()
                + " entity WHERE entity.objectId = :objectId";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", relationshipId);
        return (RelationshipData) query.uniqueResult();
    }
    @Override
    public RelationshipData getRelationship(String sourceRepositoryId, String sourceId, String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {
        String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName()
                + " entity WHERE entity.sourceObject.repositoryId = :sourceRepositoryId AND entity.sourceObject.objectId = :sourceId AND entity.targetRepositoryId = :targetRepositoryId AND entity.targetObjectId = :targetObjectId AND entity.relationshipType = :relationshipType";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("sourceRepositoryId", sourceRepositoryId);
        query.setParameter("sourceId", sourceId);
        query.setParameter("targetRepositoryId", targetRepositoryId);
        query.setParameter("targetObjectId", targetObjectId);
        query.setParameter("relationshipType", relationshipType);
        return (RelationshipData) query.uniqueResult();
    }

    @Override
    public void updateSourceObjectId(String relationshipId, RepositoryObject sourceObject) {
        String hql = "UPDATE " + getEntityClass().getSimpleName()
                + " entity SET entity.sourceObject = :sourceObject, entity.sourceObjectId = :sourceObjectId"
                + " WHERE entity.objectId = :relationshipId";
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("sourceObject", sourceObject);
        query.setParameter("sourceObjectId", sourceObject.getId());
        query.setParameter("relationshipId", relationshipId);
        query.executeUpdate();
    }
}
