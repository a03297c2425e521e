/*
 * Resolves view names to ClosureView instances, giving each view the root resource reader, the
 * HTML parser and one shared compiled-template cache. The view URL is the configured prefix, the
 * view name and the suffix joined together.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

public class ClosureViewResolver extends UrlBasedViewResolver {

    private final transient ResourceReader resourceReader;

    private final transient HTMLParser htmlParser;

    private final transient Cache cache; 

    @Autowired
    public ClosureViewResolver(@Qualifier("rootResourceReader") ResourceReader pResourceReader,
            @Qualifier("htmlParserForHandler") HTMLParser pHtmlParser,
            @Qualifier("foundationCacheProvider") FoundationCacheProvider pFoundationCacheProvider) {

        this.resourceReader = pResourceReader;
        this.htmlParser = pHtmlParser;
        // One named cache is obtained here and shared by every view this resolver builds, so
        // compiled templates are reused across views and requests.
        this.cache = pFoundationCacheProvider.getOrCreateCache("serverSideClosureCache");
        // Fixes the view class at construction, so the base resolver always instantiates
        // ClosureView.
        setViewClass(requiredViewClass());
    }

    @Override
    protected Class<?> requiredViewClass() {
        return ClosureView.class;
    }

    @Override
    protected AbstractUrlBasedView buildView(String viewName) throws Exception {
        // The cast holds because the view class is fixed to ClosureView in the constructor.
        ClosureView view = (ClosureView) super.buildView(viewName);
        view.setResourceReader(this.resourceReader);
        view.setHtmlParser(this.htmlParser);
        view.setCache(this.cache);
        // Sets the URL explicitly from prefix, view name and suffix; for example prefix
        // "/templates/", name "list" and suffix ".soy" give "/templates/list.soy".
        view.setUrl(getPrefix() + viewName + getSuffix());
        return view;
    }
}
