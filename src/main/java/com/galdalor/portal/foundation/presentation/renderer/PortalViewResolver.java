package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;

/**
 * <P> Custom View resolver for Backbase Portal</P>
 * <P> Rather then perform a search for view name on every request, we first search our local cache.</P>
 *
 */
public class PortalViewResolver extends ContentNegotiatingViewResolver {

    /**
     * Map used to store views by name.
     */
    private ConcurrentMap<String, View> portalViewCache = new ConcurrentHashMap<String, View>();

    @Override
    public View resolveViewName(final String viewName, final Locale locale) throws Exception {
        // get request
        HttpServletRequest request = ContextUtils.getCurrentRequest();
        // get media type
        MediaType mediaType = getMediaTypes(request).get(0);
        // build cache key (viewName_mediaType_locale)
        String cacheKey = viewName + '_' + mediaType + '_' + locale;
        // find cached view
        View view = this.portalViewCache.get(cacheKey);
        // if view not found, create new
        if (view == null) {
            // resolve name
            View newView = super.resolveViewName(viewName, locale);
            // no resolver knows the name: nothing to cache (the map takes no null values)
            if (newView == null) {
                return null;
            }
            // set view to previously cached value if available or the new one
            view = this.portalViewCache.putIfAbsent(cacheKey, newView);
            // if view was not already cached
            if (view == null) {
                view = newView;
            }
        }
        // The cache never evicts, so it grows with every distinct name, media type and locale
        // combination.
        return view;
    }
}
