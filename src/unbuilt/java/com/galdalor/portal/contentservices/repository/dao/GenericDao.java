package com.galdalor.portal.contentservices.repository.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;

/**
 * Each class that will run queries against database will have its own DAO which extends {@link GenericDao}. This
 * interface offers some helper methods for HQL queries.
 *
 *
 * @param <T> type of object
 * @param <I> id type
 */
public interface GenericDao<T, I extends Serializable> {

    List<T> findAll();

    T find(final I id);

    void create(final T entity);

    Long count();

    void delete(final T entity);

    void deleteById(final I entityId);

    void update(final T entity);

    /**
     * Runs an HQL query with named parameters; the paging values and cache region are passed
     * through to the implementation.
     */
    List query(final String hqlQuery, final Map<String, Object> queryParams, final int firstResult,
            final int maxResults, final String cacheRegion);

    /**
     * Criteria are built against the DAO's own entity class unless a class is given.
     */
    Criteria criteria();

    Criteria criteria(final Class clazz);

    void flush();

}
