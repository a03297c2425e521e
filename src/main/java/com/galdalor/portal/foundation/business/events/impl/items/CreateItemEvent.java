/*
 * Describes an item creation in a context: the item as submitted and, optionally, the item as
 * stored. Its audit record, typed CREATE, is built from the submitted item through ItemEvent's
 * title helper.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Posted when an item is created.
 */
public class CreateItemEvent extends ItemEvent {

    private final String contextName;
    private final Item itemToBeCreated;
    private final Item storedItem;

    /**
     * Delegates with a null stored item, so getStoredItem returns null for events built this way.
     */
    public CreateItemEvent(String pContextName, Item pItemToBeCreated, String pUserName) {
        this(pContextName, pItemToBeCreated, null, pUserName);
    }

    public CreateItemEvent(
            String pContextName,
            Item pItemToBeCreated,
            Item pStoredItem,
            String pUserName) {
        super(pUserName);
        this.contextName = pContextName;
        this.itemToBeCreated = pItemToBeCreated;
        this.storedItem = pStoredItem;
    }

    public String getContextName() {
        return this.contextName;
    }

    public Item getItemToBeCreated() {
        return this.itemToBeCreated;
    }

    public Item getStoredItem() {
        return this.storedItem;
    }

    @Override
    public AuditEvent toAuditEvent() {
        // The name, title and type all come from itemToBeCreated, never storedItem; for a content
        // repository item the title is cut at the first space, so "Sales Archive" is audited as
        // "Sales".
        String title = getItemTitle(this.itemToBeCreated);

        return new AuditEvent(
                getUserName(),
                AuditEventType.CREATE,
                getContextName(),
                this.itemToBeCreated.getName(),
                title,
                this.itemToBeCreated.getType());
    }
}
