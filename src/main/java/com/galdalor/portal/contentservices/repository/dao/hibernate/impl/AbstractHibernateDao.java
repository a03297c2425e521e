package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.repository.dao.GenericDao;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;

/**
 * Class that provides basic functionality for the most DAO's.
 * 
 * @param <T>
 *            the entity class
 */
public abstract class AbstractHibernateDao<T, ID extends Serializable>
    implements GenericDao<T, ID>
{

  /**
   * Shared by all DAOs built on this base, so log output is attributed to the base class rather
   * than the concrete subclass.
   */
  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(AbstractHibernateDao.class);

  protected SessionFactory sessionFactory;

  /**
   * Read from the generic superclass of the runtime class, so it works only when a subclass binds
   * T to a concrete class; a raw or further-generic subclass makes this cast fail at construction.
   * Subclasses may overwrite it in their constructor.
   */
  protected Class entityClass = (Class) ((ParameterizedType) getClass().getGenericSuperclass())
      .getActualTypeArguments()[0];

  public Class getEntityClass()
  {
    return this.entityClass;
  }

  /**
   * Creates a new item.
   * 
   * @param entity
   *          the created item.
   */
  @Override
  public void create(T entity)
  {
    if (entity == null)
    {
      LOGGER.error(LogEvents.ERROR.SAVING_NULL_ENTITY_FAILED);
      throw new IllegalArgumentException("Null entity for create operation");
    }
    sessionFactory.getCurrentSession().persist(entity);
  }

  /**
   * Counts the total number of items.
   * 
   * @return long the count of items in the repository
   */
  @Override
  public Long count()
  {
    DetachedCriteria criteria = this.createDetachedCriteria(entityClass);
    criteria = criteria.setProjection(Projections.rowCount());

    // A row-count projection yields one row holding a Long; an empty or null result is treated as
    // zero.
    List results = criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    if (results != null && !results.isEmpty())
    {
      return Long.class.cast(results.iterator().next());
    }
    return Long.valueOf(0);
  }

  /**
   * Flushes the persistence mechanism.
   */
  @Override
  public void flush()
  {
    sessionFactory.getCurrentSession().flush();
  }

  /**
   * Retrieves an item by ID.
   * 
   * @param identifier
   *          the id of the item to get.
   * @return T the requested item or null if not found.
   */
  @Override
  public T find(ID identifier)
  {
    if (identifier == null)
    {
      LOGGER.error(LogEvents.ERROR.FINDING_OBJECT_FAILED_ID_IS_NULL);
      throw new IllegalArgumentException("Id is null for get operation");
    }
    // Session.get returns null when no row has this id, so callers must handle a null result.
    Object o = sessionFactory.getCurrentSession().get(entityClass, identifier);

    return (T) o;
  }

  /**
   * Retrieves all items.
   * 
   * @return List requested list of items.
   */
  @Override
  public List<T> findAll()
  {
    return sessionFactory.getCurrentSession().createCriteria(entityClass).list();
  }

  /**
   * Deletes and item by id
   * 
   * @param identifier
   *          the id of the item to delete.
   */
  @Override
  public void deleteById(ID identifier)
  {
    if (identifier == null)
    {
      LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_ID_IS_NULL);
      throw new IllegalArgumentException("Id is null for deleteById operation");
    }
    // When no entity exists for the id, find returns null and that null is handed to delete.
    T entity = this.find(identifier);
    sessionFactory.getCurrentSession().delete(entity);
  }

  /**
   * Deletes and item.
   * 
   * @param entity
   *          the item to delete
   */
  @Override
  public void delete(T entity)
  {
    LOGGER.debug("delete({})", entity);
    if (entity == null)
    {
      LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_NULL);
      throw new IllegalArgumentException("Null entity for delete operation");
    }
    sessionFactory.getCurrentSession().delete(entity);
  }

  /**
   * not implemented.
   */
  @Override
  public int deleteAll()
  {
    // Callers of the generic interface must not rely on bulk deletion here.
    throw new UnsupportedOperationException("Not yet supported");
  }

  /**
   * Updates an item.
   * 
   * @param entity
   *          top update.
   */
  @Override
  public void update(T entity)
  {
    if (entity == null)
    {
      LOGGER.error(LogEvents.ERROR.UPDATING_OBJECT_FAILED_OBJECT_IS_NULL);
      // The message text says create although this is the update path; the log event is the one
      // that identifies the operation.
      throw new IllegalArgumentException("Null entity for create operation");
    }
    sessionFactory.getCurrentSession().update(entity);
  }

  /**
   * Runs a query.
   * 
   * @param query
   *          the query to run.
   * @return List Item list.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List query(String query)
  {
    return sessionFactory.getCurrentSession().createQuery(query).list();
  }

  /**
   * Parameters are bound by name, pairing keySet and values in the map's own iteration order; the
   * two arrays stay aligned because both come from the same unmodified map. A null map throws
   * before the query is built.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List query(
      String query,
      Map<String, Object> values,
      Boolean showAllVersions,
      int maxItems,
      int skipCount)
  {
    List results;
    if (StringUtils.isNotEmpty(query))
    {

      Set<String> keys = values.keySet();
      String[] parameters = keys.toArray(new String[keys.size()]);
      Object[] parameterValues = values.values().toArray();
      Query queryObject = sessionFactory.getCurrentSession().createQuery(query);
      // Results are marked cacheable for every call, so the query cache must be enabled for this
      // to have effect.
      queryObject.setCacheable(true);
      // Zero or negative skip and max values mean no offset and no limit respectively.
      if (skipCount > 0)
      {
        queryObject.setFirstResult(skipCount);
      }

      if (maxItems > 0)
      {
        queryObject.setMaxResults(maxItems);
      }

      for (int i = 0; i < parameterValues.length; i++)
      {
        // Collections and arrays are bound as lists so they can expand an IN clause; anything else
        // binds as a single value.
        if (parameterValues[i] instanceof Collection)
        {
          queryObject.setParameterList(parameters[i], (Collection) parameterValues[i]);

        }
        else if (parameterValues[i] instanceof Object[])
        {
          queryObject.setParameterList(parameters[i], (Object[]) parameterValues[i]);
        }
        else
        {
          queryObject.setParameter(parameters[i], parameterValues[i]);
        }

      }

      results = queryObject.list();
    }
    else
    {
      LOGGER.error(LogEvents.ERROR.QUERYING_OBJECTS_FAILED_QUERY_IS_NULL);
      throw new IllegalArgumentException("Query cannot be null");
    }

    return results;
  }

  /**
   * Creates a detached criteria for the entity class type.
   * 
   * @return DetachedCriteria
   */
  public DetachedCriteria createDetachedCriteria(Class clazz)
  {
    // Builds from the class passed in, not from entityClass.
    return DetachedCriteria.forClass(clazz);
  }

  /**
   * Creates a executable criteria for the entity class type.
   * 
   * @return Criteria.
   */
  public Criteria createCriteria(Class clazz)
  {
    return sessionFactory.getCurrentSession().createCriteria(clazz);
  }

  /**
   * Perform the criteria search and returns the result.
   * 
   * @param criteria
   *          a detached criteria
   * @return a list of items of type T.
   */
  public List<T> findListByCriteria(DetachedCriteria criteria)
  {
    return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
  }

  /**
   * Criteria based fetch returning a unique result.
   * 
   * @param criteria
   *          the detached criteria
   * @return a unique object or null when no matches.
   */
  public T findUniqueByCriteria(DetachedCriteria criteria)
  {
    return findUniqueByCriteria(criteria, true);
  }

  /**
   * Criteria based fetch returning a unique result with a cacheable indication.
   * 
   * @param criteria
   *          the detached criteria
   * @param cacheable
   *          indicator for caching
   * @return a unique object or null when no matches.
   */
  public T findUniqueByCriteria(DetachedCriteria criteria, boolean cacheable)
  {
    // uniqueResult throws when more than one row matches and returns null when none do.
    return (T) criteria.getExecutableCriteria(sessionFactory.getCurrentSession())
        .setCacheable(cacheable).uniqueResult();
  }

  /**
   * Sets the Hibernate sessionFactory.
   * 
   * @param sessionFactory
   *          sets the session Factory for this DAO.
   */
  public void setSessionFactory(SessionFactory sessionFactory)
  {
    this.sessionFactory = sessionFactory;
  }

  /**
   * Returns the used sessionFactory.
   * 
   * @return the session factory
   */
  public SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }
}
