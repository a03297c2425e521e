/*
 * Spring-managed AspectJ advice that wraps publishing service and process calls and, when a
 * wrapped call returns normally, dispatches a matching PublishingEvent subtype through the event
 * dispatcher inherited from AbstractAroundAdvice. The events carry the current username or a
 * username taken from the call's arguments. Each advice reads what it needs from the join point,
 * then calls proceed, then dispatches, so handlers see a success event only for calls that
 * returned normally. The publish, approve and reject advices also catch any Throwable from the
 * call, dispatch a PublishingFailEvent whose own dispatch errors are only logged, and rethrow the
 * original throwable unchanged.
 */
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

@Aspect
@Component
public class PublishingAroundAdvice extends AbstractAroundAdvice {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingAroundAdvice.class);

    /**
     * Matches createPublicationSet on any class whose name starts with
     * PublishingBusinessServiceImpl. The transaction settings declare rollback for any Throwable,
     * which includes one thrown by event dispatch after the call has returned.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.createPublicationSet(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreatePublicationSet(final ProceedingJoinPoint pjp) throws Throwable {
        LOGGER.debug("Around createPublicationSet started execution");
        // No failure event is sent here: if the call throws, the exception propagates and nothing
        // is dispatched.
        Object result = pjp.proceed();

        // Only a PublicationSet result produces a create-set event. A null result passes through
        // silently, and any other type is logged as a warning but still returned unchanged.
        if (result instanceof PublicationSet) {
            PublicationSet publicationSet = (PublicationSet) result;
            ItemRefs itemRefs = publicationSet.getItemRefs();
            PublishingEvent event = new PublishingCreateSetEvent(itemRefs, getUsername());
            getEventDispatcher().dispatchEvent(event);
        } else if (result != null) {
            LOGGER.warn(LogEvents.WARN.PUBLISHING_AROUND_UNEXPECTED_TYPE, result.getClass().getName());
        }
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.unlock(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUnlock(final ProceedingJoinPoint pjp) throws Throwable {
        LOGGER.debug("Around unlock started execution");
        Object result = pjp.proceed();

        // The first argument is read and cast to ItemRefs only after proceed, so the unlock event
        // goes out only when the call returned normally.
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        PublishingEvent event = new PublishingUnlockEvent(itemRefs, getUsername());
        getEventDispatcher().dispatchEvent(event);
        LOGGER.debug("Around unlock finished execution");
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.process.impl.PublishingBusinessProcessImpl*.executePublishingProcess(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundExecutePublishingProcess(final ProceedingJoinPoint pjp) throws Throwable {
        // The first argument must be a Bundle. The item refs and UUID list are gathered before
        // proceed so they are available to the fail event when the call throws.
        Bundle bundle = (Bundle) pjp.getArgs()[0];
        LOGGER.debug("around publish, bundleId: {}", bundle.getBundleId());
        // a *Fail event is dispatched when the advised method fails
        ItemRefs itemRefs = bundle.getDeletedItemRefs();
        // UUIDs are appended in a fixed order: portal pages, portal containers, portal widgets,
        // links, pages, containers, widgets. For example, a bundle with 2 pages and 1 widget
        // yields 3 entries with the page UUIDs first. The 50 is only the initial capacity.
        List<String> uuidList = new ArrayList<String>(50);
        addUuids(uuidList, bundle.getPortalPages());
        addUuids(uuidList, bundle.getPortalContainers());
        addUuids(uuidList, bundle.getPortalWidgets());
        addUuids(uuidList, bundle.getLinks());
        addUuids(uuidList, bundle.getPages());
        addUuids(uuidList, bundle.getContainers());
        addUuids(uuidList, bundle.getWidgets());

        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            // Failure reporting must not mask the original error: dispatchFailEvent logs and
            // swallows EventHandlerException, and then the caught throwable is rethrown as is.
            dispatchFailEvent(itemRefs, uuidList, getUsername());
            throw throwable;
        }

        // The success event uses the base PublishingEvent type with the deleted item refs and all
        // collected UUIDs. The username comes from getUsername(), unlike approve and reject, which
        // take it from the arguments.
        PublishingEvent event = new PublishingEvent(itemRefs, uuidList, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.approve(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundApprove(final ProceedingJoinPoint pjp) throws Throwable {
        // The first argument is cast before proceeding, so a different type fails with
        // ClassCastException before the service runs. The second argument is used as the username
        // for both the fail and the success event.
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        LOGGER.debug("around approve, number of itemRefs: {}", itemRefs.size());
        // a *Fail event is dispatched when the advised method fails
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            dispatchFailEvent(itemRefs, (String) pjp.getArgs()[1]);
            throw throwable;
        }

        PublishingEvent event = new PublishingApproveEvent(itemRefs, (String) pjp.getArgs()[1]);
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.PublishingBusinessServiceImpl*.reject(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundReject(final ProceedingJoinPoint pjp) throws Throwable {
        ItemRefs itemRefs = (ItemRefs) pjp.getArgs()[0];
        LOGGER.debug("around reject, number of itemRefs: {}", itemRefs.size());
        // a *Fail event is dispatched when the advised method fails
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            dispatchFailEvent(itemRefs, (String) pjp.getArgs()[1]);
            throw throwable;
        }

        // The third argument is passed to the reject event alongside the refs and the username
        // from the second argument.
        PublishingEvent event = new PublishingRejectEvent(itemRefs, (String) pjp.getArgs()[1], (String) pjp.getArgs()[2]);
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

    /**
     * Used for approve and reject failures. An EventHandlerException from a synchronous handler is
     * logged with its message only and not rethrown. Other runtime exceptions are not caught here
     * and would propagate in place of the original throwable.
     */
    private void dispatchFailEvent(ItemRefs itemRefs, String username) {
        try {
            getEventDispatcher().dispatchEvent(new PublishingFailEvent(itemRefs, username));
        } catch (EventHandlerException ehe) {
            LOGGER.error(LogEvents.ERROR.DISPATCHING_ERROR_ITEM_REF, ehe.getMessage());
        }
    }

    /**
     * Used when the publishing process fails; it carries the collected UUID list in addition to
     * the refs.
     */
    private void dispatchFailEvent(ItemRefs itemRefs, List<String> uuidList, String username) {
        try {
            getEventDispatcher().dispatchEvent(new PublishingFailEvent(itemRefs, uuidList, username));
        } catch (EventHandlerException ehe) {
            LOGGER.error(LogEvents.ERROR.DISPATCHING_ERROR_ITEM_REF_UUID_LIST, ehe.getMessage());
        }
    }

    /**
     * Appends each item's UUID in list order. Duplicates are kept, and a null items list throws
     * NullPointerException at the loop.
     */
    private void addUuids(List<String> existingUuids, List<? extends Item> items) {
        for (Item item : items) {
            existingUuids.add(item.getUuid());
        }
    }


}
