package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.comparators.ItemAreaComparator;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An item that holds child items (portals, pages, containers and links). The children are not
 * persisted with the container: they are the items whose parentItemName names this container, and
 * are attached when an item tree is built.
 */
public abstract class BaseContainer extends Item {

    /**
     * This list is never reassigned; setChildren copies into it. getChildren therefore never
     * returns null, and earlier references stay valid.
     */
    private List<Item> children = new ArrayList<Item>();

    /**
     * Returns the child items of this container.
     *
     * @return the children, never null
     */
    @XmlElementWrapper(name = "children")
    @XmlElementRefs({@XmlElementRef(type = Page.class), @XmlElementRef(type = Container.class),
            @XmlElementRef(type = Widget.class), @XmlElementRef(type = Link.class)})
    public List<Item> getChildren() {
        return children;
    }

    /**
     * Sets the child items of this container.
     *
     * @param pChildren the children
     */
    public void setChildren(final List<Item> pChildren) {
        // Replaces the list in place, so references taken earlier through getChildren see the new
        // children.
        if (pChildren == this.children) {
            // Without this guard, clear() would empty the very list about to be added back, and
            // every child would be lost.
            return;
        }
        this.children.clear();
        // Passing null leaves the container with no children.
        if (pChildren != null) {
            this.children.addAll(pChildren);
        }
    }

    /**
     * Adds a child item: the child is linked to this container by name and appended to the
     * children.
     *
     * @param childItem the child item
     */
    @Override
    public void addChildItem(final Item childItem) {
        // A null child is ignored silently.
        if (childItem != null) {
            super.addChildItem(childItem);
            // Duplicates are not checked, so the same child added twice appears twice.
            children.add(childItem);
        }
    }

    /**
     * Returns the first child with the given name.
     *
     * @param pName the name of the child
     * @return the child, or null when no child has that name
     */
    public Item getChildByName(final String pName) {
        for (Item child : children) {
            // A null name never matches, not even a child whose name is null.
            if (pName != null && pName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Groups the children by their area property (see {@link ItemAreaComparator#getArea(Item)}).
     * The areas and the children in each area keep the order of the children.
     *
     * @return a new map from area to the children in that area
     */
    public Map<String, List<Item>> getChildrenByArea() {
        Map<String, List<Item>> childrenByArea = new LinkedHashMap<String, List<Item>>();
        for (Item child : children) {
            // LinkedHashMap accepts a null key, so a null area still forms its own group.
            String area = ItemAreaComparator.getArea(child);
            List<Item> childrenInArea = childrenByArea.get(area);
            if (childrenInArea == null) {
                childrenInArea = new ArrayList<Item>();
                childrenByArea.put(area, childrenInArea);
            }
            childrenInArea.add(child);
        }
        return childrenByArea;
    }

    /**
     * Sorts the children in place; children that compare equal keep their order.
     *
     * @param pComparator the order to sort by
     */
    public void reorderChildren(final Comparator<? super Item> pComparator) {
        // Collections.sort is stable. A null comparator sorts by natural order, which throws
        // ClassCastException unless the children are Comparable.
        Collections.sort(children, pComparator);
    }

    /**
     * @return true if this container holds at least one child
     */
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public void visit(final Visitor visitor) {
        // The Item-level visit runs first, then visitBaseContainer. Subclasses call their own
        // visit method after this.
        super.visit(visitor);
        visitor.visitBaseContainer(this);
    }
}
