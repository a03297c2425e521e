package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Defines a page as extension of a container.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@SuppressWarnings("PMD.LongVariable")
public class Page extends BaseContainer {

    public static final ItemType ITEM_TYPE = ItemType.PAGE;

    public static final Page EMPTY_PAGE = null;

    /**
     * Page handler identifier
     */
    public static final String PAGE_DEFINITION_HANDLER = "pageDefinitionHandler";

    public static final String PAGE_INSTANCE_HANDLER = "pageInstanceHandler";

    /**
     * Creates a new Page-type item
     */
    public Page() {
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return PAGE_DEFINITION_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return PAGE_INSTANCE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "pageTransformer";
    }

    @Override
    public URI getURI() {
        // Builds "/portals/{contextItemName}/pages/{name}"; a page named "home" in portal "retail"
        // gives "/portals/retail/pages/home". Names are not encoded, so characters illegal in a
        // URI make URI.create throw.
        return URI.create("/portals/" + super.getContextItemName() + "/pages/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    /**
     * Determines if the current page is a master page.
     * 
     * @return <code>True</code> if the state of the current page is
     *         {@link State#ASSIGNED}.
     */
    public boolean isMasterPage() {
        // Master pages are recognised only by state, so changing a page's state to or from
        // ASSIGNED changes this answer.
        return this.getState() == State.ASSIGNED;
    }

    @Override
    public Item createNewInstance() {
        return new Page();
    }

    @Override
    public void visit(Visitor visitor) {
        // The superclass visit runs first, so container-level visiting happens before visitPage
        // sees this page.
        super.visit(visitor);
        visitor.visitPage(this);
    }
    
    @Override
    public Map<String, PropertyDefinition> getProperties() {
        // Returns a fresh map ordered by the "order-N" view hint; changes to it do not reach the
        // stored property definitions.
        ArrayList<PropertyDefinition> sortedList = new ArrayList<PropertyDefinition>(
                getPropertyDefinitions().values());
        Collections.sort(sortedList, new ValueComparator());
        Map<String, PropertyDefinition> sortedMap = new LinkedHashMap<String, PropertyDefinition>();
        for (PropertyDefinition definition : sortedList) {
            // Definitions sharing a name collapse to one entry, the later one in sorted order
            // winning.
            sortedMap.put(definition.getName(), definition);
        }
        return sortedMap;
    }

    /**
     * Orders properties by their view hint order number; a missing hint counts as order 0.
     */
    private static final class ValueComparator implements Comparator<PropertyDefinition> {
        
        private static final Pattern PATTERN = Pattern.compile("order-([0-9]*)");

        /**
         * Reads the number following "order-" in the view hint of the property,
         * or 0 when there is none.
         */
        private int getOrder(PropertyDefinition property) {
            // Matching is case-insensitive because the hint is lowercased first; a null hint would
            // throw here, so compare only calls this when the hint is non-null.
            Matcher matcher = PATTERN.matcher(property.getViewHint().toLowerCase());
            if (matcher.find()) {
                // "order-" followed by no digits yields an empty group, which makes
                // Integer.valueOf throw NumberFormatException; digits beyond int range throw too.
                return Integer.valueOf(matcher.group(1));
            }
            return 0;
        }

        @Override
        public int compare(PropertyDefinition left, PropertyDefinition right) {
            int prop1 = (left.getViewHint() != null) ? this.getOrder(left) : 0;
            int prop2 = (right.getViewHint() != null) ? this.getOrder(right) : 0;

            return (prop1 < prop2) ? -1 : ((prop1 == prop2) ? 0 : 1);
        }
    }

}
