package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.service.WidgetLoaderBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.galdalor.portal.foundation.presentation.util.FilterDefinitionBuilder;
import com.galdalor.portal.foundation.presentation.util.SorterDefinitionBuilder;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * Abstract base implementation for the different gmodel renderer
 * implementations. It uses Mustache as the framework of choice for the view.
 * Implementations should extend this afterwards to keep the code
 * maintainable and to prevent copy paste code.
 */
public abstract class AbstractGModelRenderer implements RegistryElement<String> {

    private static final String ATTR_FIELD_NAME = "name";
    private static final String ATTR_OPERATOR = "operator";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_PORTAL_UID = "portalUid";
    private static final String ATTR_OBJECT_TYPE = "objectType";

    @Autowired
    private WidgetLoaderBusinessService widgetLoaderBusinessService;

    private final Cache cache;

    private final ResourceReader resourceReader;

    public AbstractGModelRenderer(
            @Qualifier("foundationCacheProvider") final FoundationCacheProvider foundationCacheProvider, @Qualifier("rootResourceReader") final ResourceReader resourceReader) {
        // All renderers share the "widgetChromeStaticCache" cache, so compiled templates are keyed
        // by template URL across renderers.
        this.cache = foundationCacheProvider.getOrCreateCache("widgetChromeStaticCache");
        this.resourceReader = resourceReader;
    }

    /**
     * Rendering method that should be implemented by the abstract definition
     * for specific implementations.
     *
     * @param dynamicContent the {@link DynamicContent} that contains the Dynamic Model lookup
     *                       definition.
     * @param item           the {@link Item} that has the {@link DynamicContent} as Widget.
     * @param pOut           the {@link Writer} to which the model will be written.
     * @throws java.io.IOException   if something goes wrong while writing to the {@link Writer}
     * @throws ItemNotFoundException if the item for the view wasn't found
     */
    public abstract void render(DynamicContent dynamicContent, Item item, Writer pOut)
            throws IOException, ItemNotFoundException;

    /**
     * Fetches the Mustache template from the cache or the {@link ResourceReader}.
     * If there is no value in the cache a new instance will be made and put in the {@link Cache}.
     *
     * @param templateUrl if available use the url.
     * @return an fully initialised instance of the Mustache template.
     * @throws java.io.IOException if the reader can not be read from.
     */
    public Template getMustacheTemplate(final String templateUrl) throws IOException {
        Template mustacheTemplate = null;
        // The cache is read only when it is non-null, but the put below has no such check.
        if (cache != null) {
            final Cache.ValueWrapper valueWrapper = cache.get(templateUrl);
            if (valueWrapper != null) {
                mustacheTemplate = (Template) valueWrapper.get();
            }
        }
        if (mustacheTemplate == null) {
            // Partials resolve next to the including template: for "a/b/page.html", partial "row"
            // loads "a/b/row.html".
            final String parentTemplateContext = getParentTemplateContext(templateUrl);
            // defaultValue("") makes missing template variables render as empty text instead of
            // failing.
            final Mustache.Compiler compiler = Mustache.compiler().defaultValue("").withLoader(new Mustache.TemplateLoader() {
                @Override
                public Reader getTemplate(String name) throws Exception {
                    return getTemplateReader(parentTemplateContext + "/" + name + ".html");
                }
            });
            mustacheTemplate = compiler.compile(getTemplateReader(templateUrl));
            cache.put(templateUrl, mustacheTemplate);
        }
        return mustacheTemplate;
    }

    /**
     * Returns the part before the last slash, or "" when there is no slash, so partials then
     * resolve as "/name.html".
     */
    private String getParentTemplateContext(String contextUrl) {
        final int lastIdxOfSlash = contextUrl.lastIndexOf("/");
        return contextUrl.substring(0, lastIdxOfSlash != -1 ? lastIdxOfSlash : 0);
    }

    /**
     * Resolves the URL through the resource reader and loads its whole content into memory as a
     * string.
     */
    protected Reader getTemplateReader(final String templateUrl) throws IOException {
        final Resource templateResource = resourceReader.resolve(new CanonicalPath(templateUrl));
        return new StringReader(widgetLoaderBusinessService.fetchResource(templateResource));
    }

    /**
     * Returns true for an empty list; a single non-static item makes the whole model non-static.
     */
    protected boolean isModelStatic(List<Item> items) {
        boolean isStatic = true;
        for (Item item : items) {
            if (!item.getItemCacheMetaData().isStatic()) {
                isStatic = false;
                break;
            }
        }
        return isStatic;
    }


    /**
     * Returns the template url property for the gmodel renderer.
     *
     * @param dynamicContent the site dynamic content.
     * @param item           containing the dynamic content.
     * @return the containing template url.
     */
    public String getTemplateUrl(DynamicContent dynamicContent, Item item) {
        final List<Map<String, String>> params = dynamicContent.getParams(
                QualifiedName.G_TEMPLATE);
        // Only the first g:template parameter is used; any others are ignored.
        if (params != null && StringUtils.hasText(params.get(0).get(ATTR_VALUE))) {
            String templateUrl = VariableResolver.resolveVariables(params.get(0).get(ATTR_VALUE), item);
            // A URL containing the $(contextRoot) placeholder has the context root stripped so it
            // resolves through the resource reader.
            if (templateUrl.contains("$(contextRoot)")) {
                templateUrl = FoundationUrlUtils.stripContextRoot(templateUrl);
            }
            return templateUrl;
        } else {
            // Thrown when there is no g:template parameter or its value is blank.
            throw new FoundationRuntimeException(
                    "the g:template child element doesn't have the required [" + ATTR_VALUE + "] attribute; "
                            + "XPath to element in question: []"
            );
        }
    }

    /**
     * Returns the filter properties for the gmodel renderer.
     *
     * @param dynamicContent the site dynamic content.
     * @param item           containing the dynamic content.
     * @return the filter definition, empty if not present.
     */
    public Filter getFilter(DynamicContent dynamicContent, Item item) {
        // Each g:filter parameter adds one definition; with no g:filter parameters the filter is
        // returned empty.
        final Filter filter = new Filter();
        final List<Map<String, String>> params = dynamicContent.getParams(
                QualifiedName.G_FILTER);
        if (params != null) {
            for (Map<String, String> param : params) {
                final String fieldName = param.get(ATTR_FIELD_NAME);
                final String comparisonParameter = param.get(ATTR_OPERATOR);
                final String valueToCompare = param.get(ATTR_VALUE);

                // All three attributes are required, and only the value has its variables resolved
                // against the item.
                if (fieldName != null && comparisonParameter != null && valueToCompare != null) {
                    filter.addFilterDefinition(FilterDefinitionBuilder
                            .buildFilterDefinition(fieldName, comparisonParameter,
                                    VariableResolver.resolveVariables(valueToCompare, item)));
                } else {
                    throw new FoundationRuntimeException("The g:filter child element doesn't have the required [" + ATTR_FIELD_NAME
                            + "] , [" + ATTR_OPERATOR + "] , [" + ATTR_VALUE + "] attributes.");
                }
            }
        }
        return filter;
    }


    /**
     * Returns a {@link Sorter} object that can be used to sort the items.
     *
     * @param dynamicContent of an item
     * @return Sorter object containing all sorting fields including the sorting order
     */
    public Sorter getSorter(DynamicContent dynamicContent) {
        final Sorter sorter = new Sorter();

        final List<Map<String, String>> params = dynamicContent.getParams(
                QualifiedName.G_SORTER);

        if (params != null) {
            for (Map<String, String> param : params) {
                final String fieldName = param.get(ATTR_FIELD_NAME);
                final String sortingParameter = param.get(ATTR_OPERATOR);

                if (fieldName != null && sortingParameter != null) {
                    // parameter is always ASC, unless it is specified as dsc
                    SorterDefinition.SortingParameter sortingParam = SorterDefinition.SortingParameter.ASC;
                    // Only "dsc" in any letter case gives DESC; every other operator value sorts
                    // ascending.
                    if (sortingParameter.equalsIgnoreCase("dsc")) {
                        sortingParam = SorterDefinition.SortingParameter.DESC;
                    }
                    sorter.addSorterDefinition(SorterDefinitionBuilder.buildFilterDefinition(fieldName, sortingParam));
                } else {
                    throw new FoundationRuntimeException("The g:sorter child element doesn't have the required [" + ATTR_FIELD_NAME
                            + "] and [" + ATTR_OPERATOR + "] attributes.");
                }
            }
        }

        return sorter;
    }

    /**
     * Returns the portal uid property for the gmodel renderer.
     *
     * @param dynamicContent the site dynamic content.
     * @param item           containing the dynamic content.
     * @return the containing portal uid.
     */
    public String getPortalName(DynamicContent dynamicContent, Item item) {
        // Falls back to the item's context item name when the portalUid parameter resolves to
        // blank.
        String portalName = VariableResolver.resolveVariables(dynamicContent.getParameterValue(
                QualifiedName.G_PARAM, ATTR_PORTAL_UID), item);
        if (!StringUtils.hasText(portalName)) {
            portalName = item.getContextItemName();
        }
        return portalName;
    }

    /**
     * Returns the objectType property for the gmodel renderer.
     *
     * @param dynamicContent the site dynamic content.
     * @param item           containing the dynamic content.
     * @return the containing object type.
     */
    public String getObjectType(DynamicContent dynamicContent, Item item) {
        // The objectType attribute may contain variables resolved against the item.
        final String attribute = dynamicContent.getAttribute(ATTR_OBJECT_TYPE);
        return VariableResolver.resolveVariables(attribute, item);
    }

    protected ResourceReader getResourceReader() {
        return resourceReader;
    }
}
