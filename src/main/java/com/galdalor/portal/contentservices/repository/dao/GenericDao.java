package com.galdalor.portal.contentservices.repository.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Generic interface for create, read, update, delete functionality.
 *
 *
 * @param <T>
 *            the entity class
 * @param <ID>
 *            the primary key
 */
public interface GenericDao<T, ID extends Serializable> {

    /**
     * Returns the number of stored entities as a boxed Long.
     */
    Long count();

	/**
     * Retrieves an entity by its id.
     *
     * @param id
     *            the id of the instance to retrieve
     * @return the entity instance or null if not found
     */
    T find(ID id);

    /**
     * Retrieves all instances of the entity class.
     *
     * @return a {@link List} of entities
     */
    List<T> findAll();

    /**
     * Creates a new entity in the persistent store.
     *
     * @param pEntity
     *            the entity instance to persist
     */
    void create(T pEntity);

    /**
     * Deletes the entity instance from the persistent store.
     *
     * @param pEntity
     *            the entity instance to remove
     */
    void delete(T pEntity);

    /**
     * Deletes the entity instance from the persistent store.
     *
     * @param pId
     *            the id of the entity to remove
     */
    void deleteById(ID pId);

    /**
     * Deletes all instances of the entity class from the persistent store.
     *
     * @return the number of entity instances deleted
     */
    int deleteAll();

    /**
     * Forces all entity instances to be flushed to the data store.
     */
    void flush();

    /**
     * Updates an existing entity instance.
     *
     * @param pEntity
     *            the entity instance to update
     */
    void update(T pEntity);

    /**
     * A query with a set of optional parameters, each parameter will be used with a matching field in the query for the object type specified.
     * Queries that contain a collection of parameters for the 'in' clause might cause iterated queries.
     * 
     * @param pQuery the string in the form of a query ("*_* statement for a specific object)
     * @param pQueryParams optional parameters, null or empty means none. if parameters are specified when invoking, it will be used to replace values in the query
     * specified, relaxed. if a glob notation is used   
     * @param append whether to append this query to another query, so you get the union of the queries.
     * @param offset the offset of the result
     * @param limit the page size of the result set.
     * @return a list with results.
     */
    List query(String pQuery, Map<String, Object> pQueryParams, Boolean append, int offset, int limit);

    /**
     * A query without parameters.
     * 
     * @param pQuery the string in the form of a query ("*_* statement for a specific object)
     * @return a list with results.
     */ 
    List query(String pQuery);
}
