/*
 * Declares fetching a Spring Resource as a String, a caching fetch variant, and a cache-clearing
 * call.
 */
package com.galdalor.portal.foundation.business.service;

import java.io.IOException;

import org.springframework.core.io.Resource;

public interface WidgetLoaderBusinessService {
    
    String fetchResource(final Resource resource) throws IOException;
    
    String fetchAndCacheResource(final Resource resource) throws IOException;
    
    void clearCache();
    
}
