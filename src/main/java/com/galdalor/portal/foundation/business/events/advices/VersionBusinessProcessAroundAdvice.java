package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.RestoreVersionEvent;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the restore and then announces it; the event is only sent when restoreVersion returns
 * normally.
 */
@Aspect
@Component
public class VersionBusinessProcessAroundAdvice extends AbstractAroundAdvice {

    /**
     * <p>
     * Around method for
     * {@link com.galdalor.portal.foundation.business.process.impl.VersionBusinessProcessImpl#restoreVersion()}
     * operations. Dispatches a
     * {@link com.galdalor.portal.foundation.business.events.impl.RestoreVersionEvent} on the event dispatcher when the
     * method completes
     * </p>
     * 
     * @param pjp
     *            the proceeding join point
     * @return Object
     * @throws Throwable
     *             Thrown by {@link ProceedingJoinPoint#proceed()}.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.process.impl.VersionBusinessProcessImpl*.restoreVersion(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
    public Object aroundExecutePublishingProcess(final ProceedingJoinPoint pjp) throws Throwable {
        // The first argument of restoreVersion is taken to be the link UUID; a different first
        // parameter would break this cast.
        Object result;
        final String linkUUID = (String) pjp.getArgs()[0];

        // If proceed throws, no event is dispatched and, with rollbackFor Throwable, the
        // transaction is rolled back.
        result = pjp.proceed();

        final RestoreVersionEvent event = new RestoreVersionEvent(linkUUID, getUsername());
        // Dispatched inside the same transaction as the restore, so a failure here also rolls the
        // restore back.
        getEventDispatcher().dispatchEvent(event);
        return result;
    }

}
