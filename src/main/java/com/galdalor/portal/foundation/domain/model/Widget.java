package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Widget extends Item {
    /**
     * The Widget ItemType.
     */
    public static final ItemType ITEM_TYPE = ItemType.WIDGET;

    /**
     * The property that defines the widget chrome.
     */
    public static final String CHROME_PROPERTY = "widgetChrome";

    /**
     * The Widget Definition Handler Constant.
     */
    public static final String WIDGET_DEFINITION_HANDLER = "widgetDefinitionHandler";

    /**
     * The Widget Instance Handler Constant.
     */
    public static final String WIDGET_INSTANCE_HANDLER = "widgetInstanceHandler";

    /**
     * Create a new Widget.
     */
    public Widget() {
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return WIDGET_DEFINITION_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return WIDGET_INSTANCE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "widgetTransformer";
    }

    /**
     * Gets the URI for this Widget. For example:<em>/portals/p1/widgets/widget1</em>.
     *
     * <p>If the contextItemName of this Widget is <em>p1</em> and the name of this
     * Widget is <em>widget1</em>.
     *
     * @return the relative path of this Widget
     */
    @Override
    public URI getURI() {
        return URI.create("/portals/" + super.getContextItemName() + "/widgets/"
                + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    /**
     * @return The widget area.
     */
    public String getArea() {
        // Falls back to an empty string, not null, when no area property is set.
        return getProperty("area", "");
    }

    /**
     * Gets the folder part of the source location of this widget.
     *
     * @return the root folder of the source location, or null if there is none
     */
    public String getRootFolder() {
        String folder = null;
        String sourceLoc = getSourceProperty(); // May be null
        if (sourceLoc != null) {
            // Take the folder using the last '/'
            folder = sourceLoc.substring(0, sourceLoc.lastIndexOf('/'));
        }
        return folder;
    }

    /**
     * Creates a new instance of Widget.
     *
     * @return new Widget instance
     */
    @Override
    public Item createNewInstance() {
        return new Widget();
    }

    @Override
    public void visit(Visitor visitor) {
        // The base item is visited before the widget-specific callback, so visitors see generic
        // data first.
        super.visit(visitor);
        visitor.visitWidget(this);
    }

    /**
     * Gets the widget chrome.
     *
     * @return the widget chrome as string instance
     */
    @XmlTransient
    public String getWidgetChrome() {
        Map<String, PropertyDefinition> properties = getProperties();
        PropertyDefinition chromeProperty = properties.get(CHROME_PROPERTY);
        if (chromeProperty == null) {
            return null;
        }
        // Returns the stored internal string of the property, which may itself be null.
        return chromeProperty.getValue().getInternalValue();
    }

    /**
     * Sets the widget chrome.
     *
     * @param chromeLocation widget chrome string instance
     */
    public void setWidgetChrome(String chromeLocation) {
        // Replaces any existing chrome property, and a null location is stored as a value too.
        this.setProperty(new PropertyDefinition(CHROME_PROPERTY, new StringPropertyValue(chromeLocation)));
    }
}
