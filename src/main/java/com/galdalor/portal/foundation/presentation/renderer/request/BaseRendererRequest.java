package com.galdalor.portal.foundation.presentation.renderer.request;

/**
 * Base of the requests that renderer resolvers build for renderer services.
 */
public class BaseRendererRequest {

    /**
     * Null until setContextPath is called; no default is applied.
     */
    private String contextPath;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(final String pContextPath) {
        this.contextPath = pContextPath;
    }
}
