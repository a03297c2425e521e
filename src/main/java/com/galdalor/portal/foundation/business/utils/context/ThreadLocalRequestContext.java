package com.galdalor.portal.foundation.business.utils.context;

/**
 * Holds the {@link RequestContext} of the request that the current thread serves. The filters clear it when the
 * request ends.
 */
public final class ThreadLocalRequestContext {

    /**
     * Each thread has its own slot, so a context left uncleared on a pooled thread is seen by the
     * next request that thread serves.
     */
    private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>();

    private ThreadLocalRequestContext() {
    }

    /**
     * Gets the request context of the current thread, creating an empty one on first use.
     *
     * @return the request context of the current thread.
     */
    public static RequestContext getContext() {
        // No locking is needed, because get and set only touch the calling thread's own value.
        RequestContext requestContext = CONTEXT.get();
        if (requestContext == null) {
            requestContext = new RequestContextImpl();
            CONTEXT.set(requestContext);
        }
        return requestContext;
    }

    /**
     * Removes the request context of the current thread.
     */
    public static void clearContext() {
        // The next getContext on this thread then creates a new, empty context.
        CONTEXT.remove();
    }
}
