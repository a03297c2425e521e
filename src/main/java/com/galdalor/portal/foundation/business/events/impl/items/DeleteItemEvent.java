/*
 * Describes an item deletion in a context, holding both the given item name and the existing item.
 * Its DELETE audit record is built from the existing item, and a repository id can be attached
 * after construction.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public class DeleteItemEvent extends ItemEvent {

    private static final long serialVersionUID = -6622147702839878908L;

    private final String contextName;

    private final String itemName;

    private final Item existingItem;
    /**
     * The only mutable field: it stays null until setRepositoryId is called and does not enter the
     * audit record.
     */
    private String repositoryId;

    /**
     * @param pContextName the id of the portal repository that the item exists in.
     */
    public DeleteItemEvent(String pContextName, String pItemName, Item pExistingItem, String pUserName) {
        super(pUserName);
        this.contextName = pContextName;
        this.itemName = pItemName;
        this.existingItem = pExistingItem;
    }

    public String getContextName() {
        return this.contextName;
    }

    public String getItemName() {
        return this.itemName;
    }

    public Item getExistingItem() {
        return this.existingItem;
    }

    @Override
    public AuditEvent toAuditEvent() {
        // Name, title and type are read from existingItem, not from itemName, so existingItem must
        // be non-null or this throws NullPointerException.
        String title = getItemTitle(this.existingItem);
        return new AuditEvent(
                getUserName(),
                AuditEventType.DELETE,
                getContextName(),
                this.existingItem.getName(),
                title,
                this.existingItem.getType());
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
