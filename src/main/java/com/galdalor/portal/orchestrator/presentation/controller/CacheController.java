/*
 * Exposes one HTTP endpoint, DELETE /caches, which passes cache clearing to the injected
 * invalidation process and answers 204 No Content with no body. Any exception from that call is
 * turned into an ErrorMessage by the handlers inherited from BaseController.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.process.cacheinvalidation.CacheInvalidationBusinessProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A controller exposing the management of the application's internal caches.
 */
@Controller
public class CacheController extends BaseController {

    /**
     * Set once in the constructor and not reassigned afterwards. The qualifier selects the bean by
     * the name cacheInvalidationBusinessProcess.
     */
    private CacheInvalidationBusinessProcess cacheInvalidationBusinessProcess;

    /**
     * Constructor.
     *
     * @param cacheInvalidationBusinessProcess A <code>CacheInvalidationBusinessProcess</code>
     */
    @Autowired
    public CacheController(
            @Qualifier("cacheInvalidationBusinessProcess")
            final CacheInvalidationBusinessProcess cacheInvalidationBusinessProcess) {
        this.cacheInvalidationBusinessProcess = cacheInvalidationBusinessProcess;
    }

    /**
     * Clears the application's internal caches.
     */
    @RequestMapping(value = "/caches", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearCaches() {
        // This call runs within the request, so the 204 is sent only after it returns.
        cacheInvalidationBusinessProcess.invalidate();
    }

}
