/*
 * Checks ItemStatemachine on widgets built by one helper that varies the context, the parent and
 * the owner. setState derives the state of a new item, and stateOf runs it and reads the resulting
 * state back. validateState checks an item against the item it extends and throws
 * FoundationStructureException on pairs that break the rules.
 */
package com.galdalor.portal.foundation.business.service.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Widget;

import org.junit.Test;

/**
 * The states a new item gets from where it is created, and the states an item may extend.
 */
public class ItemStatemachineTest {

    private final ItemStatemachine statemachine = new ItemStatemachine();

    @Test
    public void theStateOfANewItemFollowsItsScopeParentAndOwner() throws Exception {
        // [BBHOST] with no parent and no owner gives DEPLOYED, and the same item in context retail
        // gives ASSIGNED; a parent gives INSTANTIATED, an owner without a parent gives DEFINED,
        // and both together give PERSONALIZED.
        assertEquals(State.DEPLOYED, stateOf(widget("[BBHOST]", null, null)));
        assertEquals(State.ASSIGNED, stateOf(widget("retail", null, null)));
        assertEquals(State.INSTANTIATED, stateOf(widget("retail", "column", null)));
        assertEquals(State.DEFINED, stateOf(widget("retail", null, "42")));
        assertEquals(State.PERSONALIZED, stateOf(widget("retail", "column", "42")));
        try {
            // A [BBHOST] item with a parent is refused instead of being given a state.
            statemachine.setState(widget("[BBHOST]", "column", null));
            fail("a server catalog item has no parent");
        } catch (FoundationStructureException expected) {
            // rejected
        }
    }

    @Test
    public void aPageItemExtendsOnlyAPortalCatalogItem() throws Exception {
        Widget instance = widget("retail", "column", null);
        instance.setState(State.INSTANTIATED);
        Widget catalogItem = widget("retail", null, null);
        catalogItem.setState(State.ASSIGNED);
        instance.setExtendedItem(catalogItem);
        // An INSTANTIATED item extending an ASSIGNED one is accepted; the assertion here is that
        // no exception is thrown.
        statemachine.validateState(instance);

        // Only the extended item's state changes, so the rejection below comes from the DEPLOYED
        // state alone.
        catalogItem.setState(State.DEPLOYED);
        try {
            statemachine.validateState(instance);
            fail("an instance extends a server catalog item");
        } catch (FoundationStructureException expected) {
            // rejected
        }
        // An INSTANTIATED container as the extended item stands for an instance extending another
        // instance.
        Container container = new Container();
        container.setState(State.INSTANTIATED);
        instance.setExtendedItem(container);
        try {
            statemachine.validateState(instance);
            fail("an instance extends another instance");
        } catch (FoundationStructureException expected) {
            // rejected
        }
    }

    private State stateOf(Item item) throws FoundationStructureException {
        statemachine.setState(item);
        return item.getState();
    }

    /**
     * Builds a widget named weather with the given context, parent name and user id; when a parent
     * name is given, an INSTANTIATED container is attached as the parent item so the name and the
     * object agree.
     */
    private static Widget widget(String context, String parent, String userId) {
        Widget widget = new Widget();
        widget.setContextItemName(context);
        widget.setName("weather");
        widget.setParentItemName(parent);
        if (parent != null) {
            Container column = new Container();
            column.setState(State.INSTANTIATED);
            widget.setParentItem(column);
        }
        widget.setUserId(userId);
        return widget;
    }
}
