package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.items.AfterReadItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.AfterReadItemListEvent;
import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemListEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;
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
/**
 * This class handles Auditing by Aspect Oriented Programming (AspectJ).
 * <p/>
 * Item CRUD and read operations of the business services are intercepted and the matching item events
 * are dispatched.
 */
public class ItemBusinessServiceAroundAdvice extends AbstractAroundAdvice {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemBusinessServiceAroundAdvice.class);

    @Autowired
    @Qualifier("itemDao")
    private ItemDao<Item> itemDao;

    @Autowired
    @Qualifier("contentRepositoryDao")
    private ContentRepositoryDao repositoryDao;

    /**
     * Proceed with the create, then dispatch a create event with the requested
     * item and the created item
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.createItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundCreate(ProceedingJoinPoint pjp) throws Throwable {
        String contextName = (String) pjp.getArgs()[0];
        Item itemToBeCreated = (Item) pjp.getArgs()[1];
        LOGGER.debug("around item create contextName: {}, itemName {}", contextName, itemToBeCreated.getName());
        // The event is built only after proceed returns, so a failing create dispatches nothing
        // and the exception propagates unchanged.
        Object result = pjp.proceed();
        CreateItemEvent event = new CreateItemEvent(contextName, itemToBeCreated, (Item) result, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.LinkBusinessServiceImpl*.createMissingMasterPageLink(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundCreateMasterPageMissingLink(ProceedingJoinPoint pjp) throws Throwable {
        Item itemToBeCreated = (Item) pjp.getArgs()[0];
        String contextItemName = itemToBeCreated.getContextItemName();
        LOGGER.debug("around item create contextName: {}, itemName {}", contextItemName, itemToBeCreated.getName());
        Object result = pjp.proceed();
        // The created result is passed as both the requested and the created item, because the
        // requested one is not kept for the event.
        CreateItemEvent event = new CreateItemEvent(contextItemName, (Item) result, (Item) result, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    /**
     * Keep a clone of existing item, then proceed with the update. Then dispatch
     * a UpdateItemEvent with the new and old items compared
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updateItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundUpdate(ProceedingJoinPoint pjp) throws Throwable {// NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        String itemName = (String) pjp.getArgs()[1];
        Item newItem = (Item) pjp.getArgs()[2];
        LOGGER.debug("around item update contextName: {}, itemName {}", contextName, itemName);
        Item existingItem = null;
        try {
            existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
        }
        // The snapshot is cloned before proceeding so that the event keeps the pre-update state
        // even if the service mutates the persisted instance; a null or Template is passed through
        // unchanged.
        existingItem = cloneItem(existingItem);
        Object result = pjp.proceed();
        UpdateItemEvent event = new UpdateItemEvent(contextName, itemName, newItem, existingItem, (Item) result,
                getUsername());
        // no event when there was no existing item before the update
        if (existingItem != null) {
            getEventDispatcher().dispatchEvent(event);
        }
        return result;
    }

    /**
     * Before delete, get the existing item from the persistence. If it exists, clones of it and of all
     * its descendants are kept and delete events are dispatched for them after the delete
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundDelete(ProceedingJoinPoint pjp) throws Throwable {
        Item existingItem = null;
        String contextName;
        String itemName;
        // 1st scenario : pjp.getArgs()[0] is String and args[1] : itemName comes
        if (pjp.getArgs()[0] instanceof String) {
            contextName = (String) pjp.getArgs()[0];
            itemName = (String) pjp.getArgs()[1];
            try {
                existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            } catch (ItemNotFoundException e) {
                LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
            }
        } else {
            // 2nd scenario : pjp.getArgs()[0] is instance of an item
            existingItem = (Item) pjp.getArgs()[0];
            contextName = existingItem.getContextItemName();
            itemName = existingItem.getName();
        }
        LOGGER.debug("around item delete contextName: {}, itemName {}", contextName, itemName);
        Object result;
        // Without an existing item there is nothing to audit, so the delete proceeds with no
        // events.
        if (existingItem != null) {
            result = proceedDeletingWithAuditing(pjp, itemName, existingItem, contextName);
        } else {
            result = pjp.proceed();
        }
        return result;
    }

    private Object proceedDeletingWithAuditing(ProceedingJoinPoint pjp, String itemName,

                                               Item existingItem, String contextName) throws Throwable {
        List<DeleteItemEvent> deleteItemEvents = new ArrayList<>();
        List<Item> itemsToDelete = new ArrayList<>();
        // get a list of objects to be deleted for audit purposes
        getItemsToDelete(contextName, existingItem, itemsToDelete);
        String username = getUsername();
        for (Item child : itemsToDelete) {
            // Each descendant is cloned so its event survives the delete; cloneItem returns
            // Templates uncloned.
            child = cloneItem(child);
            deleteItemEvents.add(new DeleteItemEvent(contextName, child.getName(), child, username));

        }
        existingItem = cloneItem(existingItem);
        // The parent event is added last, so descendants are dispatched before their parent.
        deleteItemEvents.add(new DeleteItemEvent(contextName, itemName, existingItem, username));
        Object result = pjp.proceed();
        for (DeleteItemEvent event : deleteItemEvents) {
            // only events that carry an existing item are dispatched
            if (event.getExistingItem() != null) {
                // the repository id is looked up by the context name
                try {
                    // The repository lookup happens after the delete and uses the event's context
                    // name; if it throws ItemNotFoundException the event is still dispatched,
                    // without a repository id.
                    String repositoryId = repositoryDao.getRepositoryIdByContextName(event.getContextName());
                    event.setRepositoryId(repositoryId);
                } catch (ItemNotFoundException e1) {
                    // ignore
                }
                getEventDispatcher().dispatchEvent(event);
            }
        }
        return result;
    }

    /**
     * Depth-first walk: every child is added before its own children, so the list holds the whole
     * subtree below the parent, excluding the parent itself.
     */
    private void getItemsToDelete(String contextName, Item parent, List<Item> itemsToDelete) {
        List<Item> children = itemDao.getChildren(parent.getName(), contextName);
        for (Item child : children) {
            itemsToDelete.add(child);
            getItemsToDelete(contextName, child, itemsToDelete);
        }
    }

    /**
     * Collect the existing version of each item in the list to be updated, proceed with the update
     * and then dispatch an UpdateItemListEvent with the existing and the delta items.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updateItems(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public <T extends Item> Object aroundUpdateItems(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        List<T> items = (List<T>) pjp.getArgs()[1];
        List<Item> existingItems = new ArrayList<>(items.size());
        List<Item> deltaItems = new ArrayList<>(items.size());

        for (Item item : items) {
            String itemName = item.getName();
            // Unlike updateItem, a missing item here is not caught, so an ItemNotFoundException
            // aborts the advice before the update runs.
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);

            existingItems.add(cloneItem(existingItem));
            deltaItems.add(item);
        }

        Object result = pjp.proceed();
        /*Dispatch the event*/
        UpdateItemListEvent updateItemListEvent = new UpdateItemListEvent(getUsername(), contextName, existingItems,
                deltaItems);
        getEventDispatcher().dispatchEvent(updateItemListEvent);
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PortalBusinessServiceImpl*.updatePortals(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundUpdatePortals(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        // Portals are always looked up in this fixed context, whatever the arguments say.
        final String contextName = "[BBHOST]";
        List<Portal> portals = (List<Portal>) pjp.getArgs()[0];
        List<Item> existingItems = new ArrayList<>(portals.size());
        List<Item> deltaItems = new ArrayList<>(portals.size());

        for (Item item : portals) {
            String itemName = item.getName();
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            existingItems.add(cloneItem(existingItem));
            deltaItems.add(item);
        }

        Object result = pjp.proceed();
        /*Dispatch the event*/
        UpdateItemListEvent updateItemListEvent = new UpdateItemListEvent(getUsername(), contextName, existingItems,
                deltaItems);
        getEventDispatcher().dispatchEvent(updateItemListEvent);
        return result;
    }

    /**
     * Clone the items which will be deleted, proceed with the delete and then dispatch
     * a delete event for each of them.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteItems(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public <T extends Item> Object aroundDeleteList(ProceedingJoinPoint pjp) throws Throwable {// NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        List<T> items = (List<T>) pjp.getArgs()[1];
        // Clones are taken before the delete so the events can still carry each item's data
        // afterwards; a lookup failure aborts before the delete runs.
        List<Item> clonedItems = new ArrayList<>(items.size());

        for (Item item : items) {
            Item existingItem = itemDao.getByContextItemNameItemName(contextName, item.getName());
            clonedItems.add(cloneItem(existingItem));
        }

        Object result = pjp.proceed();

        for (Item clonedItem : clonedItems) {
            String itemName = clonedItem.getName();
            // One event is dispatched per requested item, in the order of the input list.
            DeleteItemEvent event = new DeleteItemEvent(contextName, itemName, clonedItem, getUsername());

            // the repository id is looked up by the context name
            try {
                String repositoryId = repositoryDao.getRepositoryIdByContextName(event.getContextName());
                event.setRepositoryId(repositoryId);
            } catch (ItemNotFoundException e1) {
                // ignore
            }
            getEventDispatcher().dispatchEvent(event);
        }
        return result;
    }

    /**
     * Clone the existing item, then proceed with the update. Then dispatch
     * A update rights event with the parameters passed and the cloned item for reference
     */
    @Around("execution(void com.galdalor.portal.foundation.business.service.impl.*.updateRightsForItem(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundUpdateRightsForItem(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        String itemName = (String) pjp.getArgs()[1];
        LOGGER.debug("around item update rights for item contextName: {}, itemName {}", contextName, itemName);
        List<Right<? extends Sid>> updateRights = (List) pjp.getArgs()[2];
        Item existingItem = null;
        List<Right<? extends Sid>> oldRights = null;

        try {
            existingItem = itemDao.getByContextItemNameItemName(contextName, itemName);
            // Old rights are read before proceed; if the item is not found they stay null and no
            // event is sent.
            oldRights = getSecurityHelper().getRightsForItem(existingItem);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Ignore ItemNotFoundException will be handled by BusinessService");
        }
        // The clone keeps the pre-update item for the event even after the rights change.
        existingItem = cloneItem(existingItem);
        Object result = pjp.proceed();

        /*Dispatch the event*/
        // no event when the item was not found
        if (existingItem != null) {
            UpdateItemRightsEvent rightsEvent = new UpdateItemRightsEvent(contextName, itemName, getUsername(),
                    oldRights, updateRights, existingItem);
            getEventDispatcher().dispatchEvent(rightsEvent);
        }

        return result;
    }

    /**
     * Clone the existing item and build the update rights event, then proceed with the update.
     * Then dispatch the event with the parameters passed and the cloned item for reference
     */
    @Around("execution(void com.galdalor.portal.foundation.business.service.impl.PortalBusinessServiceImpl*.updateRightsForPortal(..))")
    public Object aroundUpdateRightsForPortal(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        final String contextName = "[BBHOST]";
        String itemName = (String) pjp.getArgs()[0];
        LOGGER.debug("around item update rights for portal  {}", itemName);
        List<Right<? extends Sid>> updateRights = (List) pjp.getArgs()[1];

        // No ItemNotFoundException handling here: a missing portal stops the call before the
        // update.
        Item existingItem = itemDao.getByContextItemNameItemName(contextName, itemName); // get existing item
        List<Right<? extends Sid>> oldRights = getSecurityHelper().getRightsForItem(existingItem);

        existingItem = cloneItem(existingItem);
        // The event is built before proceed so it holds the old rights, but it is dispatched only
        // if the update returns normally.
        UpdateItemRightsEvent rightsEvent = new UpdateItemRightsEvent(contextName, itemName, getUsername(),
                oldRights, updateRights, existingItem);
        Object result = pjp.proceed();

        /*Dispatch the event*/
        getEventDispatcher().dispatchEvent(rightsEvent);
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.getItems(..))")
    public Object aroundGetItems(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        // The read result is passed to the event and then returned as is, so listeners see the
        // same list the caller gets.
        List<Item> result = (List<Item>) pjp.proceed();
        //Dispatch the event:
        AfterReadItemListEvent itemListEvent = new AfterReadItemListEvent(contextName, result);
        getEventDispatcher().dispatchEvent(itemListEvent);

        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.getItem(..))")
    public Object aroundGetItem(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        String contextName = (String) pjp.getArgs()[0];
        Item result = (Item) pjp.proceed();
        //Dispatch the event:
        AfterReadItemEvent itemEvent = new AfterReadItemEvent(contextName, result);
        getEventDispatcher().dispatchEvent(itemEvent);

        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.getItemByUuid(..))")
    public Object aroundGetItemByUUID(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        Item result = (Item) pjp.proceed();
        // The context is taken from the result, so a null result throws here after the read has
        // already run.
        String contextName = result.getContextItemName();
        //Dispatch the event:
        AfterReadItemEvent itemEvent = new AfterReadItemEvent(contextName, result);
        getEventDispatcher().dispatchEvent(itemEvent);

        return result;
    }

    /**
     * Method that will clone items for audit/context events. The item will be cloned,
     * keeping its id, only if it is not null and <em>not</em> an instance of Template
     *
     * @param item the item to be cloned
     * @return a clone of the item, or the item itself if it is null or a Template
     */
    private Item cloneItem(Item item) {
        // Templates and nulls are returned as the same instance; other items are cloned with their
        // id restored, since the clone does not keep it.
        if (item != null && !(item instanceof Template)) {
            Long id = item.getId();
            item = item.cloneMerge();
            item.setId(id);
        }
        return item;
    }

}
