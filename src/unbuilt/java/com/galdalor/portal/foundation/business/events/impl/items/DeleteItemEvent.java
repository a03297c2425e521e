/*
 * Holds the context name, item name and existing item for one item deletion made by a user, and
 * turns them into a DELETE audit record.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public class DeleteItemEvent extends ItemEvent {

  /**
   * Kept alongside existingItem; the audit record reads the name from existingItem instead.
   */
  private final String contextName;
  private final String itemName;
  private final Item existingItem;

  public DeleteItemEvent(
      final String pContextName,
      final String pItemName,
      final Item pExistingItem,
      final String pUserName) {

    super(pUserName);
    contextName = pContextName;
    itemName = pItemName;
    existingItem = pExistingItem;
  }

  public String getContextName() {
    return contextName;
  }

  public String getItemName() {
    return itemName;
  }

  public Item getExistingItem() {
    return existingItem;
  }

  @Override
  public AuditEvent toAuditEvent() {
    // The audit record takes its name and type from existingItem, not from itemName, so
    // existingItem must not be null here.
    String title = getItemTitle(existingItem);
    return new AuditEvent(
        getUserName(),
        AuditEventType.DELETE,
        getContextName(),
        existingItem.getName(),
        title,
        existingItem.getType());
  }
}
