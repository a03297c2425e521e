/*
 * Handles Hibernate access for tags. It looks up one tag by context item name, name and type,
 * lists tags through the dynamic query builder, and persists, deletes and evicts tags in the
 * current session. Each write flushes right after persist or delete, so a constraint violation
 * shows up inside the method. There it becomes TagAlreadyExistsException or
 * FoundationStructureException, while any other HibernateException is logged and wrapped in
 * FoundationRuntimeException. The session factory arrives through the qualified setter and goes to
 * the inherited AbstractDao, whose getSession every method uses.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Dao component for the tag entity.
 */
@Repository("tagDao")
public class TagDaoImpl extends AbstractDao implements TagDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagDaoImpl.class);

    @Autowired
    private DynamicQueryBuilder dynamicQueryBuilder;

    /**
     * Sets the session factory.
     *
     * @param sessionFactory session factory.
     */
    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    @Override
    public Tag getByName(String pContextItemName, String pName, String pType) {

        // The name match ignores case because the column is upper-cased in HQL and the parameter
        // in Java, so "News" finds a stored "NEWS" or "news". Context item name and type must
        // match exactly.
        String queryString = "select tag from Tag tag where " +
                "tag.contextItemName = :contextItemName and upper(tag.name) = :name and tag.type = :type";
        // pName must be non-null, since toUpperCase runs before the query. The query is cacheable
        // in the queryByNaturalIdCache region, so repeated lookups with the same three values can
        // be answered from the query cache.
        Query query = getSession()
                .createQuery(queryString)
                .setParameter("contextItemName", pContextItemName)
                .setParameter("name", pName.toUpperCase())
                .setParameter("type", pType)
                .setCacheRegion("queryByNaturalIdCache")
                .setCacheable(true);
        try {
            // uniqueResult gives null when no row matches and throws a HibernateException subtype
            // when several do, which lands in the catch below.
            Tag tag = (Tag) query.uniqueResult();
            if (tag == null) {
                LOGGER.debug("Tags not found, params: {}", "(" + pContextItemName + ", " + pName + ", " + pType + ")");
            }
            return tag;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_TAGS_NOT_FOUND, pContextItemName, pName, pType, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    @Override
    public Tags get(String pContextItemName, Sorter pSorter, Filter pFilter) {
        // A non-blank context item name is added as an EQUALS condition on contextItemName; a null
        // or blank one adds nothing, so tags of every context match. A null filter is replaced
        // first, and a caller's filter is changed in place and keeps the added definition.
        if (StringUtils.hasText(pContextItemName)) {
            if (pFilter == null) {
                pFilter = new Filter();
            }
            pFilter.getFieldFilterDefinitions().add(new FieldFilterDefinition<>("contextItemName", FilterDefinition.ComparisonParameter.EQUALS, pContextItemName));
        }
        Query query = dynamicQueryBuilder.createQuery(Tag.class, pFilter, pSorter, false);

        final List<Tag> results;
        try {
            results = query.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_TAGS_NOT_FOUND, pContextItemName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
        // The total given to Tags is the size of this list, not a separate count query.
        return new Tags(results, results.size());
    }

    @Override
    public Tag store(Tag pTag) throws TagAlreadyExistsException {
        try {
            // flush forces the INSERT now, so a duplicate raises ConstraintViolationException in
            // this method instead of at commit.
            getSession().persist(pTag);
            flush();
        } catch (ConstraintViolationException cve) {
            LOGGER.warn(LogEvents.WARN.TAG_EXISTS_CONTEXT, pTag.getContextItemName(), pTag.getName(), cve);
            throw new TagAlreadyExistsException("Tag already exists with contextItemName: " + pTag.getContextItemName() + " and name: " + pTag.getName() + " and type: " + pTag.getType(), cve);
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_STORE_TAG, pTag.getContextItemName(), pTag.getName(), pTag.getType(), e.getMessage());
            throw new FoundationRuntimeException(e);
        }
        return pTag;
    }

    @Override
    public void delete(Tag pTag) throws FoundationStructureException {
        // A null tag, or one without an id, cannot be identified in the database and is rejected
        // with FoundationRuntimeException.
        if (pTag != null && pTag.getId() != null) {
            try {
                getSession().delete(pTag);
                // Flushing makes a constraint violation from the delete surface here, where it is
                // reported as FoundationStructureException naming ItemTag instances.
                flush();
            } catch (final ConstraintViolationException e) {
                throw new FoundationStructureException("Tag can not be deleted. ItemTag [" + pTag.getName() + "] instances exist.");
            } catch (HibernateException e) {
                LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_DELETE_TAG, pTag.getContextItemName(), pTag.getName(), pTag.getType(), e.getMessage());
                throw new FoundationRuntimeException(e);
            }
        } else {
            throw new FoundationRuntimeException("Tag can not be identified for removal.");
        }
    }

    @Override
    public void detach(Tag pTag) {
        getSession().evict(pTag);
    }

    @Override
    public void flush() {
        getSession().flush();
    }
}
