package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.presentation.util.SpringBeanProvider;

import java.util.List;

/**
 * Provides Utility methods for Item Handler.
 *
 */
public final class HandlerUtils {

	/**
	 * ITEM_TYPE_VIEW - The Constant defining type is a view.
	 */
    public static final String ITEM_TYPE_VIEW = "_view";

    /**
     * ITEM_TYPE_CHROME - The Constant defining type is a chrome html document.
     */
    public static final String ITEM_TYPE_CHROME = "_chrome";

    /**
     * ITEM_TYPE_WIDGET - The Constant defining type is a widget.
     */
    public static final String ITEM_TYPE_WIDGET = "_widget";

    /**
     * MUSTACHE_PROPERTY_VALUE - The Constant holding the mustache property value.
     */
    public static final String MUSTACHE_PROPERTY_VALUE = "MUSTACHE";

    /**
     * Private Constructor - HandlerUtils.
     */
    private HandlerUtils() { // No Action.
    }

    /**
     * Get Handler for Items - Widget/ View.
     *
     * @param item - Item for which handler is to be identified.
     * @return - Handler for the Item.
     */
    public static ItemHandler getHandler(final Item item) {
        /*
         * Resolve the ItemHandler for the given Item.
         */
        if (item.getProperty("TemplateName") == null) {
            // An item without a TemplateName property, or with an unrecognised one, is rendered as
            // a view.
            return SpringBeanProvider.getSpringViewHandler();
        } else if ("Standard_Widget".equals(item.getProperty("TemplateName").getInternalValue())) {
            return SpringBeanProvider.getBackbaseWidgetHandler();
        } else if ("W3C_Widget".equals(item.getProperty("TemplateName").getInternalValue())) {
            return SpringBeanProvider.getW3CWidgetHandler();
        } else {
            return SpringBeanProvider.getSpringViewHandler();
        }
    }

    /**
     * Get the type of Item Handler.
     *
     * @param handler - Handler for Item Rendering.
     * @return - Type of Item Handler.
     */
    public static String getType(final ItemHandler handler) {
        String type = ITEM_TYPE_VIEW;
        // Widget handlers produce chrome, so their placeholder suffix is _chrome; every other
        // handler gets _view.
        if (handler instanceof BackbaseWidgetHandler
                || handler instanceof W3CWidgetHandler) {
            type = ITEM_TYPE_CHROME;
        }
        return type;
    }

    /**
     * Generate Place-holder String for given Item and Item Type.
     *
     * @param itemName - Item Name.
     * @param itemType - Type of Item.
     *
     * @return - Place-Holder String generated for the given Item.
     */
    public static String generatePlaceHolder(final String itemName,
            final String itemType) {
        // The id combines name and type suffix, matching the render map keys set by
        // AbstractWidgetHandler, for example "w1" becomes id "w1_widget".
        return "<g:placeholder id=\""
                + itemName
                + itemType
                + "\" />";
    }

    /**
     * Gets the child item of a container based on its name.
     *
     * @param parent the container
     * @param id - name of the child item
     * @return Item found in the container
     * @throws Exception if no child item has the given name
     */
    public static Item getChildItem(final BaseContainer parent,
            final String id) throws Exception {
        Item rv = null;
        List<Item> children = parent.getChildren();
        // The first child whose name matches wins; names are compared exactly, and a null id never
        // matches.
        for (Item item : children) {
            if (item.getName().equals(id)) {
                rv = item;
                break;
            }
        }
        // The lookup never returns null; a missing child always throws.
        if (null == rv) {
            throw new Exception("item with id: " + id
                    + " was not found in parent: " + parent.getName());
        }
        return rv;
    }

}
