/*
 * Manages Portal items and the items that belong to a portal's context, meaning every item whose
 * contextItemName equals the portal's name. getByName resolves a portal through a query cached in
 * the 'queryByNaturalIdCache' region. cascadedUpdateContextItemName and deleteContext change or
 * remove context items in bulk and then evict that region, so later by-name lookups do not serve
 * stale cached results. Locking is tracked by an item's lockCounter: both bulk operations refuse
 * to work while any item in the context is locked, and unlockPortal resets the counters.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.List;
import java.util.Map;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository("portalDao")
public class PortalDaoImpl extends ItemDaoImpl<Portal> implements PortalDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalDaoImpl.class);

    @Override
    public Portal getByName(String pPortalName) throws ItemNotFoundException {
        Item item = null;
        try {
            Query query = getSession().
                    createQuery(SPECIFIC_HQL_BASE + " where item.contextItemName = :contextItemName and item.name = :name")
                    .setParameter("contextItemName", "[BBHOST]")
                    .setParameter("name", pPortalName)
                    .setCacheRegion("queryByNaturalIdCache")
                    .setCacheable(true);

            item = (Item) query.uniqueResult();

        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_PORTAL_NOT_FOUND_BY_ID, pPortalName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }

        if (item == null)
            throw new ItemNotFoundException("Portal not found with name:" + pPortalName);
        return (Portal) item;
    }

    @Override
    public void cascadedUpdateContextItemName(String pNewContextItemName, String pOldContextItemName) throws ItemLockedException {
        Query query = getSession().createQuery(
                GENERIC_HQL_BASE + " WHERE item.contextItemName = :contextItemName")
                .setParameter("contextItemName", pOldContextItemName)
                .setCacheable(true);

        @SuppressWarnings("unchecked")
        final List<Item> items = query.list();

        for (Item item : items) {
            if(item.isLocked()) {
                if(LOGGER.isDebugEnabled()) {
                    String[] messages = new String[]{item.getName(), item.getContextItemName(), item.getType()};
                    LOGGER.debug("The item with the name {} context: {} and type: {} is locked and cannot be deleted", messages);
                }
                throw new ItemLockedException("The item with the name " + item.getName() + " context:" + item.getContextItemName() + " and type: " +
                        item.getType() + " is locked and cannot be deleted"  );
            } else {
                if (item instanceof Portal) {
                    continue;
                }
                item.setContextItemName(pNewContextItemName);
                getSession().merge(item);
            }
        }
        // The cached by-name results may still refer to the old context name, so the whole region
        // is cleared after the rename.
        getSession().getSessionFactory().getCache().evictQueryRegion("queryByNaturalIdCache");

        LOGGER.debug("deleteContext {} finished", items.size());

    }

    @Override
    public PropertyDefinition getPropertyDefinition(String pItemName, String pPropertyName) throws ItemNotFoundException {
        Portal portal = getByName(pItemName);
        Map<String, PropertyDefinition> propertyDefinitions = portal.getPropertyDefinitions();
        return propertyDefinitions.get(pPropertyName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlockPortal(String portalName) {
        // Bulk HQL update: every item in the portal's context with lockCounter of 1 or more is
        // reset to 0 in one statement. Entities already loaded into the current session are not
        // refreshed by it.
        String hqlQuery = "update Item item "
                + "set item.lockCounter = :unlocked "
                + "WHERE item.contextItemName = :portalName "
                + "AND item.lockCounter >= :locked";
        Query query = getSession().createQuery(hqlQuery);
        query.setParameter("unlocked", 0);
        query.setParameter("locked", 1);
        query.setParameter("portalName", portalName);
        query.executeUpdate();
    }

    @Override
    public void deleteContext(Portal pPortal) throws ItemLockedException, ItemNotFoundException {
        LOGGER.debug("Checking for locked items for context {}", "deleteContext()", pPortal.getName());
        List<Item> lockedItems = null;
        LOGGER.debug("The item with the name {} context: {} and type: {} is locked and cannot be deleted", pPortal.getName(), pPortal.getContextItemName(), pPortal
                .getType());        Query query = getSession().createQuery(GENERIC_HQL_BASE + " WHERE item.contextItemName = :contextItemName and item.lockCounter > 0")
                .setParameter("contextItemName", pPortal.getName())
                .setFetchSize(1);
        // Only the first locked item is reported; finding one is enough to stop before anything is
        // deleted.
        lockedItems = query.list();
        if (!lockedItems.isEmpty()) {
            Item item = lockedItems.get(0);
            if(LOGGER.isDebugEnabled()) {
                String[] messages = new String[]{item.getName(), item.getContextItemName(), item.getType()};
                LOGGER.debug("The item with the name {} context: {} and type: {} is locked and cannot be deleted.", messages);
            }
            throw new ItemLockedException("The item with the name " + item.getName() + " context: " + item.getContextItemName() + " and type: " + item.getType() +
                    " is locked and cannot be deleted");
        }

        // delete profile data
        deleteItemsPerContextItemNameAndState(pPortal.getName(), State.PERSONALIZED);
        // delete instantiation data
        deleteItemsPerContextItemNameAndState(pPortal.getName(), State.INSTANTIATED);
        // delete everything else

        LOGGER.debug("Deleting remaining items for context {}", pPortal.getName());
        // Items left after the bulk deletes are removed through the session one by one, in id
        // order, so Hibernate handles each entity's own delete rules.
        query = getSession().createQuery("select item from Item item where contextItemName = :contextItemName order by id");
        query.setParameter("contextItemName", pPortal.getName());

        List<Item> itemsToDelete;
        itemsToDelete = query.list();
        for (Item item : itemsToDelete) {
            getSession().delete(item);
        }

        LOGGER.debug("Deleting portal extensions for context {}", pPortal.getName());
        List<Portal> portalExtensions = getExtensions((pPortal));
        for (Item item : portalExtensions) {
            getSession().delete(item);
        }

        LOGGER.debug("Deleting actual portal for context {}", pPortal.getName());
        getSession().delete(pPortal);
        // The flush sends the pending entity deletes to the database before the bulk tag delete
        // below runs.
        flush();

        LOGGER.debug("Deleting tags for context {}", pPortal.getName());
        query = getSession().createQuery("delete from Tag where contextItemName = :contextItemName");
        query.setParameter("contextItemName", pPortal.getName());
        query.executeUpdate();
        
        // drop cached by-name query results after the bulk delete
        Cache cache = getSession().getSessionFactory().getCache();

        if(cache!=null) {
            cache.evictQueryRegion("queryByNaturalIdCache");
        }

        LOGGER.debug("deleteContext {} finished", pPortal.getName());
    }

    @Override
    public Class getItemClass() {
        return Portal.class;
    }

    /**
     * Removes all items of one state in a context using bulk statements. A bulk HQL delete does
     * not cascade to related rows, so the item's property_definition and item_tags rows are
     * deleted first with native SQL, keyed by the same context and state. The native queries bind
     * the state as its string form, while the HQL delete binds the State value itself. The final
     * flush pushes pending session changes to the database after each state is processed.
     */
    private void deleteItemsPerContextItemNameAndState(String contextItemName, State state) {
        LOGGER.debug("Deleting items for context {} and state {}", contextItemName, state);
        LOGGER.debug("Deleting properties for context {} and state {}", contextItemName, state);
        getSession().createSQLQuery("delete from property_definition where item_id in (select id from items where contextItemName = :contextItemName and state = :state)")
                .setParameter("contextItemName", contextItemName)
                .setParameter("state",state.toString())
                .executeUpdate();
        LOGGER.debug("Deleting item_tags for context {} and state {}", contextItemName, state);
        getSession().createSQLQuery("delete from item_tags where item_id in (select id from items where contextItemName = :contextItemName and state = :state)")
                .setParameter("contextItemName", contextItemName)
                .setParameter("state", state.toString())
                .executeUpdate();
        LOGGER.debug("Deleting the actual items for context {} and state {}", contextItemName, state);
        Query query = getSession().createQuery("delete from Item where contextItemName = :contextItemName and state = :state");
        query.setParameter("contextItemName", contextItemName);
        query.setParameter("state", state);
        query.executeUpdate();
        flush();
    }
}
