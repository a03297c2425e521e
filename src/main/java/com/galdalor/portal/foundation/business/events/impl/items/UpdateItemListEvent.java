package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.MultiAuditable;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an event tied to a list of items being updated in a repository. One audit event is
 * produced per existing item.
 */
public class UpdateItemListEvent extends Event implements MultiAuditable {

    private final String userName;
    private final String contextName;
    private final List<Item> existingItems;
    private final List<Item> deltaItems;

    /**
     * Construct this list update event.
     * 
     * @param pUserName
     *            the username of the user triggering the update
     * @param pContextName
     *            the context where the update is taking place
     * @param pExistingItems
     *            the starting items that will be added to in the update
     * @param pDeltaItems
     *            the items that will be used for adding to the update
     */
    public UpdateItemListEvent(
            String pUserName,
            String pContextName,
            List<Item> pExistingItems,
            List<Item> pDeltaItems) {
        this.userName = pUserName;
        this.contextName = pContextName;
        this.existingItems = pExistingItems;
        this.deltaItems = pDeltaItems;
    }

    /**
     * @return context of the update
     */
    public String getContextName() {
        return this.contextName;
    }

    /**
     * @return the starting items that will be added to in the update
     */
    public List<Item> getExistingItems() {
        return this.existingItems;
    }

    /**
     * @return the items that will be used for adding to the update
     */
    public List<Item> getDeltaItems() {
        return this.deltaItems;
    }

    @Override
    public List<AuditEvent> toAuditEvents() {
        List<AuditEvent> events = new ArrayList<AuditEvent>();

        // Only the existing items are audited; deltaItems does not appear in any record. A null
        // list throws here, and an empty one yields no records.
        for (Item existingItem : this.existingItems) {
            AuditEvent userEvent =
                    new AuditEvent(
                            this.userName,
                            AuditEventType.UPDATE,
                            getContextName(),
                            existingItem.getName(),
                            getItemTitle(existingItem),
                            existingItem.getType());
            events.add(userEvent);
        }

        return events;
    }

    /**
     * This differs from ItemEvent.getItemTitle: it reads the internal value and never trims
     * content repository titles at the first space, because this class extends Event, not
     * ItemEvent.
     */
    private String getItemTitle(Item item) {
        String title = null;
        BasePropertyValue property = item.getProperty("title");
        if (property != null) title = property.getInternalValue();
        return title;
    }
}
