/*
 * Builds the full delegating loader chain once, at construction, from a sibling class, a servlet
 * context and an optional web configuration, and forwards every ResourceLoader and
 * ExtendedResourceLoader call to it unchanged.
 */
package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * A default implementation of ExtendedResourceLoader, providing useful functionality to load resources.
 *
 *
 */
public class MasterResourceLoader implements ExtendedResourceLoader {

    private final ExtendedResourceLoader extendedResourceLoader;

    /**
     *
     * @param siblingClass
     * @param servletContext
     * @param webConfiguration may be null
     */
    public MasterResourceLoader(Class siblingClass, ServletContext servletContext, WebResourceLoaderConfiguration webConfiguration) {
        // A missing configuration becomes a default one whose useProxy is false, so web resources
        // are fetched without a proxy and the HttpClient provider never reads a null
        // configuration.
        if (webConfiguration == null) {
            webConfiguration = new WebResourceLoaderConfiguration();
        }
        extendedResourceLoader = ExtendedResourceLoaderFactory.createExtendedResourceLoader(siblingClass, servletContext, webConfiguration);
    }

    /**
     * Delegation adds no handling of its own; exceptions from the chain reach the caller as
     * thrown.
     */
    public String loadResourceAsString(String location) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException {
        return extendedResourceLoader.loadResourceAsString(location);
    }

    public boolean canLoadResourceFrom(String path) {
        return extendedResourceLoader.canLoadResourceFrom(path);
    }

    public InputStream loadResource(String path) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException {
        return extendedResourceLoader.loadResource(path);
    }

}
