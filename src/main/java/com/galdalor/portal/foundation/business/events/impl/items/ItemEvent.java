/*
 * Base for item events: holds the acting user's name, requires each subclass to produce a single
 * audit record, and offers a shared way to read an item's title for those records.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import org.apache.commons.lang.StringUtils;

public abstract class ItemEvent extends Event implements Auditable {

    private final String userName;

    public ItemEvent(String pUserName) {
        super();
        this.userName = pUserName;
    }

    public String getUserName() {
        return this.userName;
    }

    @Override
    public abstract AuditEvent toAuditEvent();

    /**
     * Returns the item's title property; for content repositories only the part before the first space.
     */
    protected String getItemTitle(Item item) {
        // The title is null when the item has no "title" property; otherwise the value is cast to
        // String.
        String title = null;
        if (item.getProperty("title") != null) {
            title = (String) item.getProperty("title").getValue();
            // For content repository items only the text before the first space is kept: "Main
            // Portal Repo" becomes "Main", while a title with no space is returned whole.
            if (item.getItemType().equals(ItemType.CONTENTREPOSITORY)) {
                title = StringUtils.substringBefore(title, " ");
            }
        }
        return title;
    }
}
