/*
 * Audits portal operations by wrapping the portal create, update, delete and rights-update service
 * methods with around advice. Each advice reads its arguments by position, builds an item event,
 * dispatches it through the inherited event dispatcher, and only then proceeds with the
 * intercepted call and returns its result. Because the event goes out before proceeding, the
 * stored portal that the update, delete and rights advice load through portalDao shows its state
 * before the change. The current username from the base class is recorded in every event.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.items.CreateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemRightsEvent;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Aspect
@Component
public class PortalBusinessServiceAroundAdvice extends AbstractAroundAdvice {

    /**
     * Loads the stored portal by name so the update, delete and rights-update events carry the
     * state before the operation.
     */
    @Autowired
    private PortalDao portalDao;

    /**
     * Dispatch a create event for the portal to be created, then proceed with the create
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.createPortal(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundCreatePortal(ProceedingJoinPoint pjp) throws Throwable {
        // The first argument must be the Portal being created; any other type makes this cast
        // throw before the service runs.
        Portal portalToBeCreated = (Portal) pjp.getArgs()[0];
        // The portal's own name is passed as the first event argument.
        CreateItemEvent event = new CreateItemEvent(portalToBeCreated.getName(), portalToBeCreated, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return pjp.proceed();
    }

    /**
     * Dispatch an UpdateItemEvent with the new and the existing portal, then proceed with the update
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updatePortal(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundUpdate(ProceedingJoinPoint pjp) throws Throwable {
        // Argument order is the portal name, then the new portal.
        String portalName = (String) pjp.getArgs()[0];
        Portal newPortal = (Portal) pjp.getArgs()[1];
        Portal existingPortal = portalDao.getByName(portalName);
        // The portal name fills both of the first two event arguments.
        UpdateItemEvent event = new UpdateItemEvent(portalName, portalName, newPortal, existingPortal, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return pjp.proceed();
    }

    /**
     * Loads the stored portal, dispatches a DeleteItemEvent carrying it, then proceeds with the
     * delete.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deletePortal(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundDelete(ProceedingJoinPoint pjp) throws Throwable {
        String portalName = (String) pjp.getArgs()[0];
        Portal existingPortal = portalDao.getByName(portalName);
        DeleteItemEvent event = new DeleteItemEvent(portalName, portalName, existingPortal, getUsername());
        getEventDispatcher().dispatchEvent(event);
        return pjp.proceed();
    }

    /**
     * Dispatch an update rights event with the parameters passed, the old rights and the existing
     * portal for reference, then proceed with the update
     */
    @Around("execution(void com.galdalor.portal.foundation.business.service.impl.*.updateRightsForPortal(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundUpdateRightsForItem(ProceedingJoinPoint pjp) throws Throwable { // NOSONAR
        String portalName = (String) pjp.getArgs()[0];
        // The second argument holds the requested rights; the raw cast is not checked against the
        // element type.
        List<Right<? extends Sid>> updateRights = (List) pjp.getArgs()[1];

        Portal existingPortal = portalDao.getByName(portalName);
        // Reading the rights before proceeding captures the rights as they stood before the
        // update.
        List<Right<? extends Sid>> oldRights = getSecurityHelper().getRightsForItem(existingPortal);
        UpdateItemRightsEvent rightsEvent = new UpdateItemRightsEvent(portalName, portalName, getUsername(),
                oldRights, updateRights, existingPortal);

        /*Dispatch the event*/
        getEventDispatcher().dispatchEvent(rightsEvent);
        // The pointcut matches only void methods, so this returns null.
        return pjp.proceed();
    }

}
