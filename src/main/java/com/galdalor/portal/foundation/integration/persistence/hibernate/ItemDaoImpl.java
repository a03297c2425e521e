/*
 * Hibernate-backed storage and lookup for portal items and their subtypes, exposed as a Spring
 * repository whose public methods run in transactions that exceptions do not roll back. Lookups
 * build HQL from one of two fetch-joining prefixes: one targets every Item, the other only the
 * entity named by getItemClass(), which subclasses override to narrow the DAO to one subtype.
 * Natural-key and UUID lookups share a named query-cache region that deletes and
 * clearNaturalIdCache evict. Deletion can be single or cascading: getItemsToDelete gathers
 * extensions, children and linked items depth first, then cascadingDelete removes them in that
 * order.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.FoundationFlushMode;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Repository("itemDao")
@Transactional(noRollbackFor = Exception.class)
public class ItemDaoImpl<T extends Item> extends AbstractDao implements ItemDao<T> {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemDaoImpl.class);

    @Autowired
    protected DynamicQueryBuilder dynamicQueryBuilder;

    /**
     * Fetches properties and tags with every item; since each collection row repeats the root
     * entity, list queries built on this prefix use DISTINCT_ROOT_ENTITY to collapse duplicates.
     */
    protected String GENERIC_HQL_BASE = "SELECT item FROM Item item LEFT JOIN FETCH item.propertyDefinitions LEFT JOIN FETCH item.itemTags ";

    /**
     * Built while the object is being constructed, so an overriding getItemClass() runs before the
     * subclass's own fields are set and must not rely on them; the entity name is the class's
     * simple name.
     */
    protected String SPECIFIC_HQL_BASE = new StringBuilder().append("SELECT item FROM ").append(getItemClass().getSimpleName()).append(" item ")
            .append("LEFT JOIN FETCH item.propertyDefinitions LEFT JOIN FETCH item.itemTags ").toString();

    /**
     * Used when Spring injects the query builder by field and the session factory through
     * setHibernateSessionFactory.
     */
    public ItemDaoImpl() {
    }

    /**
     * For subclasses that get the query builder and the session factory through their constructor.
     */
    protected ItemDaoImpl(final DynamicQueryBuilder pDynamicQueryBuilder, final SessionFactory pSessionFactory) {
        this.dynamicQueryBuilder = pDynamicQueryBuilder;
        super.setSessionFactory(pSessionFactory);
    }

    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    @Override
    public T store(T entity) throws ItemAlreadyExistsException {
        // persist only schedules the insert; flushing right away makes a unique-key violation
        // surface here as ItemAlreadyExistsException instead of later at commit.
        LOGGER.debug("store({},{})", entity.getContextItemName(), entity.getName());
        try {
            getSession().persist(entity);
            flush();
            return entity;
        } catch (ConstraintViolationException e) {
            LOGGER.debug("Item already exists with id: {}", entity.getId());
            throw new ItemAlreadyExistsException("Item already exists with id: " + entity.getId(), e);
        }
    }
    
    @Override
    public ItemList<T> get(final String pContextItemName, Sorter sorter,
                           Filter filter) {
        // Null sorter and filter are replaced by empty ones so the query builder always gets both.
        if (filter == null) {
            filter = new Filter();
        }
        if (sorter == null) {
            sorter = new Sorter();
        }

        // The context condition is appended to the caller's own Filter object, so reusing that
        // object on a later call adds the condition again.
        if (StringUtils.hasText(pContextItemName)) {
            filter.getFieldFilterDefinitions()
                        .add(new FieldFilterDefinition<String>("contextItemName",
                                    FilterDefinition.ComparisonParameter.EQUALS, pContextItemName));
        }

        Query q = dynamicQueryBuilder.createQuery(getItemClass(), filter, sorter, false);
        return new ItemList<T>(q.list(), -1);
    }

    @Override
    public List<T> get(final String contextItemName, final List<String> extendedItemNames) {
        try {
            final Query q = getSession().createQuery(SPECIFIC_HQL_BASE +
                                " where item.contextItemName = :contextItemName" +
                                " and (item.extendedItem.name in (:extendedItemNames))")
                        .setParameter("contextItemName", contextItemName)
                        .setParameterList("extendedItemNames", extendedItemNames)
                        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            return q.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_ERROR_ON_SEARCH, contextItemName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    @Override
    public Class getItemClass() {
        return Item.class;
    }

    @Override
    public T getByContextItemNameItemName(final String pContextItemName, final String pItemName) throws ItemNotFoundException {
        LOGGER.debug("getByContextItemNameItemName({},{})", pContextItemName, pItemName);
        T item;
        try {
            // Cached in the queryByNaturalIdCache region, so results can be reused until that
            // region is evicted by delete or clearNaturalIdCache.
            final Query query = getSession().createQuery(SPECIFIC_HQL_BASE +  " where item.contextItemName = :contextItemName and item.name = :name")
                        .setParameter("contextItemName", pContextItemName)
                        .setParameter("name", pItemName)
                        .setCacheRegion("queryByNaturalIdCache")
                        .setCacheable(true);
            // A Hibernate failure becomes FoundationRuntimeException, while a missing row is
            // reported separately below as the checked ItemNotFoundException.
            item = (T) query.uniqueResult();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_ITEM_NAME, pItemName, pContextItemName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
        if (item == null) {
            throw new ItemNotFoundException(getItemClass().getSimpleName() + " " + pItemName + " not found for context: " + pContextItemName);
        }
        return item;
    }

    /**
     * Same lookup as getByContextItemNameItemName but across all item types, returning null
     * instead of throwing when nothing matches; used to find linked items of any type.
     */
    private Item getAnyByContextItemNameItemName(final String contextItemName, final String itemName) {
        try {
            final Query query = getSession().createQuery(GENERIC_HQL_BASE + " WHERE item.contextItemName = :contextItemName AND item.name = :name")
                        .setParameter("contextItemName", contextItemName)
                        .setParameter("name", itemName)
                        .setCacheRegion("queryByNaturalIdCache")
                        .setCacheable(true);
            return (Item) query.uniqueResult();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_GET_ANY_ITEM_BY_NAME_CONTEXT, contextItemName, itemName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }


    @Override
    public T getByUUID(String pUuid) throws ItemNotFoundException {
        T item;
        try {
            Query query = getSession().createQuery(SPECIFIC_HQL_BASE + " where item.uuid = :uuid")
                .setParameter("uuid", pUuid)
                .setCacheRegion("queryByNaturalIdCache")
                .setCacheable(true);
            item = (T) query.uniqueResult();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_UUID, pUuid, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
        if (item == null) {
            throw new ItemNotFoundException("Item not found with uuid:" + pUuid);
        }
        return item;
    }
    
    @Override
    public T getForUser(final T extendedItem, final User user) throws ItemNotFoundException {
        // The user key is the numeric id as text when present, else the username, else an empty
        // string; for example a user with id 42 yields "42", and a null user matches only rows
        // whose userId is the empty string, not null ones.
        String userId = "";
        if (user != null) {
            if (user.getId() != null) {
                userId = user.getId().toString();
            } else if (user.getUsername() != null) {
                userId = user.getUsername();
            }
        }

        T item = null;
        try {
            final Query query = getSession().createQuery(SPECIFIC_HQL_BASE + " join item.extendedItem extendedItem " +
                        "where item.userId = :userId and extendedItem = :extendedItem")
                        .setParameter("userId", userId)
                        .setParameter("extendedItem", extendedItem)
                        .setCacheable(true)
                        .setMaxResults(1);
            final List<T> results = query.list();
            if (results != null && !results.isEmpty()){
                item = results.get(0);
            }
            return item;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_FOR_USER, extendedItem.getId(), userId, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<? extends Item> getChildrenForUser(final String contextItemName, final String parentItemName, User user) {
        String userId = "";
        if (user != null) {
            if (user.getId()!= null) {
                userId = user.getId().toString();
            } else if (user.getUsername() != null) {
                userId = user.getUsername();
            }
        }

        final Query query = getSession().createQuery(GENERIC_HQL_BASE +
                    " where item.contextItemName = :contextItemName and item.parentItemName =" +
                    " :parentItemName and item.userId = :userId")
                    .setParameter("contextItemName", contextItemName)
                    .setParameter("parentItemName", parentItemName)
                    .setParameter("userId", userId)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true);
        return query.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<? extends Item> getChildrenForGlobalModel(final String parentItemName, final String contextItemName) {
        final Query query = getSession().createQuery(GENERIC_HQL_BASE +
                    " where item.contextItemName = :contextItemName and item.parentItemName =" +
                    " :parentItemName and item.userId is null")
                    .setParameter("contextItemName", contextItemName)
                    .setParameter("parentItemName", parentItemName)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true); 
        return query.list();
    }

    @Override
    public T getById(final Long entityId) throws ItemNotFoundException {
        T item;
        try {
            // Loaded by primary key through the session, so an entity already in the session is
            // returned without a query.
            item = (T) getSession().get(getItemClass(), entityId);
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_ID, entityId, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
        if (item == null) {
            throw new ItemNotFoundException("Item not found with id:" + entityId);
        }
        // A DAO for a specific type accepts only an exact class match: a row whose class is a
        // further subclass is reported as not found, while the base DAO for Item accepts any
        // class.
        if (item.getClass().equals(getItemClass()) || Item.class.equals(getItemClass())) {
            return item;
        }
        throw new ItemNotFoundException(getItemClass() + " not found with id:" + entityId);
    }

    @Override
    public T update(final T entity) throws ItemNotFoundException {
        try {
            // merge copies the state onto a managed instance and returns it; the passed object
            // stays detached, so callers must keep using the returned value.
            return (T) getSession().merge(entity);
        } catch (IllegalArgumentException e) {
            throw new ItemNotFoundException("Item to merge not found: " + entity, e);
        }
    }

    @Override
    public void clearNaturalIdCache() {
        // Evicts only the natural-key region; other cacheable queries use the default region and
        // are not affected.
        getSession().getSessionFactory().getCache().evictQueryRegion("queryByNaturalIdCache");
    }

    @Override
    public void delete(final T entity) throws ItemNotFoundException, ItemLockedException {
        // An entity that is null or has no id cannot be deleted and falls through to
        // FoundationRuntimeException at the end.
        if (entity != null && entity.getId() != null) {
            if (entity.isLocked()) {
                if (LOGGER.isDebugEnabled()) {
                    final String[] messages = { entity.getName(), entity.getContextItemName(), entity.getType() };
                    LOGGER.debug("The item with name: {}, context: {} and type: {} is locked and cannot be deleted.", messages);
                }

                throw new ItemLockedException("The item with the name " + entity.getName() + " context: " + entity.getContextItemName()
                        + " and type: " + entity.getType() + " is locked and cannot be deleted");
            }

            try {
                // Instantiated items have their extensions removed first by native SQL, which runs
                // immediately, whereas the session delete that follows is only executed at flush.
                if (entity.getState() == State.INSTANTIATED) {
                    deleteExtensions(entity);
                }
                getSession().delete(entity);

                // Evicting the natural-key region keeps later lookups by name or uuid from
                // returning the deleted item from the query cache.
                Cache cache = getSession().getSessionFactory().getCache();
                if (cache != null) {
                    cache.evictQueryRegion("queryByNaturalIdCache");
                }
                return;
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Cannot Find the item to delete {} of the type {}", entity.getName(), entity.getItemType());
                throw new ItemNotFoundException("Cannot Find the item to delete " + entity.getName() + " of the type " + entity.getItemType(), e);
            }
        }
        throw new FoundationRuntimeException("Entity can not be identified for removal.");
    }

    @Override
    public boolean exists(String pContextItemName, String pItemName) {
        LOGGER.debug("exists({},{})", pContextItemName, pItemName);
        boolean exists = false;
        try {
            getByContextItemNameItemName(pContextItemName, pItemName);
            LOGGER.debug("Item with name: {} is found in context: {}.", pItemName, pContextItemName);
            exists = true;
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Item {} not found for context: {}", pItemName, pContextItemName);
        }
        return exists;
    }

    @Override
    public void update(PropertyDefinition entity) throws ItemNotFoundException {
        try {
            getSession().merge(entity);
        } catch (IllegalArgumentException e) {
            throw new ItemNotFoundException("PropertyDefinition to merge not found: " + entity, e);
        }
    }

    @Override
    public T getContextItemNameItemName(String pContextItemName, String pItemName, State state) throws ItemNotFoundException {
        T item = getByContextItemNameItemName(pContextItemName, pItemName);
        // States are compared by identity, which holds for enum constants; a name match in another
        // state is treated as not found.
        if (item.getState() != state) {
            throw new ItemNotFoundException("Item " + pItemName + " with state: " + state + " not found for context: " + pContextItemName);
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getByContextItemNameAndState(String pContextItemName, State state) {
        Query query = getSession().createQuery(SPECIFIC_HQL_BASE + " where item.contextItemName = :contextItemName and item.state = :state")
                .setParameter("contextItemName", pContextItemName)
                .setParameter("state", state)
                .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                .setCacheable(true);
        return query.list();
    }

    @Override
    public void cascadingDelete(T entity) throws ItemNotFoundException, ItemLockedException {
        Set<Item> itemsToDelete = getItemsToDelete(entity);
        for (Item item : itemsToDelete) {
            // The cast is unchecked under erasure, so items of other types found by the generic
            // queries are passed to delete unchanged.
            delete((T) item);
        }
    }

    // Removes the properties, tags and items of all extensions of the instance with native SQL
    private void deleteExtensions(Item instance){
        LOGGER.debug("Deleting extensions context {} and name {}", instance.getContextItemName(), instance.getName());
        LOGGER.debug("Deleting extensions properties context {} and name {}", instance.getContextItemName(), instance.getName());
        // Rows that point at the extension items, properties then tags, are removed before the
        // items themselves; these statements bypass the session, so extension entities already
        // loaded in it are not updated.
        String deleteProperties = "delete from property_definition where item_id in (select id from items where extendedItem_id = :extendedItemId)";
        getSession().createSQLQuery(deleteProperties).setParameter("extendedItemId",instance.getId()).executeUpdate();

        LOGGER.debug("Deleting extensions tags context {} and name {}", instance.getContextItemName(), instance.getName());
        String deleteTagsQuery = "delete from item_tags where item_id in (select id from items where extendedItem_id = :extendedItemId)";
        getSession().createSQLQuery(deleteTagsQuery).setParameter("extendedItemId",instance.getId()).executeUpdate();

        LOGGER.debug("Deleting extensions context {} and name {}", instance.getContextItemName(), instance.getName());
        String deleteItemsQuery = "delete from items where extendedItem_id = :extendedItemId";
        getSession().createSQLQuery(deleteItemsQuery).setParameter("extendedItemId",instance.getId()).executeUpdate();

        LOGGER.debug("Deleting extensions finished context {} and name {}", instance.getContextItemName(), instance.getName());
    }

    @Override
    public Set<Item> getItemsToDelete(Item entity){
        // Insertion order is kept and duplicates are dropped, so an item reached twice keeps its
        // first, deeper position in the deletion order.
        Set<Item> itemsToDelete = new LinkedHashSet<Item>();
        // Extensions are followed only for items that are neither personalized nor instantiated,
        // recursing into each extension's own dependents.
        if(entity.getState() != State.PERSONALIZED && entity.getState() != State.INSTANTIATED) {
            List<Item> extensions = (List)getExtensions((T)entity);
            for (Item item : extensions) {
                itemsToDelete.addAll(getItemsToDelete(item));
            }
        }
        // A customized instance is neither added itself nor walked for children or links, although
        // its extensions were already gathered above.
        if (!entity.isCustomizedInstance()) {
            if(entity instanceof BaseContainer){
                String contextItemName;
                // A portal's children carry the portal's own name as their context; other
                // containers share their context with their children.
                if(entity instanceof Portal){
                    contextItemName = entity.getName();
                } else {
                    contextItemName = entity.getContextItemName();
                }
                List<Item> children = (List<Item>) getChildren(entity.getName(),contextItemName);
                for (Item child : children) {
                    itemsToDelete.addAll(getItemsToDelete(child));
                }
            }
            if(entity instanceof Container){
                // A container's linkName property names another item in the same context, found
                // across all types; if it is missing nothing is added.
                String linkNameProperty = entity.getProperty("linkName", (String) null);
                if(linkNameProperty != null){
                    Item link = getAnyByContextItemNameItemName(entity.getContextItemName(),linkNameProperty);
                    if(link != null) {
                        itemsToDelete.addAll(getItemsToDelete(link));
                    }
                }
            }
            // Added last, after everything that depends on it, which gives cascadingDelete its
            // child-first order.
            itemsToDelete.add(entity);
        }
        return itemsToDelete;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<? extends Item> getChildren(final String parentItemName, String contextItemName) {
        // Spans all item types, so children of every type under the parent in that context are
        // returned, whatever user they belong to.
        final Query query = getSession().createQuery(GENERIC_HQL_BASE +
                    " where item.contextItemName = :contextItemName and item.parentItemName =" +
                    " :parentItemName").
                    setParameter("contextItemName", contextItemName).
                    setParameter("parentItemName", parentItemName).
                    setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).
                    setCacheable(true);

        return query.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getExtensions(final T entity) {
        // Returns every item, of any type, that extends the given entity.
        final Query query = getSession().createQuery(GENERIC_HQL_BASE + " where item.extendedItem = :extendedItem")
                    .setParameter("extendedItem", entity)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true);

        return query.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getExtensionOnPage(final T entity, final Long pageId) {
        T item = null;
        try {
            // Only global extensions on the given page count; user-specific ones are excluded by
            // the null userId test, and null is returned when none exist.
            final Query query = getSession().createQuery(GENERIC_HQL_BASE + " where item.extendedItem = :extendedItem " +
                        "and item.pageId = :pageId and item.userId is null")
                                .setParameter("extendedItem", entity)
                        .setParameter("pageId", pageId)
                        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                        .setCacheable(true);
            final List<T> results = query.list();
            if (results != null && !results.isEmpty()){
                item = results.get(0);
            }
            return item;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_EXTENDED_ITEM_FOR_PAGE, entity.getId(), pageId, e.getMessage());
        throw new FoundationRuntimeException(e);
        }
    }

    @Override
    public void updateChildItemReferences(T entity, String originalItemName) throws ItemLockedException {
        List<? extends Item> childrenItems;
        String newContextItemName;
        // For a portal the children's context is the portal's old name, which is the name they are
        // still stored under before the rename.
        if(entity instanceof Portal){
            newContextItemName = originalItemName;
        } else {
            newContextItemName = entity.getContextItemName();
        }
        childrenItems = getChildren(originalItemName,newContextItemName);
        // Check if any of the children are locked. If so then abort the operation
        for(Item item : childrenItems) {
            if (item.isLocked()) {
                if (LOGGER.isDebugEnabled()) {
                    final String[] messages = { item.getName(), item.getContextItemName(), item.getType() };
                    LOGGER.debug("The item with the name {} context: {} and type: {} is locked and cannot be deleted", messages);
                }

                throw new ItemLockedException("The item with the name " + item.getName() + " context: " + item.getContextItemName()
                        + " and type: " + item.getType() + " is locked and cannot be deleted");
            }
        }
        // Update all the children
        for(Item item : childrenItems) {
            // Children are managed entities, so the new parent name is written on the next flush
            // without an explicit update call.
            item.setParentItemName(entity.getName());
        }
    }

    @Override
    public long count(String contextItemName, Filter filter) {
        // As in get, the context condition is added to the caller's Filter, which must not be null
        // in this case.
        if (StringUtils.hasText(contextItemName)) {
            filter.getFieldFilterDefinitions().add(new FieldFilterDefinition<String>("contextItemName", FilterDefinition.ComparisonParameter.EQUALS, contextItemName));
        }

        // The final true asks the builder for a counting query, whose single result is read as a
        // Long.
        Query q = dynamicQueryBuilder.createQuery(getItemClass(), filter, null, true);
        return (Long) q.uniqueResult();
    }

    @Override
    public void detach(final T entity) {
        // After eviction, changes made to the entity are no longer tracked and are not written on
        // flush.
        getSession().evict(entity);
    }

    @Override
    public void flush() {
        getSession().flush();
    }

    @Override
    public FoundationFlushMode getFlushMode() {
        // Maps the Hibernate flush mode onto the portal's own enum one constant at a time; any
        // mode without a counterpart is logged and rejected.
        FlushMode flushMode = getSession().getFlushMode();
        if (FlushMode.AUTO.equals(flushMode)) {
            return FoundationFlushMode.AUTO;
        }
        if (FlushMode.COMMIT.equals(flushMode)) {
            return FoundationFlushMode.COMMIT;
        }
        if (FlushMode.ALWAYS.equals(flushMode)) {
            return FoundationFlushMode.ALWAYS;
        }
        if (FlushMode.MANUAL.equals(flushMode)) {
            return FoundationFlushMode.MANUAL;
        }
        if (FlushMode.NEVER.equals(flushMode)) {
            return FoundationFlushMode.NEVER;
        }

        LOGGER.error(LogEvents.ERROR.UNSUPPORTED_FLUSH_MODE_GET);
        throw new FoundationRuntimeException("Unsupported FlushMode " + flushMode);
    }

    @Override
    public void setFlushMode(FoundationFlushMode pFoundationFlushMode) {
        FlushMode flushMode;
        // The reverse mapping; a null or unmapped argument reaches the else branch and throws
        // before the session is touched.
        if (FoundationFlushMode.AUTO.equals(pFoundationFlushMode)) {
            flushMode = FlushMode.AUTO;
        } else if (FoundationFlushMode.MANUAL.equals(pFoundationFlushMode)) {
            flushMode = FlushMode.MANUAL;
        } else if (FoundationFlushMode.COMMIT.equals(pFoundationFlushMode)) {
            flushMode = FlushMode.COMMIT;
        } else if (FoundationFlushMode.ALWAYS.equals(pFoundationFlushMode)) {
            flushMode = FlushMode.ALWAYS;
        } else if (FoundationFlushMode.NEVER.equals(pFoundationFlushMode)) {
            flushMode = FlushMode.NEVER;
        } else {
            LOGGER.error(LogEvents.ERROR.UNSUPPORTED_FLUSH_MODE_SET);
            throw new FoundationRuntimeException("Unsupported FlushMode " + pFoundationFlushMode);
        }
        getSession().setFlushMode(flushMode);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getItemsWithTemplate(Template template) {
        // Finds items of this DAO's type that use the given template.
        final Query query = getSession().createQuery(SPECIFIC_HQL_BASE + " where item.template = :template")
                .setParameter("template", template)
                .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                .setCacheable(true);
        return query.list();
    }

    @Override
    public boolean hasAnyReferenceToContentItem(final String contentItemRef) {
        Query q = getSession().createQuery("SELECT item FROM Item item LEFT JOIN FETCH item.propertyDefinitions as definitions "+
                "where definitions.value.internalValue LIKE :contentItemRef");

        // The reference is wrapped as a substring pattern, for example "abc" becomes "%abc%", so %
        // or _ inside the reference also act as wildcards.
        q.setParameter("contentItemRef", "%" + contentItemRef + "%");
        // Whole items with their properties are loaded only to test whether any row matched.
        return !q.list().isEmpty();
    }

}
