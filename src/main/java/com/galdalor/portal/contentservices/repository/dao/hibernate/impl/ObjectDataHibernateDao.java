/*
 * Runs HQL lookups and writes for repository objects stored as RepositoryObjectImpl entities, all
 * through the base DAO's current Hibernate session. Lookups filter on repository id, object id,
 * path, version series and version label, and several keep only rows whose isLatestVersion equals
 * the string "true". Single-row lookups either rely on uniqueResult, which returns null for no
 * match and throws for several, or check the list size themselves and raise
 * IncorrectResultSizeDataAccessException. Writes first call generateUniquePathChecksum on the
 * entity, then delegate to the base create or update, turning constraint failures into
 * CmisConstraintException.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * Queries objects of the data table and returns objects which represent results.
 */
public class ObjectDataHibernateDao extends AbstractHibernateDao<RepositoryObject, Long> implements ObjectDataDao {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectDataHibernateDao.class);

    public ObjectDataHibernateDao() {
        // getEntityClass() returns this class, and several queries below use its simple name as
        // the HQL entity name.
        entityClass = RepositoryObjectImpl.class;
    }

    @Override
    public RepositoryObject getObjectByObjectId(final String repositoryId, final String objectId) {
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.objectId = :objectId" + " AND entity.repositoryId = :repositoryId";
        // Parameters are bound by name, so the ids never become part of the query text.
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);
        query.setParameter("repositoryId", repositoryId);
        // Marks the query for Hibernate's query cache; results are reused only if a query cache is
        // configured.
        query.setCacheable(true);
        final List<Object> result = query.list();
        // Two or more matches, e.g. the same objectId stored twice in one repository, are logged
        // and rejected with expected size 1 and the actual count.
        if (result.size() > 1) {
            // Should only be one.
            LOGGER.error(LogEvents.ERROR.NON_UNIQUE_RESULT_DURING_OBJECT_RETRIVAL, objectId);
            throw new IncorrectResultSizeDataAccessException("Resultset needs to be unique", 1, result.size());
        }
        // No match returns null rather than throwing.
        return result.size() == 1 ? (RepositoryObject) result.get(0) : null;
    }

    @Override
    public RepositoryObject getObjectByObjectId(final String objectId) {
        // Same check without the repository filter, so an objectId present in two repositories
        // also triggers the size exception.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.objectId = :objectId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);
        query.setCacheable(true);
        final List<Object> result = query.list();
        if (result.size() > 1) {
            // Should only be one.
            LOGGER.error(LogEvents.ERROR.NON_UNIQUE_RESULT_DURING_OBJECT_RETRIVAL, objectId);
            throw new IncorrectResultSizeDataAccessException("Resultset needs to be unique", 1, result.size());
        }
        return result.size() == 1 ? (RepositoryObject) result.get(0) : null;
    }

    @Override
    public RepositoryObject getObjectVersion(
            final String repositoryId, final String versionSeriesId, final String version) {
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.versionSeriesId = :objVersionSeriesId" + " AND entity.versionLabel = :objVersionLabel"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("repositoryId", repositoryId);
        query.setParameter("objVersionLabel", version);
        // uniqueResult returns null when nothing matches and throws when more than one row has
        // this series and label.
        return (RepositoryObject) query.uniqueResult();
    }

    @Override
    public List<RepositoryObject> findAll(final String repositoryId) {
        // Excludes the object at the root path '/' and every non-latest version; the entity name
        // is written out here rather than taken from getEntityClass().
        final String hql =
                "SELECT entity " + " FROM RepositoryObjectImpl" + " entity"
                        + " WHERE entity.path != '/' "
                        + " AND entity.isLatestVersion = :isObjLatestVersion"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        // The latest-version flag is bound as the string "true", not a boolean.
        query.setParameter("isObjLatestVersion", "true");
        query.setParameter("repositoryId", repositoryId);

        return query.list();
    }

    @Override
    public boolean isObjectExists(final String objectId, final String repositoryId) {
        final String hql =
                "SELECT count(*) " + " FROM RepositoryObjectImpl" + " entity"
                        + " WHERE entity.objectId = :objectId"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);
        // Counts rows instead of loading them; any count above zero means the object exists.
        query.setParameter("repositoryId", repositoryId);
        // count(*) returns a Long
        return ((Long) (query.uniqueResult())) > 0L;
    }

    @Override
    public void update(final RepositoryObject entity) {
        // Rejects null before the cast below, logging and throwing IllegalArgumentException.
        if (entity == null) {
            LOGGER.error(LogEvents.ERROR.CMIS_UPDATING_NULL_OBJECT);
            throw new IllegalArgumentException("Null entity for create operation");
        }
        try {
            // The cast requires a RepositoryObjectImpl; any other implementation fails with
            // ClassCastException before anything is written.
            final RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
             // don't change path and name
            objectData.generateUniquePathChecksum(null);
            super.update(entity);
        } catch (DataIntegrityViolationException e) {
            LOGGER.error(LogEvents.ERROR.CMISS_UPDATE_CONSTRAINT_VIOLATION, entity.getId());

            throw new CmisConstraintException("Constraint exception", e);
        }
    }

    @Override
    public void update(final RepositoryObject entity, final String newPath) {
        // Without a new path this is the plain update, whose checksum call is passed null.
        if (newPath == null) {
            update(entity);
        } else {
            if (entity == null) {
                LOGGER.error(LogEvents.ERROR.NULL_CONTENT_CREATION, newPath);
                throw new IllegalArgumentException("Null entity for create operation");
            }
            try {
                final RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
                // The checksum is built with the new path before the base update writes the row.
                objectData.generateUniquePathChecksum(newPath);
                super.update(entity);
            } catch (DataIntegrityViolationException e) {
                LOGGER.error(LogEvents.ERROR.CONTENT_CREATION_CONSTRAINT_VIOLATION, newPath);
                throw new CmisConstraintException("Constraint exception", e);
            }
        }
    }

    @Override
    public void create(final RepositoryObject entity) {
        if (entity == null) {
            LOGGER.error(LogEvents.ERROR.NULL_CONTENT_CREATION_NO_PATH);
            throw new IllegalArgumentException("Null entity for create operation");
        }
        // Both Spring's DataIntegrityViolationException and Hibernate's
        // ConstraintViolationException are caught, so either form of constraint failure becomes
        // CmisConstraintException.
        try {
            final RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
            // Like the plain update, create computes the checksum with a null path first.
            objectData.generateUniquePathChecksum(null);
            super.create(entity);

        } catch (DataIntegrityViolationException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_CREATION_CONSTRAINT_EXCEPTION_NO_PATH);
            throw new CmisConstraintException("Constraint exception", e);

        } catch (ConstraintViolationException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_CREATION_CONSTRAINT_EXCEPTION_NO_PATH);
            throw new CmisConstraintException("Constraint exception", e);
        }
    }

    @Override
    public RepositoryObject findByPath(final String repositoryId, final String path) {
        final String hql =
                "SELECT entity " + " FROM RepositoryObjectImpl" + " entity"
                        + " WHERE entity.path = :objPath "
                        + " AND entity.isLatestVersion = :isObjLatestVersion"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objPath", path);
        query.setParameter("isObjLatestVersion", "true");
        query.setParameter("repositoryId", repositoryId);
        query.setCacheable(true);
        // If more than one latest row shares the path in the repository, uniqueResult throws; no
        // match returns null.
        return (RepositoryObject) query.uniqueResult();
    }

    @Override
    public List<RepositoryObject> findByVersionSeriesId(final String repositoryId, final String versionSeriesId) {
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.versionSeriesId = :objVersionSeriesId"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("repositoryId", repositoryId);
        // Returns every version in the series with no ORDER BY, so the order is whatever the
        // database yields.
        return query.list();
    }

    @Override
    public RepositoryObject findByPathAtVersion(final String repositoryId, final String path, final String version) {
        // Unlike findByPath this does not filter on isLatestVersion; the version label alone
        // selects the row.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.path = :objPath "
                        + " AND entity.versionLabel = :objVersionLabel"
                        + " AND entity.repositoryId = :repositoryId";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objPath", path);
        query.setParameter("objVersionLabel", version);
        query.setParameter("repositoryId", repositoryId);
        return (RepositoryObject) query.uniqueResult();
    }

    @Override
    public void deleteRepositoryObject(final RepositoryDefinition repository) {
        LOGGER.debug("deleteRepositoryObject({})", repository);
        // Loads every object of the repository into memory, then deletes them one by one through
        // the base delete.
        final DetachedCriteria criteria = createDetachedCriteria(RepositoryObjectImpl.class);
        criteria.add(Restrictions.eq("repositoryId", repository.getRepositoryId()));
        final List<RepositoryObject> results = findListByCriteria(criteria);
        LOGGER.debug("found {} results to delete", results.size());
        for (RepositoryObject object : results) {
            delete(object);
        }
    }

    @Override
    public RepositoryObject findLatestFromVersionSeriesId(String versionSeriesId) {
        // No repository filter: a series id with latest rows in two repositories makes
        // uniqueResult throw.
        final String hql =
                "SELECT entity " + " FROM " + getEntityClass().getSimpleName() + " entity"
                        + " WHERE entity.versionSeriesId = :objVersionSeriesId AND"
                        + " entity.isLatestVersion = :isLatest";
        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("isLatest", "true");
        return (RepositoryObject) query.uniqueResult();
    }
}
