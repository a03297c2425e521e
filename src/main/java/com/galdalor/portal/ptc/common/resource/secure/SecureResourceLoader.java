/*
 * Wraps another resource loader and checks each path against an access decision manager before
 * delegating to it. Both operations ask the manager first, so a denied path never reaches the
 * wrapped loader. A denial is reported differently by each operation: the availability check logs
 * a warning and answers false, while loading throws an access-denied exception that carries the
 * path.
 */
package com.galdalor.portal.ptc.common.resource.secure;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceAccessDeniedException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.io.InputStream;

public class SecureResourceLoader implements ResourceLoader {

    private static final StrictLogger log = LoggerFactory.MP.logger(SecureResourceLoader.class);

    private final ResourceLoader resourceLoader;
    private final ResourceAccessDecisionManager resourceAccessDecisionManager;

    public SecureResourceLoader(ResourceLoader resourceLoader, ResourceAccessDecisionManager resourceAccessDecisionManager) {
        this.resourceLoader = resourceLoader;
        this.resourceAccessDecisionManager = resourceAccessDecisionManager;
    }

    @Override
    public boolean canLoadResourceFrom(String path) {
        // A denial short-circuits here, so the wrapped loader's own availability check is not
        // consulted.
        boolean allowedToLoad = resourceAccessDecisionManager.isAllowedToLoadFrom(path);
        if (!allowedToLoad) {
            log.warn(LogEvents.WARN.RESOURCE_BLACKLISTED , path);
            return false;

        }

        // Once access is allowed, the answer depends only on the wrapped loader, which may still
        // report false.
        return resourceLoader.canLoadResourceFrom(path);
    }

    @Override
    public InputStream loadResource(String path)
            throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException,
            ResourceAccessDeniedException {

        // The manager is asked again here rather than relying on an earlier canLoadResourceFrom
        // call, because callers may load without checking first.
        if (!resourceAccessDecisionManager.isAllowedToLoadFrom(path)) {
            ResourceAccessDeniedException accessDeniedException =
                new ResourceAccessDeniedException("loading the given resource is not allowed");
            // The path is attached to the exception so that handlers can report which resource was
            // refused.
            accessDeniedException.setResourcePath(path);

            throw accessDeniedException;
        }

        // Not-found, unreadable and illegal-path failures come from the wrapped loader unchanged.
        return resourceLoader.loadResource(path);
    }
}
