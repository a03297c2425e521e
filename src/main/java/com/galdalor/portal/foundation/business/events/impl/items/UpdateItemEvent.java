/*
 * Describes an item update in a context: the item name, the new item, the existing item and,
 * optionally, the stored item. Its single UPDATE audit record is built entirely from the existing
 * item, with the title read through ItemEvent's helper.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Posted when an item is updated.
 */
public class UpdateItemEvent extends ItemEvent {

    private final String contextName;
    private final String itemName;
    private final Item newItem;
    private final Item existingItem;
    private final Item storedItem;

    public UpdateItemEvent(
            String pContextName,
            String pItemName,
            Item pNewItem,
            Item pExistingItem,
            String pUserName) {
        // Delegates with a null stored item, so getStoredItem returns null for events built this
        // way.
        this(pContextName, pItemName, pNewItem, pExistingItem, null, pUserName);
    }

    public UpdateItemEvent(
            String pContextName,
            String pItemName,
            Item pNewItem,
            Item pExistingItem,
            Item pStoredItem,
            String pUserName) {
        super(pUserName);
        this.contextName = pContextName;
        this.itemName = pItemName;
        this.newItem = pNewItem;
        this.existingItem = pExistingItem;
        this.storedItem = pStoredItem;
    }

    public String getContextName() {
        return this.contextName;
    }

    public String getItemName() {
        return this.itemName;
    }

    public Item getNewItem() {
        return this.newItem;
    }

    public Item getExistingItem() {
        return this.existingItem;
    }

    public Item getStoredItem() {
        return this.storedItem;
    }

    @Override
    public AuditEvent toAuditEvent() {
        // Only existingItem feeds the record, so a changed name or title in newItem is audited
        // under the prior values; a null existingItem throws NullPointerException. With a content
        // repository titled "Team Space", the audited title is "Team".
        String title = getItemTitle(this.existingItem);

        return new AuditEvent(
                getUserName(),
                AuditEventType.UPDATE,
                getContextName(),
                this.existingItem.getName(),
                title,
                this.existingItem.getType());
    }
}
