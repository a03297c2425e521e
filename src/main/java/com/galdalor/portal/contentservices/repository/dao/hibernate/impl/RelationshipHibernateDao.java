/*
 * Looks up relationship entities with HQL through the current Hibernate session. The source side
 * is matched through the sourceObject association's repository and object id, the target side
 * through the targetRepositoryId and targetObjectId fields. getRelationships builds its WHERE
 * clause from the requested direction and always adds a relationship type filter. The
 * getRelationship overloads return one row by id, by id within a source repository, or by the full
 * source, target and type combination.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.repository.dao.RelationshipDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RelationshipDataImpl;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.hibernate.Query;

public class RelationshipHibernateDao extends AbstractHibernateDao<RelationshipData, Long> implements RelationshipDao {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RelationshipHibernateDao.class);

    public RelationshipHibernateDao() {
        entityClass = RelationshipDataImpl.class;
    }

    @Override
    public List<RelationshipData> getRelationships(
            final String repositoryId,
            final String objectId,
            final RelationshipType relationshipType,
            RelationshipDirection direction) {
        // A null direction is treated as SOURCE.
        if (direction == null) {
            LOGGER.debug("No relationship direction specified. Defaulting to RelationshipDirection.SOURCE");

            direction = RelationshipDirection.SOURCE;
        }

        String sqlDirectionClause = "";
        switch (direction) {
            // EITHER has no break, so it runs the SOURCE case and matches only relationships where
            // the object is the source.
            case EITHER:
                LOGGER.debug("RelationshipDirection.EITHER is unsupported. Using RelationshipDirection.SOURCE.");
                // falls through to SOURCE
            case SOURCE:
                sqlDirectionClause = " WHERE entity.sourceObject.repositoryId = :repositoryId "
                                + "AND entity.sourceObject.objectId = :objectId";
                break;
            case TARGET:
                // The target side is matched on the plain target fields, not through an
                // association.
                sqlDirectionClause = " WHERE entity.targetRepositoryId = :repositoryId AND entity.targetObjectId = :objectId";
                break;
            // Returns an empty, immutable list for any direction not handled above, without
            // querying.
            default:
                return ImmutableList.of();
        }

        // Every clause set above begins with WHERE, so appending AND here yields valid HQL.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName()
                        + " entity" + sqlDirectionClause
                        + " AND entity.relationshipType = :relationshipType";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);

        query.setParameter("repositoryId", repositoryId);
        // Every path reaching this line has set a non-empty clause, so objectId is bound on every
        // query.
        if (!"".equals(sqlDirectionClause)) {
            query.setParameter("objectId", objectId);
        }
        // The RelationshipType is bound as an object, so Hibernate applies its mapping for that
        // field.
        query.setParameter("relationshipType", relationshipType);
        return query.list();
    }

    @Override
    public RelationshipData getRelationship(final String repositoryId, final String relationshipId) {
        // The relationship's own id is held in objectId, and the repository check is on the source
        // object, so a relationship is found only through its source repository.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.objectId = :objectId"
                        + " AND entity.sourceObject.repositoryId = :sourceRepositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", relationshipId);
        query.setParameter("sourceRepositoryId", repositoryId);
        return (RelationshipData) query.uniqueResult();
    }

    @Override
    public RelationshipData getRelationship(final String relationshipId) {
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.objectId = :objectId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", relationshipId);
        // No repository filter; uniqueResult throws if the same relationship id exists more than
        // once.
        return (RelationshipData) query.uniqueResult();
    }

    @Override
    public RelationshipData getRelationship(
            final String sourceRepositoryId,
            final String sourceId,
            final String targetRepositoryId,
            final String targetObjectId, final RelationshipType relationshipType) {
        // All five values must match exactly; no match returns null and several matches make
        // uniqueResult throw.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.sourceObject.repositoryId = :sourceRepositoryId"
                        + " AND entity.sourceObject.objectId = :sourceId"
                        + " AND entity.targetRepositoryId = :targetRepositoryId"
                        + " AND entity.targetObjectId = :targetObjectId"
                        + " AND entity.relationshipType = :relationshipType";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("sourceRepositoryId", sourceRepositoryId);
        query.setParameter("sourceId", sourceId);
        query.setParameter("targetRepositoryId", targetRepositoryId);
        query.setParameter("targetObjectId", targetObjectId);
        query.setParameter("relationshipType", relationshipType);
        return (RelationshipData) query.uniqueResult();
    }

}
