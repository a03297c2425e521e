/*
 * Exercises the item model classes in memory, with no persistence. One test builds a page with
 * three containers and a widget, then checks parent names, child lookup, grouping by area and the
 * order of a tree walk. Another copies a locked widget into a different container and checks what
 * the copy keeps and drops. A third finds item types by name and handler bean names by state. The
 * named helper sets only context and name.
 */
package com.galdalor.portal.foundation.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTreeWalker;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The item tree of the portal model: containers hold children by name and area, a tree walk
 * reaches every item, copies move under a new parent, and item types and handlers are looked up
 * by name and state.
 */
public class ItemTreeTest {

    @Test
    public void containersHoldChildrenThatATreeWalkReaches() {
        Page page = named(new Page(), "home");
        Container left = named(new Container(), "left");
        // The area property groups children: left and footer share area "0" and right has area
        // "1".
        left.setProperty(new PropertyDefinition(Item.AREA_PROPERTY, new StringPropertyValue("0")));
        Container right = named(new Container(), "right");
        right.setProperty(new PropertyDefinition(Item.AREA_PROPERTY, new StringPropertyValue("1")));
        Container footer = named(new Container(), "footer");
        footer.setProperty(new PropertyDefinition(Item.AREA_PROPERTY, new StringPropertyValue("0")));
        Widget weather = named(new Widget(), "weather");
        // addChildItem also sets the child's parent name to the container's name, which the
        // assertions below rely on.
        page.addChildItem(left);
        page.addChildItem(right);
        page.addChildItem(footer);
        right.addChildItem(weather);

        assertEquals("home", left.getParentItemName());
        assertEquals("right", weather.getParentItemName());
        assertSame(right, page.getChildByName("right"));
        // getChildByName looks only at direct children, and weather is a grandchild of the page.
        assertNull(page.getChildByName("weather"));

        Map<String, List<Item>> byArea = page.getChildrenByArea();
        // Areas come out as "0" then "1", and left and footer in area "0" stay in the order they
        // were added.
        assertEquals(Arrays.asList("0", "1"), new ArrayList<String>(byArea.keySet()));
        assertEquals(Arrays.<Item>asList(left, footer), byArea.get("0"));

        final List<String> visited = new ArrayList<String>();
        // The walker calls execute once for each item it reaches, starting with the page itself.
        page.visit(new ItemTreeWalker(new ItemTreeWalker.ItemTreeWalkerContext() {
            @Override
            public void execute(Item pItem) {
                visited.add(pItem.getName());
            }
        }));
        // Depth first with each item before its children: right's child weather is visited before
        // footer, the next sibling.
        assertEquals(Arrays.asList("home", "left", "right", "weather", "footer"), visited);
    }

    @Test
    public void aCopyMovesUnderItsNewParentUnlockedAndRenamed() {
        Widget widget = named(new Widget(), "weather");
        widget.setParentItemName("left");
        widget.setUuid("uuid-1");
        widget.addLock();
        // title belongs to the widget itself, since its item name matches, while src carries
        // another item's name as an inherited property.
        PropertyDefinition own = new PropertyDefinition("title", new StringPropertyValue("Weather"));
        own.setItemName("weather");
        widget.setProperty(own);
        PropertyDefinition inherited = new PropertyDefinition("src", new StringPropertyValue("index.html"));
        inherited.setItemName("weather-definition");
        widget.setProperty(inherited);
        Container right = named(new Container(), "right");

        Widget copy = widget.cloneInto(right);

        assertSame(right, copy.getParentItem());
        assertEquals("right", copy.getParentItemName());
        // The copy gets a new name with the widget_ prefix instead of keeping weather.
        assertTrue(copy.getName().startsWith("widget_"));
        // The uuid is cleared and the lock is not copied, while the original stays locked.
        assertNull(copy.getUuid());
        assertFalse(copy.isLocked());
        assertTrue(widget.isLocked());
        // The widget's own property is moved to the copy's new name, and the inherited src
        // property is not copied.
        assertEquals(copy.getName(), copy.getPropertyDefinition("title").getItemName());
        assertNull(copy.getPropertyDefinition("src"));
    }

    @Test
    public void itemTypesAndHandlersAreFoundByNameAndState() {
        // fromString matches "ContentType" to CONTENTTYPE, matches the page's own type string to
        // PAGE and returns null for an unknown name.
        assertEquals(ItemType.CONTENTTYPE, ItemType.fromString("ContentType"));
        assertEquals(ItemType.PAGE, ItemType.fromString(new Page().getType()));
        assertNull(ItemType.fromString("folder"));

        Container container = new Container();
        // The handler bean depends on state: ASSIGNED selects the definition handler and
        // INSTANTIATED the instance handler.
        container.setState(State.ASSIGNED);
        assertEquals(Container.CONTAINER_DEFINITION_HANDLER, container.getItemHandlerBeanName());
        container.setState(State.INSTANTIATED);
        assertEquals(Container.CONTAINER_INSTANCE_HANDLER, container.getItemHandlerBeanName());

        // The value "TRUE" in upper case is read as a manageable area.
        container.setProperty(new PropertyDefinition(Container.MANAGEABLE_AREA_PROPERTY, new StringPropertyValue("TRUE")));
        assertTrue(container.isManageableArea());
    }

    private static <T extends Item> T named(T item, String name) {
        item.setContextItemName("retail");
        item.setName(name);
        return item;
    }
}
