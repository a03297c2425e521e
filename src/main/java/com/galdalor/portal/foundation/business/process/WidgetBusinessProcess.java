package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Widget;

import java.io.InputStream;
import java.util.List;

/**
 * Widget process; CRUD comes from ItemBusinessProcess bound to Widget.
 */
public interface WidgetBusinessProcess extends ItemBusinessProcess<Widget> {

    /**
     * Reads preference definitions from a widget descriptor stream for the source item.
     */
    List<PropertyDefinition> copyWidgetPreferences(final Item p_source, final InputStream p_wDesc);

    /**
     * Overload that takes the preferences as a String instead of a stream.
     */
    List<PropertyDefinition> copyWidgetPreferences(final Item p_source, final String p_preferences);

    /**
     * Parse the preference descriptor for an assigned chrome.
     * 
     * @param p_preferenceDescriptor
     *            the widget preference descriptor.
     * @return the allowed chrome of the widget.
     */
    String[] getWidgetChromes(final InputStream p_preferenceDescriptor);
}
