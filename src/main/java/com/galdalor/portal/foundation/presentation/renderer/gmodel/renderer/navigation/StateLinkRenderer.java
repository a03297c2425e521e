/*
 * Renders links that each switch one dynamic state slot of the current URL to another value, with
 * the output produced by a Soy template. render first looks for exactly one placeholder in the
 * item's "current_url2state" property and writes nothing if it cannot find one. With a
 * placeholder, it builds a context holding direction, current, the list of states, a map from each
 * state to its link and the item's mapped values, then loads and compiles the template named by
 * g:template and writes the result. StateLinkBuilder builds each link from a request attribute, so
 * every link is null when no servlet request has been injected.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.commons.utils.Url2StateUtil;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.galdalor.portal.foundation.presentation.renderer.closure.ClosureMapper;
import com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.AbstractGModelRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * G:model renderer responsible for rendering dynamic state links to a page.
 *
 * The actual output to the writer is delegated to a soy template.
 */
public class StateLinkRenderer extends AbstractGModelRenderer {
    /**
     * Holds the single key "stateLink" returned by getKeys, wrapped as unmodifiable so callers
     * cannot change it.
     */
    private static final Set<String> KEYS;
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(StateLinkRenderer.class);

    /**
     * Optional injection: when no request is available, resolveStateLink returns null links and
     * the renderer still runs.
     */
    @Autowired(required = false)
    private transient HttpServletRequest servletRequest;

    /**
     * Supplies the dynamic state link identifier that StateLinkBuilder uses to split the request
     * URI into its static part and its state part.
     */
    private final ApplicationConfiguration applicationConfiguration;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("stateLink");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Creates a new instance.
     */
    @Autowired
    public StateLinkRenderer(@Qualifier("foundationCacheProvider") FoundationCacheProvider pFoundationCacheProvider,
                             ApplicationConfiguration pApplicationConfig,
                             @Qualifier("rootResourceReader") ResourceReader pResourceReader) {
        super(pFoundationCacheProvider, pResourceReader);
        applicationConfiguration = pApplicationConfig;
    }

    @Override
    public void render(DynamicContent gmodel, Item item, Writer writer) throws IOException, ItemNotFoundException {
        // The item's url2state mapping decides which state slot the links replace; if the property
        // is missing, nothing is written.
        PropertyDefinition rawStateProperty = item.getPropertyDefinitions().get("current_url2state");
        String placeholder = findPlaceholder(rawStateProperty);
        // The placeholder is null when the property is absent or has zero or several placeholders,
        // and in that case only a warning, if any, is produced.
        if (placeholder != null) {
            final Map<String, Object> context = buildRenderingContext(gmodel, item, placeholder);
            final String templateUrl = getTemplateUrl(gmodel, item);
            final String templateName = resolveParameter(gmodel, item, "templateName");
            final String result = renderTemplate(templateUrl, templateName, context);
            writer.write(result);
        }
    }

    @Override
    public String getTemplateUrl(DynamicContent dynamicContent, Item item) {
        final List<Map<String, String>> params = dynamicContent.getParams(QualifiedName.G_TEMPLATE);
        // Only the first g:template entry is used. Its value may contain variables, which are
        // resolved against the item.
        if (params != null && StringUtils.hasText(params.get(0).get("value"))) {
            String templateUrl = VariableResolver.resolveVariables(params.get(0).get("value"), item);
            // A URL containing $(contextRoot) has the context root stripped, so it can be read as
            // a resource path.
            if (templateUrl.contains("$(contextRoot)")) {
                templateUrl = FoundationUrlUtils.stripContextRoot(templateUrl);
            }
            return templateUrl;
        }
        // Thrown when there are no g:template params or when the first one has a blank value.
        throw new FoundationRuntimeException("the g:param child element doesn't have the required [value] attribute; "
                + "XPath to element in question: [" + "]");
    }

    private String renderTemplate(String templateUrl, String templateName, Map<String, Object> context) throws IOException {
        // The template is read and compiled again on every render, and its URL also serves as the
        // file name in the Soy file set.
        final String template = getResourceReader().readAsString(new CanonicalPath(templateUrl));
        final SoyFileSet sfs = new SoyFileSet.Builder().add(template, templateUrl).build();
        final SoyTofu soyTofu = sfs.compileToTofu();
        final SoyTofu.Renderer renderer = soyTofu.newRenderer(templateName);
        renderer.setData(context);
        return renderer.render();
    }

    private String findPlaceholder(PropertyDefinition rawStateProperty) {
        String result = null;
        if (rawStateProperty != null) {
            final List<String> placeholders =
                    Url2StateUtil.findPlaceholders(rawStateProperty.getValue().getInternalValue());
            final int size = placeholders.size();
            // Exactly one placeholder is required because each link replaces a single state
            // position; the wrong count is logged.
            if (size == 0 || size > 1) {
                LOGGER.warn(LogEvents.WARN.WRONG_STATE_LINK_MAPPING, size);
            } else {
                result = placeholders.get(0);
            }
        }
        return result;
    }

    private Map<String, Object> buildRenderingContext(DynamicContent dynamicContent, Item item,
                                                      String placeholder) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("direction", resolveParameter(dynamicContent, item, "direction"));
        paramsMap.put("current", resolveParameter(dynamicContent, item, "current"));

        final String states = resolveParameter(dynamicContent, item, "states");
        // States arrive as one pipe-separated string, so "open|closed" becomes [open, closed] and
        // a link is built for each entry; a blank value gives an empty list.
        final List<String> statesList = splitStates(states);
        paramsMap.put("statesList", statesList);
        // Duplicate states collapse into a single map entry, because the map is keyed by state.
        paramsMap.put("states", resolveStateLinks(statesList, placeholder));
        ClosureMapper mapper = new ClosureMapper();
        // The item is visited by a ClosureMapper, so the template can read its values as a map
        // under "item".
        item.visit(mapper);
        paramsMap.put("item", mapper.getMap());
        return paramsMap;
    }

    private List<String> splitStates(final String states) {
        List<String> statesList = new ArrayList<String>();
        if (StringUtils.hasText(states)) {
            final String[] splitStates = states.split("\\|");
            statesList.addAll(Arrays.asList(splitStates));
        }
        return statesList;
    }

    private Map<String, String> resolveStateLinks(final List<String> statesList, String position) {
        final Map<String, String> statesToLinks = new HashMap<String, String>();
        for (String state : statesList) {
            statesToLinks.put(state, resolveStateLink(state, position));
        }
        return statesToLinks;
    }

    private String resolveParameter(DynamicContent dynamicContent, Item item, String name) {
        String parameterValue = dynamicContent.getParameterValue(QualifiedName.G_PARAM, name);
        // Item values are substituted into the raw g:param value before it is returned.
        return VariableResolver.resolveVariables(parameterValue, item);
    }

    private String resolveStateLink(String state, String position) {
        if (servletRequest != null) {
            final String requestUri = getRequestUri();
            // The placeholder, such as g3, sets the position. If the URI's state part is a/b,
            // state x at g3 gives the states a, b, x; positions that are not set keep their
            // current value or become "_".
            final String stateLink = new StateLinkBuilder(requestUri,
                    applicationConfiguration.getDynamicStateLinkIdentifier()).setAt(position, state).toString();
            return stateLink;
        }
        // without a request there is no source to build the link from
        return null;
    }

    private String getRequestUri() {
        // url2StateUri takes precedence over originalRequestUri. If neither attribute is set, the
        // builder receives null and the link becomes "#".
        String requestUri = (String) servletRequest.getAttribute("url2StateUri");
        if (requestUri == null) {
            // no url2state uri was set, fall back to the original request uri
            requestUri = (String) servletRequest.getAttribute("originalRequestUri");
        }
        return requestUri;
    }

    /**
     * Lets a request be supplied directly when it has not been autowired.
     */
    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }
}
