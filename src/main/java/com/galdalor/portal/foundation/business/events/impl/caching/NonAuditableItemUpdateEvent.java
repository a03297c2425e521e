package com.galdalor.portal.foundation.business.events.impl.caching;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * Intended for non-auditable item update. This event does not carry the
 * 'auditable' aspect of an item update event.
 */
public class NonAuditableItemUpdateEvent extends Event {

	/**
	 * The item that was updated.
	 */
	private final Item item;

	/**
	 * Constructor.
	 * 
	 * @param pItem
	 *            The item that has been updated.
	 */
	public NonAuditableItemUpdateEvent(final Item pItem) {
		// The item is kept as given, with no null check, so listeners may receive a null item.
		this.item = pItem;
	}

	/**
	 * @return The item.
	 */
	public Item getItem() {
		return this.item;
	}
}
