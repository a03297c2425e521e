/*
 * Generic Hibernate data access base: a concrete subclass fixes the entity type through its
 * generic superclass, which the constructor reads by reflection. Every operation then works on the
 * session bound to the current context through the injected session factory. Create, update,
 * delete and find log and throw IllegalArgumentException on null input, while count and findAll
 * build criteria for the entity class. The query method binds a named-parameter map to an HQL
 * query and can run it once per batch of a large collection parameter, paging the merged rows in
 * memory. The session factory must be set before any call, because no method checks it.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.repository.dao.GenericDao;
import com.galdalor.portal.contentservices.repository.util.CollectionBatch;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is the hibernate based implementation for the Base DAO.
 *
 *
 * @param <T>
 *            the persistent type
 * @param <I>
 *            the type of the id of the persistent type
 */
public abstract class AbstractHibernateDao<T, I extends Serializable> implements GenericDao<T, I> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHibernateDao.class);

    @SuppressWarnings("rawtypes")
	protected SessionFactory sessionFactory;

	/**
	 * Raw class of the subclass's first type argument, used as the target of get, criteria and row
	 * counts.
	 */
	protected Class entityClass;

    @SuppressWarnings("rawtypes")
    public AbstractHibernateDao() {

        // This works only when the runtime class directly extends this class with concrete
        // arguments, e.g. FooDao extends AbstractHibernateDao<Foo, Long>. A subclass of FooDao
        // returns a plain Class here, so the cast below throws ClassCastException.
        Type baseDaoClass = getClass().getGenericSuperclass();

        ParameterizedType pType = (ParameterizedType) baseDaoClass;
        Type[] types = pType.getActualTypeArguments();
        this.entityClass = (Class) types[0];
    }

    public Class getEntityClass() {
		return entityClass;
	}

	@Override
    public void create(final T entity) {

		if (entity == null) {
			LOGGER.error("Saving null entity failed");
			throw new IllegalArgumentException("Null entity for create operation");
		}

        // The current session comes from the factory's context binding, so the insert reaches the
        // database at flush or commit, not necessarily here.
        Session session = sessionFactory.getCurrentSession();
		session.persist(entity);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long count() {
		DetachedCriteria criteria = createDetachedCriteria(entityClass);
		// A rowCount projection yields a single Long row, which is why the first element is cast
		// to Long and an empty result maps to 0.
		criteria.setProjection(Projections.rowCount());
		List<T> results = criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
		if (results != null && !results.isEmpty()) {
			return (Long) results.iterator().next();
		}
		return 0L;
	}

	@Override
    public void flush() {
		// Sends pending persist, update and delete statements for the current session without
		// committing them.
		sessionFactory.getCurrentSession().flush();
	}

	@Override
	public T find(final I identifier) {

		if (identifier == null) {
			LOGGER.error("Reading object failed, id is null");
            throw new IllegalArgumentException("Id is null for get operation");
        }
        @SuppressWarnings("unchecked")
        T result = (T) this.sessionFactory.getCurrentSession().get(entityClass, identifier);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
    public List<T> findAll() {
		return createCriteria(entityClass).list();
	}

	@Override
    public void deleteById(final I identifier) {
		if (identifier == null) {
			LOGGER.error("Deleting object failed, id is null");
			throw new IllegalArgumentException("Id is null for deleteById operation");
		}
		// Loads the instance through find, which repeats the null check, and deletes that instance
		// in the same session.
		T entity = find(identifier);
		sessionFactory.getCurrentSession().delete(entity);

	}

	@Override
    public void delete(final T entity) {
		LOGGER.debug("delete({})", entity);
		if (entity == null) {
			LOGGER.error("Deleting object failed, object is null");
			throw new IllegalArgumentException("Null entity for delete operation");
		}
		sessionFactory.getCurrentSession().delete(entity);

	}

	@Override
    public void update(final T entity) {
		if (entity == null) {
			LOGGER.error("Deleting object failed, object is null");
			throw new IllegalArgumentException("Null entity for create operation");
		}
		// update reattaches a detached instance; Hibernate throws if the session already holds a
		// different instance with the same id.
		sessionFactory.getCurrentSession().update(entity);
	}

	@SuppressWarnings("unchecked")
	@Override
    public List query(final String query, final Map<String, Object> parameters, int maxItems, final int skipCount,
	        String splitCollectionParamName) {

		// Null and "" are rejected, but a whitespace-only query passes through to createQuery. The
		// parameters map must be non-null, because keySet is read next.
		if (!StringUtils.isNotEmpty(query)) {
			throw new IllegalArgumentException("Query cannot be null");
		}

		Set<String> keys = parameters.keySet();
		String[] par = keys.toArray(new String[0]);

		Query q = sessionFactory.getCurrentSession().createQuery(query);
		// Results may be stored in Hibernate's query cache when that cache is enabled.
		q.setCacheable(true);

		// Zero or negative skip and max values leave the query unbounded on that side.
		// When the split collection is used, paging is applied to the combined results instead.
		Collection<?> splitValues = splitCollectionParamName == null ? null
		        : (Collection<?>) parameters.get(splitCollectionParamName);
		// Paging on the database would apply per batch, so it is held back whenever the split
		// parameter holds at least one value.
		boolean splitQuery = splitValues != null && !splitValues.isEmpty();
		if (skipCount > 0 && !splitQuery) {
			q.setFirstResult(skipCount);
		}
		if (maxItems > 0 && !splitQuery) {
			q.setMaxResults(maxItems);
		}

		// Keys and values come from the same map in the same iteration order, so par[i] names
		// values[i]; collections and arrays bind as IN lists.
		Object values[] = parameters.values().toArray();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Collection) {
				// The Collection<String> cast is erased, so collections of any element type bind
				// here.
				q.setParameterList(par[i], (Collection<String>) values[i]);
			} else if (values[i] instanceof Object[]) {
				q.setParameterList(par[i], (Object[]) values[i]);
			} else {
				q.setParameter(par[i], values[i]);
			}
		}

		if (splitCollectionParamName == null) {
			return q.list();
		} else {
			// The loop above bound the whole collection under this name; each batch below rebinds
			// the same parameter on the same Query, replacing that binding.
			Collection<String> allValues = (Collection<String>) parameters.get(splitCollectionParamName);
			if (allValues == null || allValues.isEmpty()) {
				return q.list();
			} else {
				// split
				Stream<Object> rows = splitParameters(allValues).map(x -> q.setParameterList(splitCollectionParamName, x))
                        .flatMap(queryToExecute -> ((List<?>) queryToExecute.list()).stream())
				        .skip(skipCount > 0 ? skipCount : 0);
				// Example: skipCount 100 and maxItems 50 drop the first 100 rows of the
				// concatenated batch results and keep the next 50, so one page can span batch
				// boundaries.
				if (maxItems > 0) {
					rows = rows.limit(maxItems);
				}
				return rows.collect(Collectors.toList());
			}
		}


	}

	/**
	 * Passes the collection to CollectionBatch.split with 750, and each element of the returned
	 * stream is bound once as the list parameter.
	 */
	private <R> Stream<Collection<R>> splitParameters(Collection<R> source) {
		return CollectionBatch.split(source, 750);
	}
	
	/**
	 * Built without a session; findListByCriteria and findUniqueByCriteria attach it to the
	 * current session at execution.
	 */
	public DetachedCriteria createDetachedCriteria(final Class clazz) {
		return DetachedCriteria.forClass(clazz);
	}

	public Criteria createCriteria(final Class clazz) {
		return sessionFactory.getCurrentSession().createCriteria(clazz);
	}

    @SuppressWarnings("unchecked")
	public List<T> findListByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
	}

	@SuppressWarnings("unchecked")
    public T findUniqueByCriteria(final DetachedCriteria criteria) {
		return findUniqueByCriteria(criteria, true);
	}

	@SuppressWarnings("unchecked")
    public T findUniqueByCriteria(final DetachedCriteria criteria, final boolean cacheable) {
		// uniqueResult returns null for no row and throws NonUniqueResultException for more than
		// one; the one-argument overload caches by default.
		return (T) criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).setCacheable(cacheable)
                .uniqueResult();
	}
	
	@SuppressWarnings("rawtypes")
	public SessionFactory getSessionFactory() {
    	return sessionFactory;
    }


    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void setSessionFactory(final SessionFactory sessionFactory) {
    	this.sessionFactory = sessionFactory;
    }


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Criteria criteria() {
		// Shortcut for criteria on the entity class resolved in the constructor.
		return criteria(entityClass);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Criteria criteria(Class type) {
		return createCriteria(type);
	}
}
