/*
 * Looks up and removes content renditions through the current Hibernate session. getRendition and
 * getRenditions build HQL against the entity class's simple name and filter by object id.
 * getRendition also filters by stream id and allows at most one match. deleteAll loads every
 * rendition and deletes them one at a time through the inherited helpers. Every method needs a
 * session bound to the current context, because getCurrentSession is used throughout.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentRendition;
import com.galdalor.portal.contentservices.repository.dao.RenditionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

public class RenditionHibernateDao extends AbstractHibernateDao<ContentRendition, Long> implements RenditionDao {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RenditionHibernateDao.class);

    /**
     * Assigns the mapped implementation class to the inherited entityClass field, which the
     * inherited criteria and delete helpers work against.
     */
    public RenditionHibernateDao() {
        entityClass = RenditionDataImpl.class;
    }

    @Override
    public ContentRendition getRendition(String objectId, String streamId) {

        // The entity name in the HQL is the simple class name, so it must match the name under
        // which the entity is mapped.
        final String hql = "SELECT entity " + " FROM " + this.getEntityClass().getSimpleName()
                + " entity"
                + " WHERE entity.objectId = :objectId AND entity.streamId = :streamId";

        final Query query = this.sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);
        query.setParameter("streamId", streamId);

        List<ContentRendition> results = query.list();
        // An object id and stream id pair must identify one rendition. Two or more matches are
        // logged and raised as an error that reports expected size 1 and the actual count, for
        // example 3.
        if (results != null && results.size() > 1) {
            LOGGER.error(LogEvents.ERROR.GETTING_RENDITION_BY_OBJECT_ID_STREAM_ID_NON_UNIQUE,
                    new Object[]{objectId, streamId});
            throw new IncorrectResultSizeDataAccessException(
                    "Rendition has to be unique as per given objectId:" + objectId + " and streamId" + streamId, 1,
                    results.size());
        }

        // No match yields null rather than an exception. Exactly one match returns that element.
        return (results == null || results.isEmpty()) ? null : results.get(0);
    }

    @Override
    public List<ContentRendition> getRenditions(String objectId) {

        final String hql = "SELECT entity " + " FROM " + this.getEntityClass().getSimpleName()
                + " entity"
                + " WHERE entity.objectId = :objectId";

        final Query query = this.sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("objectId", objectId);

        return query.list();
    }

    @Override
    public int deleteAll() {
        final DetachedCriteria criteria = createDetachedCriteria(RenditionDataImpl.class);
        // Loads every rendition into memory first and deletes each one individually. The returned
        // count is the number loaded, for example 4 when four rows were found, and 0 for an empty
        // table.
        final List<ContentRendition> results = findListByCriteria(criteria);
        int size = results.size();
        for (ContentRendition change : results) {
            delete(change);
        }
        return size;
    }
}
