package com.galdalor.portal.foundation.presentation.renderer.ginclude;

/**
 * An IncludeRequest is the abstraction of a 'g:include' that is sent to the server.
 */
public interface IncludeRequest {
    /**
     * Decides how the include is resolved: locally, by a remote call, or proxied through the
     * server.
     */
    IncludeRequestType getIncludeRequestType();

    /**
     * Internal reflects a local request, that will not be sent to the server.
     * EXTERNAL is a remote request, done to another URL.
     * PROXY is a remote request done from the server to the remote URL specified.
     */
    enum IncludeRequestType { INTERNAL, EXTERNAL, PROXY };
}
