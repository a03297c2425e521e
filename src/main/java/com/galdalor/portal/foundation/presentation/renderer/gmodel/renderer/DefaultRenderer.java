/*
 * Renders a list of items for a dynamic-content widget. It resolves the object type, tree depth,
 * portal name, filter and sorter from the widget's parameters, then asks the item business process
 * for matching items. It marks the content static only when every returned item is static. The
 * list goes into a model map under the lowercased object type plus "s" and is written through the
 * cached Mustache template named by the widget's g:template parameter. It is registered under the
 * key "default".
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class is a simple {@link AbstractGModelRenderer} implementation that
 * looks up the items of the configured object type and renders them with
 * the configured Mustache template.
 */
public class DefaultRenderer extends AbstractGModelRenderer {
    /**
     * Registry keys this renderer answers to; a single, unmodifiable entry "default".
     */
    private static final Set<String> KEYS;

    private final ItemUtilsBusinessProcess itemUtilsBusinessProcess;

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("default");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }


    @Autowired
    public DefaultRenderer(final ItemUtilsBusinessProcess pItemUtilsBusinessProcess,
                           @Qualifier("foundationCacheProvider") final FoundationCacheProvider pFoundationCacheProvider,
                           @Qualifier("rootResourceReader") final ResourceReader pResourceReader) {
        super(pFoundationCacheProvider, pResourceReader);
        this.itemUtilsBusinessProcess = pItemUtilsBusinessProcess;
    }

    @Override
    public void render(final DynamicContent pDynamicContent, final Item pItem, final Writer pOut)
            throws IOException, ItemNotFoundException {
        final String objectType = getObjectType(pDynamicContent, pItem);
        // The depth parameter may contain variables resolved against the item; a non-numeric
        // result makes Integer.parseInt throw NumberFormatException.
        final String depth = VariableResolver.resolveVariables(
                pDynamicContent.getParameterValue(QualifiedName.G_PARAM, "depth"), pItem);
        // -1 is what the lookup gets when no depth is given.
        int searchTreeDepth = -1;
        if (StringUtils.isNotEmpty(depth)) {
            searchTreeDepth = Integer.parseInt(depth);
        }
        final String portalName = getPortalName(pDynamicContent, pItem);
        final Filter filter = getFilter(pDynamicContent, pItem);
        final Sorter pSorter = getSorter(pDynamicContent);

        // An empty result counts as static, because isModelStatic starts from true and finds no
        // item to reject.
        List itemsToBeRendered = itemUtilsBusinessProcess.getItemsForItemType(objectType, portalName, searchTreeDepth, filter, pSorter);
        // the content is marked static only if all rendered items are static

        pDynamicContent.setStatic(isModelStatic(itemsToBeRendered));

        final Map<String, List> map = new HashMap<String, List>();
        // Example: objectType "Article" stores the list under "articles", which is the section
        // name the template iterates.
        map.put(StringUtils.lowerCase(objectType) + "s", itemsToBeRendered);
        // getTemplateUrl throws FoundationRuntimeException when g:template has no value; the
        // compiled template is cached per URL, so repeat renders skip compilation.
        final Template modelTemplate = getMustacheTemplate(getTemplateUrl(pDynamicContent, pItem));
        modelTemplate.execute(map, pOut);
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
