/*
 * Adapts Item to itself so that reading from XML can change the item's state, while writing leaves
 * the item untouched.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Set the state of unmarshalled Items to ASSIGNED.
 *   
 */
public class PortalItemStateSetterAdapter extends XmlAdapter<Item, Item> { 
    
    @Override
    public Item unmarshal(Item item) throws Exception {
        // The same Item object is changed in place and returned, not a copy.
        item.setState(State.ASSIGNED);
        return item;
    }

    @Override
    public Item marshal(Item item) throws Exception {
        return item;
    }
}
