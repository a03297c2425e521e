/*
 * Exposes the item queries of ItemDaoImpl through the UnsecuredItemDao interface, and most
 * overrides only log the call at debug level and delegate to the superclass. The page and link
 * lookups build their own HQL. They reduce a user to a userId string, filter on it, collapse
 * repeated rows with DISTINCT_ROOT_ENTITY and mark the query cacheable. Hibernate failures there
 * are logged with the page or user context and wrapped in FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.ItemList;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the UnsecuredItemDao.
 *
 */
@Repository("unsecuredItemDao")
public class UnsecuredItemDaoImpl extends ItemDaoImpl<Item> implements UnsecuredItemDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UnsecuredItemDaoImpl.class);

    @Override
    public Item getByContextItemNameItemName(String pContextItemName, String pItemName) throws ItemNotFoundException {
        // Adds only a debug trace; the lookup and its ItemNotFoundException come unchanged from
        // ItemDaoImpl, as in the other delegating overrides.
        LOGGER.debug("Invoking getByContextItemNameItemName({},{})", pContextItemName, pItemName);
        return super.getByContextItemNameItemName(pContextItemName, pItemName);
    }

    @Override
    public ItemList<Item> get(String pContextItemName, Sorter pSorter, Filter pFilter) {
        LOGGER.debug("Invoking get(CIN, sorter, filter)");
        return super.get(pContextItemName, pSorter, pFilter);
    }

    @Override
    public Item getByUUID(final String pUuid) throws ItemNotFoundException {
        LOGGER.debug("Invoking getByUUID");
        return super.getByUUID(pUuid);
    }

    @Override
    public Item getById(Long entityId) throws ItemNotFoundException {
        LOGGER.debug("Invoking getById");
        return super.getById(entityId);

    }

    @Override
    public Item getForUser(Item extendedItem, User user) throws ItemNotFoundException {
        LOGGER.debug("Invoking getByUser");
        return super.getForUser(extendedItem, user);

    }

    @Override
    public List<? extends Item> getChildren(String parentItemName, String contextItemName) {
        LOGGER.debug("Invoking getChildren");
        return super.getChildren(parentItemName, contextItemName);

    }

    @Override
    public List<? extends Item> getChildrenForGlobalModel(String parentItemName, String contextItemName) {
        LOGGER.debug("Invoking getChildrenForGlobalModel");
        return super.getChildrenForGlobalModel(parentItemName, contextItemName);

    }

    @Override
    public List<? extends Item> getChildrenForUser(String contextItemName, String parentItemName, User user) {
        LOGGER.debug("Invoking getChildrenForUser");
        return super.getChildrenForUser(contextItemName, parentItemName, user);

    }

    @Override
    public List<Item> getByContextItemNameAndState(String contextItemName, State state) {
        LOGGER.debug("Invoking getByContextItemNameAndState");
        return super.getByContextItemNameAndState(contextItemName, state);

    }

    @Override
    public List<Item> getForUserFromPage(Long pageId, User user) {
        // The id wins over the username, and the empty string is kept when the user is null or has
        // neither. For example, id 42 gives "42", and no id with username "editor" gives "editor".
        // An empty userId only matches items whose userId equals the empty string, not items with
        // a null userId.
        String userId = "";

        if (user != null) {
            if (user.getId() != null) {
                userId = user.getId().toString();
            } else if (user.getUsername() != null) {
                userId = user.getUsername();
            }
        }

        // A failed query throws instead of leaving this null, so callers get either a list or an
        // exception.
        List<Item> items = null;

        try {
            // The where clause refers to the alias item, which GENERIC_HQL_BASE must declare.
            // DISTINCT_ROOT_ENTITY keeps one instance per item when the base query repeats rows.
            Query query = getSession()
                    .createQuery(GENERIC_HQL_BASE + " where item.userId = :userId and item.pageId = :pageId")
                    .setParameter("userId", userId)
                    .setParameter("pageId", pageId)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true);
            items = (List<Item>) query.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_USER_FOR_PAGE_NOT_FOUND, pageId, userId, e.getMessage());
            throw new FoundationRuntimeException(e);
        }

        return items;
    }

    @Override
    public List<Item> getItemsForPage(Long pageId) {
        List<Item> items = null;
        try {
            // Page-wide items are the ones with a null userId, the counterpart of the per-user
            // rows returned by getForUserFromPage.
            Query query = getSession()
                    .createQuery(GENERIC_HQL_BASE + " where item.userId is null and item.pageId = :pageId")
                    .setParameter("pageId", pageId)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true);
            items = (List<Item>) query.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_ITEMS_FOR_PAGE, pageId, e.getMessage());
            throw new FoundationRuntimeException(e);
        }

        return items;
    }

    @Override
    public List<Item> getForUserFromPages(Set<Long> pageIds, User user) {
        // Resolves the user to userId the same way as getForUserFromPage.
        String userId = "";

        if (user != null) {
            if (user.getId() != null) {
                userId = user.getId().toString();
            } else if (user.getUsername() != null) {
                userId = user.getUsername();
            }
        }

        List<Item> items = null;

        try {
            // The set is bound as a parameter list that Hibernate expands into the IN clause, one
            // placeholder per page id.
            Query query = getSession()
                    .createQuery(GENERIC_HQL_BASE + " where item.userId = :userId and item.pageId in :pageIds")
                    .setParameter("userId", userId)
                    .setParameterList("pageIds", pageIds)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setCacheable(true);
            items = (List<Item>) query.list();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_USER_FOR_PAGES_NOT_FOUND, pageIds, userId, e.getMessage());
            throw new FoundationRuntimeException(e);
        }

        return items;
    }

    @Override
    public Item update(final Item entity) throws ItemNotFoundException{
        LOGGER.debug("Invoking update");
        return super.update(entity);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Item> getLinksForUser(final User user) {
        // Uses the same id-then-username resolution as the page queries.
        String userId = "";

        if (user != null) {
            if (user.getId() != null) {
                userId = user.getId().toString();
            } else if (user.getUsername() != null) {
                userId = user.getUsername();
            }
        }

        try {
            // The fetch join loads item tags with the links; the plain join on property
            // definitions only constrains the query and may repeat a link once per definition;
            // DISTINCT_ROOT_ENTITY keeps one instance per link.
            String queryString =
                    "SELECT link FROM Link link "
                            + "LEFT JOIN link.propertyDefinitions definitions "
                            + "LEFT JOIN FETCH link.itemTags "
                            + "WHERE link.userId = :userId";
            Query query = getSession().createQuery(queryString)
                    .setParameter("userId", userId)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            query.setCacheable(true);
            return query.list(); 
        } catch (HibernateException e) {
            // The log shows the username, or null for a null user, even when the query was bound
            // to the numeric id.
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_GET_LINKS_FOR_USER, user != null ? user.getUsername() : null, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }
}
