package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.impl.items.DeleteLinkEvent;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateLinkevent;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Both advices run only after the intercepted method returns normally; a thrown exception
 * dispatches no event.
 */
@Aspect
@Component
/**
 * This class handles Link (Item relationship) Event by aspect oriented programming
 * <p/>
 * Two events are dispatched on link:<br/>
 * <ol>
 * <li>Update: after an update method of the link business service returns</li>
 * <li>Delete: after a delete method of the link business service returns</li>
 * </ol>
 */
public class LinkBusinessServiceAdvice extends AbstractAroundAdvice {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkBusinessServiceAdvice.class);

    /**
     * Create or update link statuses
     */
    @AfterReturning("execution(* com.galdalor.portal.foundation.business.service.impl.LinkBusinessServiceImpl.update*(..))")
    public void signalLinkUpdate() {
        LOGGER.debug("signalLinkUpdate()");
        getEventDispatcher().dispatchEvent(new UpdateLinkevent());
    }

    /**
     * Delete link statuses
     */
    @AfterReturning("execution(* com.galdalor.portal.foundation.business.service.ItemBusinessService+.delete*(..)) "
            + "&& target(com.galdalor.portal.foundation.business.service.impl.LinkBusinessServiceImpl)")
    public void signalLinkDelete() {
        LOGGER.debug("signalLinkDelete()");
        getEventDispatcher().dispatchEvent(new DeleteLinkEvent());
    }
}
