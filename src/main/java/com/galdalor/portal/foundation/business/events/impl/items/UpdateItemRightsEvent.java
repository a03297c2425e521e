/*
 * Describes a change to an item's access rights in a context: the rights before, the rights being
 * applied and the existing item. It becomes one audit record typed PERMISSIONS, built from that
 * item through ItemEvent's title helper.
 */
package com.galdalor.portal.foundation.business.events.impl.items;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import org.springframework.security.acls.model.Sid;

/**
 * Whenever an item's rights are updated an event of this class will be posted.
 * 
 */
public class UpdateItemRightsEvent extends ItemEvent {

	private final String contextName;
	private final String itemName;
	/**
	 * The wildcard over Spring Security's Sid lets one list mix principal and granted authority
	 * rights; both lists are kept as passed in.
	 */
	private final List<Right<? extends Sid>> oldRights;
	private final List<Right<? extends Sid>> updateRights;
	private final Item existingItem;

	public UpdateItemRightsEvent(String pContextName, String pItemName,
			String pUserName,
			List<Right<? extends Sid>> pOldRights,
			List<Right<? extends Sid>> pUpdateRights,
			Item pExistingItem) {
		super(pUserName);
		this.oldRights = pOldRights;
		this.updateRights = pUpdateRights;
		this.contextName = pContextName;
		this.itemName = pItemName;
		this.existingItem = pExistingItem;
	}

	public List<Right<? extends Sid>> getOldRights() {
		return oldRights;
	}

	public List<Right<? extends Sid>> getUpdateRights() {
		return updateRights;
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
		// Neither rights list enters the record; only the existing item's name, title and type do,
		// so the record shows that rights changed on an item but not which rights.
		String title = getItemTitle(existingItem);
		return new AuditEvent(getUserName(),AuditEventType.PERMISSIONS, getContextName(), this.existingItem.getName(), title, this.existingItem.getType());
	}
	
}
