package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.renderer.content.ContentRenderer;
import com.galdalor.portal.foundation.presentation.renderer.structuredcontent.StructuredContentResolver;
import com.galdalor.portal.foundation.presentation.util.structuredcontent.InvalidStructuredContentInstanceFormatException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("contentTemplateRenderer")
public class ContentTemplateRendererImpl implements ContentTemplateRenderer {

    private static final Pattern DOT = Pattern.compile("\\.");
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentTemplateRendererImpl.class);
    private final ResourceReader resourceReader;
    private final ContentRenderer contentRenderer;
    private final LinkBusinessService linkBusinessService;
    private final ItemBusinessService<Widget> widgetBusinessService;
    private final StructuredContentResolver structuredContentResolver;
    private static final String CONTENT_PREFIX = "contentRef.";
    private static final String LINKS_PREFIX = "linkRef.";

    /**
     * Constructor of this component.
     *
     * @param pResourceReader the resource reader
     * @param pWidgetBusinessService the widget business service
     * @param pLinkBusinessService the link business service
     * @param contentRenderer the content renderer
     * @param structuredContentResolver the structured content resolver
     */
    @Autowired
    public ContentTemplateRendererImpl(@Qualifier("rootResourceReader") ResourceReader pResourceReader,
                                       @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
                                       LinkBusinessService pLinkBusinessService,
                                       ContentRenderer contentRenderer,
                                       StructuredContentResolver structuredContentResolver) {
        widgetBusinessService = pWidgetBusinessService;
        resourceReader = pResourceReader;
        linkBusinessService = pLinkBusinessService;
        this.contentRenderer = contentRenderer;
        this.structuredContentResolver = structuredContentResolver;
    }

    /**
     * Renders the template found at the given path.
     * <p/>
     * The model is built from the input model and the properties of the given item, with content and link
     * references resolved. If no template path is given, the <code>templateUrl</code> entry of the model is used.
     * The template is rendered twice against the model and the result is cleaned up.
     *
     * @param itemUUID the UUID of the item whose properties are added to the model, may be null
     * @param templatePath the path of the template, may be null
     * @param contextItemName the name of the item relevant to the rendering process
     * @param inputModel the input model map that gets enriched with additional properties
     * @return the rendered template
     * @throws Exception if anything goes wrong
     */
    @Override
    public String render(String itemUUID, String templatePath, String contextItemName,
            Map<String, String> inputModel) throws Exception {
        // Item properties are merged into the model before the template path is resolved, so
        // templateUrl may come from an item preference.
        Map<String, Object> outputModel = resolveModel(itemUUID, contextItemName, inputModel);

        if (templatePath == null) {
            if (!outputModel.containsKey("templateUrl")) {
                LOGGER.debug("Required widget preference missing: templateUrl, uuid:" + itemUUID);
                throw new FoundationDataException("Required widget preference missing: templateUrl");
            }
            // An explicit templatePath always wins over the templateUrl model entry.
            templatePath = outputModel.get("templateUrl").toString();
        }
        String template = resourceReader.readAsString(new CanonicalPath(templatePath));
        String contentTemplateResponse = contentRenderer.renderTemplate(outputModel, template);
        // A second pass renders any template syntax produced by the first pass, such as markup
        // taken from property values.
        String secondResponse = this.contentRenderer.renderTemplate(outputModel, contentTemplateResponse);
        return contentRenderer.cleanHtml(secondResponse);
    }

    /**
     * Resolves the given model and returns a generified model map for rendering. The given model map gets enriched
     * - the {@link Item} properties get added to the model
     * - links and content references get resolved and replaced by the resolved entities
     *
     * @param itemUID the UUID of the current item, may be null if not relevant
     * @param contextItemName the name of the current item, may be null if not relevant
     * @param modelMap the map containing the data that is currently available
     * @return the resolved model for use with a rendering framework
     */
    private Map<String, Object> resolveModel(String itemUID, String contextItemName, Map<String, String> modelMap)
            throws ItemNotFoundException, InvalidStructuredContentInstanceFormatException {
        Map<String, Object> resolvedModel = new HashMap<String, Object>();
        // The caller's map is copied, so item properties never end up in it, and the cache key
        // built from it stays stable.
        Map<String, String> modelMapCopy = new HashMap<String, String>(modelMap);

        // copy all the properties of the item into the model by adding to preference list
        if (itemUID != null) {
            Item item = widgetBusinessService.getItemByUuid(itemUID, false);
            for (PropertyDefinition property : item.getPropertyDefinitions().values()) {

                BasePropertyValue propertyValue = property.getValue();

                // Properties without a value are skipped; existing model entries take precedence
                if (propertyValue != null) {
                    // Non-string properties get their type as a prefix: a "boolean" property
                    // "show" becomes key "boolean.show", and the dot later nests it as show inside
                    // map "boolean".
                    String paramKey = "";
                    if (!propertyValue.getType().equalsIgnoreCase("string")) {
                        paramKey += propertyValue.getType() + ".";
                    }
                    paramKey += property.getName();

                    // Input model entries take precedence over item properties with the same key.
                    if (!modelMapCopy.containsKey(paramKey)) {
                        modelMapCopy.put(paramKey, propertyValue.getInternalValue());
                    }
                }
            }
        }

        // now it's safe to iterate over all properties including the copied ones
        // - resolve content or link references
        // - copy property values into the resolved map
        for (Map.Entry<String, String> entry : modelMapCopy.entrySet()) {
            String prefixedPropertyName = entry.getKey();
            String propertyValue = entry.getValue();
            // "contentRef.x" and "linkRef.x" resolve to objects stored under "x"; every other key
            // is split on dots into nested maps.
            if (prefixedPropertyName.startsWith(CONTENT_PREFIX)) {
                resolveContentItem(contextItemName, resolvedModel, prefixedPropertyName, propertyValue);
            } else if (prefixedPropertyName.startsWith(LINKS_PREFIX)) {
                resolveLinkItem(resolvedModel, prefixedPropertyName, propertyValue);
            } else {
                resolveProperty(resolvedModel, prefixedPropertyName, propertyValue);
            }
        }
        return resolvedModel;
    }

    private void resolveLinkItem(Map<String, Object> pResolvedModel, String pPrefixedPropertyName,
                                 String pPropertyValue) {
        // The raw link UUID stays under its prefixed key, so the template still has the reference
        // if resolution fails.
        pResolvedModel.put(pPrefixedPropertyName, pPropertyValue);
        //remove linkRef prefix
        String propertyName = pPrefixedPropertyName.substring(LINKS_PREFIX.length());
        try {
            Link link = linkBusinessService.getItemByUuid(pPropertyValue, false);
            pResolvedModel.put(propertyName, link);
        } catch (ItemNotFoundException infe) {
            LOGGER.debug("Could not resolve Link {}", pPropertyValue);
        } catch (AccessDeniedException ade) {
            LOGGER.debug("User has no access to the link");
        }
    }

    private void resolveContentItem(String contextItemName, Map<String, Object> resolvedModel,
            String prefixedPropertyName, String propertyValue)
            throws ItemNotFoundException, InvalidStructuredContentInstanceFormatException {
        //remove contentRef prefix
        String propertyName = prefixedPropertyName.substring(CONTENT_PREFIX.length());
        // resolve the referenced structured content
        if (StringUtils.hasText(propertyValue)) {
            resolvedModel.put(propertyName, structuredContentResolver.recursivelyResolve(contextItemName,
                    propertyValue, 3));
        }
    }

    private void resolveProperty(Map<String, Object> resolvedModel, String propertyName, String propertyValue) {
        // For example, "contextItem.name" yields the parts ["contextItem", "name"].
        String[] nameParts = DOT.split(propertyName);
        addPartsToModel(resolvedModel, nameParts, 0, propertyValue);
    }

    /**
     * Extends the given model with its corresponding (maybe nested) properties. It adds maps to
     * the model whenever there are dots in the name. <code>contextItem.name</code> results in a map
     * <code>contextItem</code> containing the element <code>name</code>.
     *
     * @param model model to be extended
     * @param parts parts of the nested property, separated by a dot (".")
     * @param index index of the currently processed part
     * @param value value to be set
     */
    @SuppressWarnings("unchecked")
    private void addPartsToModel(Map<String, Object> model, String[] parts, int index, String value) {
        if (index == parts.length - 1) {
            // The first value set wins; because HashMap iteration order is undefined, which
            // duplicate wins is not fixed.
            if (model.get(parts[index]) == null) {
                model.put(parts[index], value);
            }
        } else {
            Object subModel = model.get(parts[index]);
            if (subModel instanceof Map) {
                addPartsToModel((Map<String, Object>) subModel, parts, index + 1, value);
            } else {
                // If a prefix already holds a plain value, such as "a"="x" before "a.b", the
                // nested value is dropped silently.
                if (subModel == null) {
                    Map<String, Object> newSubModel = new HashMap<String, Object>();
                    model.put(parts[index], newSubModel);
                    addPartsToModel(newSubModel, parts, index + 1, value);
                }
            }
        }
    }

}
