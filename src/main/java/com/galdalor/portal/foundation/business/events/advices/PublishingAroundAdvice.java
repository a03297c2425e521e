package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingApproveEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingCreateSetEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingFailEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingRejectEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingUnlockEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublicationSet;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dispatches publishing events around the publishing service and process methods.
 */
@Aspect
@Component
public class PublishingAroundAdvice extends AbstractAroundAdvice {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingAroundAdvice.class);

    /**
     * Dispatches a {@link PublishingCreateSetEvent} event with the item refs of the created {@link PublicationSet}.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.createPublicationSet(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreatePublicationSet(ProceedingJoinPoint pjp) throws Throwable {
        LOGGER.debug("Around createPublicationSet started execution");
        Object result = pjp.proceed();
        // Only a PublicationSet result produces an event. A null result is passed through
        // silently, and any other type is logged as a warning and returned unchanged.
        if (result instanceof PublicationSet) {
            PublicationSet publicationSet = (PublicationSet) result;
            ItemRefs itemRefs = publicationSet.getItemRefs();
            PublishingEvent event = new PublishingCreateSetEvent(itemRefs, getUsername());
            getEventDispatcher().dispatchEvent(event);
        } else if (result != null) {
            LOGGER.warn(LogEvents.WARN.PUBLISHING_AROUND_UNEXPECTED_TYPE, new Object[]{result.getClass().getName()});
        }
        return result;
    }

    /**
     * Dispatches a {@link PublishingUnlockEvent} event for the unlocked {@link ItemRefs} object.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.unlock(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUnlock(ProceedingJoinPoint pjp) throws Throwable {
        LOGGER.debug("Around unlock started execution");
        Object result = pjp.proceed();
        // The event uses the first argument rather than the result, so the advised unlock method
        // must take ItemRefs first. The event is sent only if proceed did not throw.
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        PublishingEvent event = new PublishingUnlockEvent(itemRefs, getUsername());
        getEventDispatcher().dispatchEvent(event);
        LOGGER.debug("Around unlock finished execution");
        return result;
    }

    /**
     * Takes all bundle UUIDs; if the process succeeded it sends a {@code PublishingEvent}, if it failed it
     * sends a {@code PublishingFailEvent}.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.process.impl.PublishingBusinessProcessImpl*.executePublishingProcess(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundExecutePublishingProcess(ProceedingJoinPoint pjp) throws Throwable {

        // The first argument must be a Bundle. Its deleted item refs and item UUIDs are read here,
        // before proceeding.
        Bundle bundle = (Bundle) pjp.getArgs()[0];
        LOGGER.debug("around publish, bundleId: {}", bundle.getBundleId());

        // Get all the uuids from the bundle
        ItemRefs itemRefs = bundle.getDeletedItemRefs();
        // Collects the UUIDs of every item type carried by the bundle before proceeding, so the
        // same list goes into the success event and the fail event. The initial capacity of 50
        // only presizes the list; larger bundles grow it.
        List<String> uuidList = new ArrayList<String>(50);
        addUuids(uuidList, bundle.getPortalPages());
        addUuids(uuidList, bundle.getPortalContainers());
        addUuids(uuidList, bundle.getPortalWidgets());
        addUuids(uuidList, bundle.getLinks());
        addUuids(uuidList, bundle.getPages());
        addUuids(uuidList, bundle.getContainers());
        addUuids(uuidList, bundle.getWidgets());

        // Invoke the method
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            // A fail event is sent before rethrowing. A dispatch error from the handler is only
            // logged inside dispatchFailEvent, so the original throwable still reaches the caller.
            dispatchFailEvent(itemRefs, uuidList, getUsername());
            throw throwable;
        }

        // Dispatch the success event
        PublishingEvent event = new PublishingEvent(itemRefs, uuidList, getUsername());
        // The success event is dispatched only after proceed returns normally. If this dispatch
        // throws, the exception leaves the advice after the publishing work has run, and
        // rollbackFor = Throwable.class marks the surrounding transaction for rollback.
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    /**
     * If the approval succeeded it sends a {@code PublishingApproveEvent}, if it failed it sends a
     * {@code PublishingFailEvent}.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.approve(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundApprove(ProceedingJoinPoint pjp) throws Throwable {
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        LOGGER.debug("around approve, number of itemRefs: {}", itemRefs.size());

        // Invoke the method
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            // The second argument of approve is used as the username of the fail event, not
            // getUsername(), so it must stay a String in that position.
            dispatchFailEvent(itemRefs, (String) pjp.getArgs()[1]);
            throw throwable;
        }

        // Dispatch success event
        PublishingEvent event = new PublishingApproveEvent(itemRefs, (String) pjp.getArgs()[1]);
        getEventDispatcher().dispatchEvent(event);

        return result;
    }

    /**
     * If the rejection succeeded it sends a {@code PublishingRejectEvent}, if it failed it sends a
     * {@code PublishingFailEvent}.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.reject(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundReject(ProceedingJoinPoint pjp) throws Throwable {
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        LOGGER.debug("around reject, number of itemRefs: {}", itemRefs.size());

        // Invoke the method
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            dispatchFailEvent(itemRefs, (String) pjp.getArgs()[1]);
            throw throwable;
        }

        // Dispatch success event
        PublishingEvent event = new PublishingRejectEvent(itemRefs, (String) pjp.getArgs()[1], (String) pjp
            .getArgs()[2]);
        getEventDispatcher().dispatchEvent(event);

        return result;
    }

    /**
     * Dispatches a {@link PublishingFailEvent} with the specified ItemRefs.
     * 
     * @param itemRefs
     *            the ItemRefs object to be sent.
     */
    private void dispatchFailEvent(ItemRefs itemRefs, String username) {
        // Handler failures are logged and swallowed here, so that a failing fail-event never hides
        // the exception that triggered it.
        try {
            getEventDispatcher().dispatchEvent(new PublishingFailEvent(itemRefs, username));
        } catch (EventHandlerException ehe) {
            LOGGER.error(LogEvents.ERROR.DISPATCHING_ERROR_ITEM_REF, new Object[]{ehe.getMessage()});
        }
    }

    /**
     * Dispatches a {@link PublishingFailEvent} with the specified ItemRefs and uuid List.
     * 
     * @param itemRefs
     *            the ItemRefs object to be sent.
     * @param uuidList
     *            the list of UUIDs to be sent.
     */
    private void dispatchFailEvent(ItemRefs itemRefs, List<String> uuidList, String username) {
        try {
            getEventDispatcher().dispatchEvent(new PublishingFailEvent(itemRefs, uuidList, username));
        } catch (EventHandlerException ehe) {
            LOGGER.error(LogEvents.ERROR.DISPATCHING_ERROR_ITEM_REF_UUID_LIST, new Object[]{ehe.getMessage()});
        }
    }

    /**
     * Adds the UUIDs of all items into an existing list.
     * 
     * @param existingUuids
     *            the list of UUIds to be extended.
     * @param items
     *            the items of the given type to be aggregated.
     */
    private void addUuids(List<String> existingUuids, List<? extends Item> items) {
        // A null list from the bundle would throw NullPointerException here, before the publishing
        // process runs. Duplicate UUIDs across lists are kept.
        for (Item item : items) {
            existingUuids.add(item.getUuid());
        }
    }
}
