/*
 * Provides the Soy function include(child), which on the server renders a child item of the
 * current container through its own handler and returns a placeholder for the output. The child's
 * map must carry a name and a preferences map; a "csr" preference whose value is "true" skips
 * server rendering. The current item is read from the request attribute "item", and the child map
 * is recorded in the request's closure map before the handler runs. In compiled JavaScript the
 * function always yields an empty string.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.presentation.handler.HandlerUtils;
import com.galdalor.portal.foundation.presentation.handler.ItemHandler;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyJavaRuntimeFunctionUtils;
import com.google.template.soy.tofu.SoyTofuException;
import com.google.template.soy.tofu.restricted.SoyTofuFunction;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Soy function for rendering jsp's in the widgets or widgets inside the widgets - where apropriate
 *
 */
@Singleton
public class IncludeFunction implements SoyTofuFunction, SoyJsSrcFunction {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(IncludeFunction.class);

    @Override
    public String getName() {
        return "include";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return ImmutableSet.of(1);
    }

    @Override
    public SoyData computeForTofu(List<SoyData> args) {

        // Server rendering is the default, and only a present csr preference can turn it off.
        boolean ssr = true;
        
        // The argument is a child's mapped data; a value that is not a SoyMapData fails this cast.
        SoyMapData child = (SoyMapData) args.get(0);
        
        String name = child.getString("name");
        
        SoyMapData propertyDefinitions = child.getMapData("preferences");        
        SoyMapData csrProperty = propertyDefinitions.getMapData("csr");
        
        // Boolean.valueOf ignores case, so "TRUE" also switches to client rendering, while any
        // other value, including a missing one, keeps server rendering.
        if(csrProperty != null) {
            String csrPropertyValue = csrProperty.getString("value");
            ssr = !Boolean.valueOf(csrPropertyValue);
        }
        
        if(ssr) {
            
            // The request's "item" attribute must be a BaseContainer that has a child with this
            // name.
            BaseContainer currentItem = (BaseContainer) ContextUtils.getCurrentRequest().getAttribute("item");
            Item childItem = currentItem.getChildByName(name);

            // Expects the closure map to exist already in this request; the key literal equals
            // ClosureMapper.CLOSURE_MAP.
            @SuppressWarnings("unchecked")
            Map<String, Object> closureMap = (Map<String, Object>) ContextUtils.getCurrentRequest().getAttribute(
                "com.galdalor.portal.foundation.presentation.closureMap");
            // Stored before the handler runs, so rendering the child can find this map by its name
            // instead of mapping it again.
            closureMap.put(name, child);
            
            ItemHandler handler = HandlerUtils.getHandler(childItem);

            try {
                // Any handler failure is logged and rethrown as SoyTofuException, which stops the
                // template render.
                handler.handle(childItem, false);
            } catch (Exception e) {
                LOGGER.error(LogEvents.ERROR.ERROR_COMPUTE_INCLUDE, childItem.getName(), e.getMessage(), e);
                throw new SoyTofuException("Can't render item " + childItem.getName() + ":" + e.getMessage(), e);
            }

            // The placeholder is built from the child's name and its handler type.
            String type = HandlerUtils.getType(handler);
            String placeHolder = HandlerUtils.generatePlaceHolder(childItem.getName(), type);

            return SoyJavaRuntimeFunctionUtils.toSoyData(placeHolder);
        } else {
            // Client-rendered children produce no server output here.
            return SoyJavaRuntimeFunctionUtils.toSoyData("");
        }

    }

    /**
     * Emits the JavaScript literal "" with top precedence, so include contributes nothing to
     * compiled client templates.
     */
    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        return new JsExpr("\"\"", Integer.MAX_VALUE);
    }
}
