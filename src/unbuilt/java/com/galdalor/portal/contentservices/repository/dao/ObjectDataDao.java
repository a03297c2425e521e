/*
 * Looks up and persists CMIS repository objects through Hibernate, using the session bound to the
 * current context, so every method needs one to be open. Most lookups are HQL queries scoped by
 * repositoryId and filtered on isLatestVersion, which is bound as the string "true" or "false".
 * Writes go through the create and update overrides: they cast to RepositoryObjectImpl, call
 * generateUniquePathChecksum, then hand off to AbstractHibernateDao, turning constraint failures
 * into CmisConstraintException. Bulk lookups and the repository purge reuse the inherited query
 * and criteria helpers.
 */
package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.hibernate.impl.AbstractHibernateDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * Hibernate DAO for {@link RepositoryObject} class
 *
 */
public class ObjectDataDao extends AbstractHibernateDao<RepositoryObject, Long> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectDataDao.class);

    /**
     * Sets the inherited entityClass to the implementation class, so criteria() below builds
     * criteria for RepositoryObjectImpl and not for the RepositoryObject interface.
     */
    public ObjectDataDao() {
        super();
        this.entityClass = RepositoryObjectImpl.class;
    }

    /**
     * Runs list() instead of uniqueResult() so a duplicate can be logged and reported as Spring's
     * IncorrectResultSizeDataAccessException, with expected size 1 and the actual count. No match
     * returns null. The query is marked cacheable.
     */
    public RepositoryObject getObjectByObjectId(final String repositoryId, final String objectId) {
        final String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName() + " entity"
                + " WHERE entity.objectId = :objectId AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);
        query.setParameter("repositoryId", repositoryId);
        query.setCacheable(true);
        List<Object> result = query.list();
        if (result.size() > 1) {
            LOGGER.error("Geting an object with id = {} failed, non-unique result retrieved", objectId);
            throw new IncorrectResultSizeDataAccessException("Resultset needs to be unique", 1, result.size());
        } else {
            return result.size() == 1 ? (RepositoryObject) result.get(0) : null;
        }
    }

    /**
     * Matches a version series and label inside one repository. uniqueResult() returns null when
     * nothing matches and throws Hibernate's NonUniqueResultException when more than one row
     * matches.
     */
    public RepositoryObject getObjectVersion(final String repositoryId, final String versionSeriesId,
            final String version) {
        final String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName() + " entity"
                + " WHERE entity.versionSeriesId = :objVersionSeriesId "
                + "AND entity.versionLabel = :objVersionLabel AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("repositoryId", repositoryId);
        query.setParameter("objVersionLabel", version);

        return (RepositoryObject) query.uniqueResult();
    }

    /**
     * Excludes the object whose path is exactly "/" and keeps only latest versions, so older
     * versions never appear in the result.
     */
    public List<RepositoryObject> findAll(final String repositoryId) {
        final String hql = "SELECT entity "
                + " FROM RepositoryObjectImpl entity WHERE entity.path != '/' "
                + " AND entity.isLatestVersion = :isObjLatestVersion AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);

        query.setParameter("isObjLatestVersion", "true");
        query.setParameter("repositoryId", repositoryId);

        return query.list();
    }

    /**
     * Finds the latest-version children of any of the given parents, using the inherited query
     * helper with named parameters. It is not limited to one repository; the parents define the
     * scope.
     */
    public List<RepositoryObject> findChildren(final Set<RepositoryObject> parents) {
        final String hql = "SELECT entity "
                + " FROM RepositoryObjectImpl entity "
                + "WHERE entity.isLatestVersion = :isObjLatestVersion AND entity.parent in (:parents)";

        final Map<String, Object> map = new HashMap<>();
        map.put("parents", parents);

        map.put("isObjLatestVersion", "true");

        // Passes 0 as both firstResult and maxResults and no cache region; how these are applied
        // is up to the base class's query implementation.
        List<RepositoryObject> result = query(hql, map, 0, 0, null);

        return result;
    }

    /**
     * Unlike the other lookups, this one binds isLatestVersion to "false", so it returns only the
     * older versions of the given series and never the current one.
     */
    public List<RepositoryObject> findVersions(final Set<String> versionSeriesIds) {
        final String hql = "SELECT entity "
                + " FROM RepositoryObjectImpl entity "
                + "WHERE entity.isLatestVersion = :isObjLatestVersion AND entity.versionSeriesId in (:versionSeriesIds)";

        final Map<String, Object> map = new HashMap<>();

        map.put("isObjLatestVersion", "false");

        map.put("versionSeriesIds", versionSeriesIds);

        List<RepositoryObject> result = query(hql, map, 0, 0, null);

        return result;
    }

    /**
     * Rejects null before casting. The cast means any RepositoryObject that is not a
     * RepositoryObjectImpl fails with ClassCastException, which is not caught here.
     */
    @Override
    public void update(final RepositoryObject entity) {
        if (entity == null) {
            LOGGER.error("Updating a null object failed");
            throw new IllegalArgumentException("Null entity for create operation");
        }
        try {
            RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
            // Called with null, before the base update, so whatever it sets is already on the
            // entity when Hibernate writes it.
            objectData.generateUniquePathChecksum(null);
            super.update(entity);
        } catch (DataIntegrityViolationException | ConstraintViolationException ex) {
            LOGGER.error("Coinstraint violation while updating a CMIS object with id = {}", entity.getId());
            throw new CmisConstraintException("Constraint exception", ex);
        }

    }

    /**
     * A null newPath falls back to the single-argument update. Otherwise newPath is given to
     * generateUniquePathChecksum before saving.
     */
    public void update(final RepositoryObject entity, final String newPath) {
        if (newPath == null) {
            update(entity);
        } else {
            if (entity == null) {
                LOGGER.error("Can not create a content that is null, path = {}", newPath);
                throw new IllegalArgumentException("Null entity for create operation");
            }
            try {
                RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
                objectData.generateUniquePathChecksum(newPath);
                super.update(entity);
            } catch (DataIntegrityViolationException ex) {
                LOGGER.error("Constraints violation during content creation, path = {}", newPath);
                throw new CmisConstraintException("Constraint exception", ex);
            }
        }

    }

    /**
     * Follows the same cast-then-checksum order as update, passing null as the path.
     */
    @Override
    public void create(final RepositoryObject entity) {

        if (entity == null) {
            LOGGER.error("Can not create content that is null");
            throw new IllegalArgumentException("Null entity for create operation");
        }
        try {
            RepositoryObjectImpl objectData = (RepositoryObjectImpl) entity;
            objectData.generateUniquePathChecksum(null);
            super.create(entity);
        } catch (DataIntegrityViolationException | PersistenceException ex) {
            LOGGER.error("Can not create content due to constraint violations");
            throw new CmisConstraintException("Constraint exception", ex);
        }

    }

    /**
     * Looks up the latest version at a path, using the query cache. It returns null if nothing
     * matches and throws if two latest-version rows share the path.
     */
    public RepositoryObject findByPath(final String repositoryId, final String path) {

        final String hql = "SELECT entity "
                + " FROM RepositoryObjectImpl entity WHERE entity.path = :objPath "
                + " AND entity.isLatestVersion = :isObjLatestVersion AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objPath", path);
        query.setParameter("isObjLatestVersion", "true");
        query.setParameter("repositoryId", repositoryId);
        query.setCacheable(true);
        return (RepositoryObject) query.uniqueResult();
    }

    /**
     * Returns every version in the series, latest or not, with no ordering clause. An unknown
     * series gives an empty list.
     */
    public List<RepositoryObject> findByVersionSeriesId(final String repositoryId, final String versionSeriesId) {
        final String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName() + " entity"
                + " WHERE entity.versionSeriesId = :objVersionSeriesId AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("repositoryId", repositoryId);

        return query.list();
    }

    /**
     * Does not filter on isLatestVersion, because the version label already picks one version at
     * the path.
     */
    public RepositoryObject findByPathAtVersion(final String repositoryId, final String path, final String version) {
        final String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName() + " entity"
                + " WHERE entity.path = :objPath  AND entity.versionLabel = :objVersionLabel "
                + "AND entity.repositoryId = :repositoryId";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objPath", path);
        query.setParameter("objVersionLabel", version);
        query.setParameter("repositoryId", repositoryId);

        return (RepositoryObject) query.uniqueResult();
    }

    /**
     * Deletes every object of the repository, all versions included, because the criteria filter
     * only on repositoryId.
     */
    public void deleteRepositoryContents(final RepositoryDefinition repository) {
        LOGGER.debug("deleteRepositoryContents({})", repository);

        DetachedCriteria criteria = createDetachedCriteria(RepositoryObjectImpl.class);
        criteria.add(Restrictions.eq("repositoryId", repository.getRepositoryId()));

        List<RepositoryObject> results = findListByCriteria(criteria);

        LOGGER.debug("found {} results to delete", results.size());
        for (RepositoryObject object : results) {
            // Deletes one entity at a time through the inherited delete instead of a bulk HQL
            // delete, so Hibernate's per-entity delete handling applies to each object.
            delete(object);
        }
    }

    /**
     * Not scoped by repositoryId: it relies on the version series id alone. It throws
     * NonUniqueResultException if a series has more than one latest version, and returns null if
     * it has none.
     */
    public RepositoryObject findLatestFromVersionSeriesId(final String versionSeriesId) {
        final String hql = "SELECT entity "
                + " FROM " + getEntityClass().getSimpleName() + " entity"
                + " WHERE entity.versionSeriesId = :objVersionSeriesId AND entity.isLatestVersion = :isLatest";

        final Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objVersionSeriesId", versionSeriesId);
        query.setParameter("isLatest", "true");
        return (RepositoryObject) query.uniqueResult();
    }

    @Override
    public Criteria criteria() {
        // Uses the legacy Session.createCriteria API with the entityClass set in the constructor.
        return sessionFactory.getCurrentSession().createCriteria(entityClass);
    }

}
