/*
 * Pairs an Item with its list of rights and tracks three resolution flags: parents, extended item
 * and children. Each flag starts false and is set to true by its setter, with no way to clear it.
 * The item and the rights list reference are fixed at construction. The list itself is stored as
 * given, so changes made to it elsewhere show up here.
 */
package com.galdalor.portal.foundation.domain.export;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

public class ExportResolutionItem {

    private final Item item;

    private final List<Right<? extends Sid>> itemRights;

    private boolean parentsResolved;

    private boolean extendedItemResolved;

    private boolean childrenResolved;

    public ExportResolutionItem(Item item, List<Right<? extends Sid>> itemRights) {
        this.item = item;
        this.itemRights = itemRights;
    }

    public boolean isParentsResolved() {
        return parentsResolved;
    }

    public boolean isExtendedItemResolved() {
        return extendedItemResolved;
    }


    public boolean isChildrenResolved() {
        return childrenResolved;
    }

    /**
     * These setters take no argument and only ever set true, so a flag stays true for the life of
     * the object once marked.
     */
    public void setParentsResolved() {
        parentsResolved = true;
    }

    public void setExtendedItemResolved() {
        extendedItemResolved = true;
    }

    public void setChildrenResolved() {
        childrenResolved = true;
    }

    public Item getItem(){
        return item;
    }

    public List<Right<? extends Sid>> getItemRights(){
        return itemRights;
    }
}
