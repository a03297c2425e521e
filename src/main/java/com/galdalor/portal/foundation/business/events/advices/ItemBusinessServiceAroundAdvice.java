/*
 * A Spring AspectJ aspect around item business service methods that publishes audit events for
 * item creation, updates, deletion (including descendants), list updates, list deletions and
 * rights changes. Most advices read the current item from ItemDao before the target runs, keep a
 * snapshot through cloneItem, call the target, and then dispatch an event that pairs the earlier
 * state with the request or result. For single-item update, delete and rights changes, an
 * ItemNotFoundException from the lookup is swallowed so the business service reports it, and in
 * that case no event is dispatched. The portal advices look items up under the fixed context name
 * "[BBHOST]".
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemListEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.security.Right;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Aspect
@Component
public class ItemBusinessServiceAroundAdvice extends AbstractAroundAdvice {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemBusinessServiceAroundAdvice.class);

    /**
     * The autowired generic item DAO.
     */
    @Autowired
    @Qualifier("itemDao")
    private ItemDao<Item> itemDao;

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.createItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreate(final ProceedingJoinPoint pjp) throws Throwable {
        // The advised createItem must take the context name first and the item to create second.
        String contextName = (String) pjp.getArgs()[0];
        Item itemToBeCreated = (Item) pjp.getArgs()[1];
        // getName is called on the argument here, so a null item throws NullPointerException
        // before the target runs.
        LOGGER.debug("around item create contextName: {}, itemName {}", contextName, itemToBeCreated.getName());

        Object result = pjp.proceed();

        // The event carries both the requested item and the item returned by the target.
        CreateItemEvent createEvent = new CreateItemEvent(contextName, itemToBeCreated, (Item) result, getUsername());
        getEventDispatcher().dispatchEvent(createEvent);

        return result;
    }
    
    /**
     * Publishes a {@link CreateItemEvent} for a created missing master page link.
     */
	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.LinkBusinessServiceImpl*.createMissingMasterPageLink(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreateMasterPageMissingLink(final ProceedingJoinPoint pjp) throws Throwable {
        Item itemToBeCreated = (Item) pjp.getArgs()[0];
        // This signature has no context argument, so the context is read from the item itself.
        String contextItemName = itemToBeCreated.getContextItemName();
        LOGGER.debug("around item create contextName: {}, itemName {}", contextItemName, itemToBeCreated.getName());

        Object result = pjp.proceed();

        // The returned item fills both the requested and created slots, so the argument item is
        // not part of the event.
        CreateItemEvent createEvent = new CreateItemEvent(contextItemName, (Item) result, (Item) result, getUsername());
        getEventDispatcher().dispatchEvent(createEvent);

        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updateItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUpdate(final ProceedingJoinPoint pjp) throws Throwable {

        // Argument order assumed: context name, current item name, new item data.
        String contextName = (String) pjp.getArgs()[0];
        String itemName = (String) pjp.getArgs()[1];
        Item newItem = (Item) pjp.getArgs()[2];
        LOGGER.debug("around item update contextName: {}, itemName {}", contextName, itemName);

        Item existingItem = null;
        try {
            // The state before the update must be read before proceed, or the event would only see
            // the updated item.
            existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
        } catch (final ItemNotFoundException infe) {
            LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
        }
        // keep a copy of the existing item's state before the update
        existingItem = cloneItem(existingItem);
        Object result = pjp.proceed();
        UpdateItemEvent updateEvent = new UpdateItemEvent(contextName, itemName, newItem, existingItem, (Item) result,
                getUsername());

        // The event is always built but only sent when the item existed before the call.
        if (existingItem != null) {
            getEventDispatcher().dispatchEvent(updateEvent);
        }

        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundDelete(final ProceedingJoinPoint pjp) throws Throwable {

        String contextName;
        String itemName;
        Item existingItem = null;
        // Two deleteItem forms are handled: (contextName, itemName, ...) or a single Item as the
        // first argument.
        if (pjp.getArgs()[0] instanceof String) {
            contextName = (String) pjp.getArgs()[0];
            itemName = (String) pjp.getArgs()[1];
            try {
                existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            } catch (final ItemNotFoundException infe) {
                LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
            }
        } else {
            // In the Item form the argument itself serves as the existing item, with context and
            // name read from it.
            existingItem = (Item) pjp.getArgs()[0];
            contextName = existingItem.getContextItemName();
            itemName = existingItem.getName();

        }
        Object result;

        LOGGER.debug("around item delete contextName: {}, itemName {}", contextName, itemName);

        // Descendant lookup and per-item auditing only happen when the item was found; otherwise
        // the target runs without any event.
        if (existingItem != null) {
            result = proceedDeletingWithAuditing(pjp, itemName, existingItem, contextName);
        } else {
            result = pjp.proceed();
        }

        return result;
    }
    
    

    /**
     * Collects events for the item and all of its descendants before the target runs, then
     * dispatches them after it returns; if the target throws, nothing is dispatched.
     */
    private Object proceedDeletingWithAuditing(final ProceedingJoinPoint pjp, final String itemName,
            Item existingItem, final String contextName) throws Throwable {
        List<DeleteItemEvent> deleteItemEvents = new ArrayList<DeleteItemEvent>();

        // retrieve all children that needs to be deleted with parent
        List<Item> itemsToDelete = new ArrayList<Item>();
        // Children are read before proceed, because the lookup needs the parent's subtree while it
        // still exists.
        getItemsToDelete(contextName, existingItem, itemsToDelete);

        // add audit log events for all children
        String username = getUsername();
        // Events are added in depth-first pre-order, e.g. parent P with children A (which has
        // child A1) and B yields A, A1, B, and P last.
        for (Item child : itemsToDelete) {
            child = cloneItem(child);
            deleteItemEvents.add(new DeleteItemEvent(contextName, child.getName(), child, username));
        }

        // add audit log for the parent
        existingItem = cloneItem(existingItem);
        // The parent event uses the caller's itemName rather than the clone's name.
        deleteItemEvents.add(new DeleteItemEvent(contextName, itemName, existingItem, username));

        // proceed deletion
        Object result = pjp.proceed();

        // dispatch events after deletion
        for (DeleteItemEvent event : deleteItemEvents) {
            if (event.getExistingItem() != null) {
                getEventDispatcher().dispatchEvent(event);
            }
        }

        return result;
    }

    /**
     * Recursively walks children by item name within the same context and appends each before its
     * own subtree.
     */
    private void getItemsToDelete(String contextName, Item parent, List<Item> itemsToDelete) {
        List<Item> children = (List<Item>) itemDao.getChildren(parent.getName(), contextName);
        for (Item child : children) {
            itemsToDelete.add(child);
            getItemsToDelete(contextName, child, itemsToDelete);
        }
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updateItems(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public <T extends Item> Object aroundUpdateItems(final ProceedingJoinPoint pjp) throws Throwable {
        String contextName = (String) pjp.getArgs()[0];
        List<T> items = (List<T>) pjp.getArgs()[1];
        // existingItems and deltaItems are filled in the same order, so index i in both refers to
        // the same item.
        List<Item> existingItems = new ArrayList<Item>(items.size());
        List<Item> deltaItems = new ArrayList<Item>(items.size());

        for (Item item : items) {
            String itemName = item.getName();
            // Not-found is not caught here, so one missing item aborts the whole call before the
            // target runs.
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            existingItems.add(cloneItem(existingItem));
            deltaItems.add(item);
        }

        // All snapshots are taken before the batch update so the event compares the before state
        // with the requested changes.
        Object result = pjp.proceed();
        UpdateItemListEvent updateItemListEvent = new UpdateItemListEvent(getUsername(), contextName, existingItems,
                deltaItems);
        getEventDispatcher().dispatchEvent(updateItemListEvent);

        return result;

    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PortalBusinessServiceImpl*.updatePortals(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUpdatePortals(final ProceedingJoinPoint pjp) throws Throwable {
        String contextName = "[BBHOST]";
        // Portals are looked up under the fixed "[BBHOST]" context name.
        List<Portal> portals = (List<Portal>) pjp.getArgs()[0];
        List<Item> existingItems = new ArrayList<Item>(portals.size());
        List<Item> deltaItems = new ArrayList<Item>(portals.size());

        for (Portal item : portals) {
            String itemName = item.getName();
            // As with item lists, a missing portal throws here and the target never runs.
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            existingItems.add(cloneItem(existingItem));
            deltaItems.add(item);
        }

        Object result = pjp.proceed();
        UpdateItemListEvent updateItemListEvent = new UpdateItemListEvent(getUsername(), contextName, existingItems,
                deltaItems);
        getEventDispatcher().dispatchEvent(updateItemListEvent);

        return result;

    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteItems(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public <T extends Item> Object aroundDeleteList(final ProceedingJoinPoint pjp) throws Throwable {
        String contextName = (String) pjp.getArgs()[0];

        List<T> items = (List<T>) pjp.getArgs()[1];
        List<Item> clonedItems = new ArrayList<Item>(items.size());
        // get existing items before processing delete and clone them
        for (Item item : items) {
            // Each item is reloaded by name so the event holds the stored state rather than the
            // caller's argument.
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, item.getName());
            clonedItems.add(cloneItem(existingItem));
        }

        // proceed deletion
        Object result = pjp.proceed();

        // dispatch deletion event for each of the items
        for (Item clonedItem : clonedItems) {
            String itemName = clonedItem.getName();
            // One event is dispatched per deleted item, after the whole batch deletion has
            // returned.
            DeleteItemEvent deleteItemEvent = new DeleteItemEvent(contextName, itemName, clonedItem, getUsername());
            getEventDispatcher().dispatchEvent(deleteItemEvent);
        }

        return result;

    }

    @Around("execution(void com.galdalor.portal.foundation.business.service.impl.*.updateRightsForItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUpdateRightsForItem(final ProceedingJoinPoint pjp) throws Throwable {
        // Argument order assumed: context name, item name, new rights list.
        String contextName = (String) pjp.getArgs()[0];
        String itemName = (String) pjp.getArgs()[1];
        LOGGER.debug("around item update rights for item contextName: {}, itemName {}", contextName, itemName);
        List<Right<? extends Sid>> updateRights = (List<Right<? extends Sid>>) pjp.getArgs()[2];

        // Get existing item data and clone the object
        Item existingItem = null;
        // oldRights stays null when the item is not found; the event is then built but not
        // dispatched.
        List<Right<? extends Sid>> oldRights = null;
        try {
            // make sure the item exists
            existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            // Current rights are read before the change, so the event can record both the old and
            // new rights.
            oldRights = this.getSecurityHelper().getRightsForItem(existingItem);
        } catch (ItemNotFoundException infe) {
            LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
        }
        existingItem = cloneItem(existingItem);
        existingItem = cloneItem(existingItem);
        // The event is built before proceed, capturing the pre-change snapshot and rights.
        UpdateItemRightsEvent rightsEvent = new UpdateItemRightsEvent(contextName, itemName, getUsername(), oldRights,
                updateRights, existingItem);

        Object result = pjp.proceed();
        // Dispatch only when the item existed before the call.
        if (existingItem != null) {
            getEventDispatcher().dispatchEvent(rightsEvent);
        }

        return result;
    }

    @Around("execution(void com.galdalor.portal.foundation.business.service.impl.PortalBusinessServiceImpl*.updateRightsForPortal(..))")
    public Object aroundUpdateRightsForPortal(final ProceedingJoinPoint pjp) throws Throwable {
        String contextName = "[BBHOST]";
        // Portal rights take the portal name first and the rights list second, with the context
        // fixed to "[BBHOST]".
        String itemName = (String) pjp.getArgs()[0];
        LOGGER.debug("around item update rights for portal  {}", itemName);
        List<Right<? extends Sid>> updateRights = (List<Right<? extends Sid>>) pjp.getArgs()[1];

        // Get existing item data and clone the object
        // make sure the item exists
        Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
        List<Right<? extends Sid>> oldRights = this.getSecurityHelper().getRightsForItem(existingItem);

        existingItem = cloneItem(existingItem);
        UpdateItemRightsEvent rightsEvent = new UpdateItemRightsEvent(contextName, itemName, getUsername(), oldRights,
                updateRights, existingItem);

        Object result = pjp.proceed();
        // Dispatched unconditionally, since reaching this point means the portal lookup succeeded.
        getEventDispatcher().dispatchEvent(rightsEvent);

        return result;
    }

    /**
     * Clones an item and copies its ID to the clone. Templates are returned as they are, without cloning.
     * 
     * @param item
     *            The existing item
     * @return the cloned item
     */
    private Item cloneItem(Item item) {
        // A null input is returned unchanged as null, which callers use to mean the item did not
        // exist.
        if (item != null) {
            // Templates come back as the same instance, so their snapshot is not separate from the
            // object the DAO returned.
            if (item instanceof Template) {
                // templates are not cloned
            } else {
                // The id is read before cloneMerge and set on the clone, so the snapshot keeps the
                // stored item's id.
                Long id = item.getId();
                item = item.cloneMerge();
                item.setId(id);
            }
        }
        return item;

    }

}
