/*
 * Checks and assigns item lifecycle states. validateState compares an item's State with the State
 * of the item it extends against a fixed table of allowed pairs; on a mismatch it logs a warning
 * and throws FoundationStructureException. setState takes scope, user, portal and definition flags
 * from ItemStateHelper, rejects two server-scoped combinations and otherwise picks one of four
 * states. The only shared state is the static logger, so the two public methods carry no order
 * between calls.
 */
package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;

import java.text.MessageFormat;

/**
 * A statemachine that keeps track of the states of your items.
 */
public class ItemStatemachine {

	/**
	 * A single logger shared by all instances, used for the warning that precedes each thrown
	 * exception.
	 */
	private final static StrictLogger LOGGER = LoggerFactory.PS.logger(ItemStatemachine.class);

	/**
	 * This method validates the item's State against the state of the item it extends.
	 * 
	 * @param pItem
	 *            The item we want to validate
	 * @throws FoundationStructureException
	 *             if validation fails
	 */
	public void validateState(Item pItem) throws FoundationStructureException {
		// Items with no extended item pass unconditionally; the null check also guards the
		// getState call on the extended item. When an extended item exists, the item's own state
		// must be non-null, because equals is called on it.
		if (pItem.getExtendedItem() != null) {
			State itemState = pItem.getState();
			State extendedState = pItem.getExtendedItem().getState();
			// Allowed pairs (item state, then extended state): DEPLOYED needs DEPLOYED; ASSIGNED
			// needs ASSIGNED or DEPLOYED; INSTANTIATED needs ASSIGNED; PERSONALIZED needs
			// INSTANTIATED, ASSIGNED or DEFINED; DEFINED needs DEFINED, ASSIGNED or PERSONALIZED.
			// Any other item state is not checked.
			if (itemState.equals(State.DEPLOYED)) {
				if (!extendedState.equals(State.DEPLOYED)) {
					String exceptionString = createExceptionString(pItem, State.DEPLOYED);
					LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEPLOYED, pItem.getName(),
							exceptionString);
					throw new FoundationStructureException(exceptionString);
				}
			} else
			if (itemState.equals(State.ASSIGNED)) {
				if (!(extendedState.equals(State.ASSIGNED) || extendedState.equals(State.DEPLOYED))) {
					String exceptionString = createExceptionString(pItem, State.DEPLOYED, State.ASSIGNED);
					LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_ASSIGNED, pItem.getName(),
							exceptionString);
					throw new FoundationStructureException(exceptionString);
				}
			} else
			if (itemState.equals(State.INSTANTIATED)) {
				if (!extendedState.equals(State.ASSIGNED)) {
					String exceptionString = createExceptionString(pItem, State.ASSIGNED);
					LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_INSTANTIATED,
							pItem.getName(), exceptionString);
					throw new FoundationStructureException(exceptionString);
				}
			} else
			if (itemState.equals(State.PERSONALIZED)) {
				if (!(extendedState.equals(State.INSTANTIATED) || extendedState.equals(State.ASSIGNED) || extendedState
						.equals(State.DEFINED))) {
					String exceptionString = createExceptionString(pItem, State.INSTANTIATED, State.ASSIGNED,
							State.DEFINED);
					LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_PERSONALIZED,
							pItem.getName(), exceptionString);
					throw new FoundationStructureException(exceptionString);
				}
			} else
			if (itemState.equals(State.DEFINED)) {
				if (!(extendedState.equals(State.DEFINED) || extendedState.equals(State.ASSIGNED) || extendedState
						.equals(State.PERSONALIZED))) {
					String exceptionString = createExceptionString(pItem, State.DEFINED, State.ASSIGNED);
					LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEFINED, pItem.getName(),
							exceptionString);
					throw new FoundationStructureException(exceptionString);
				}
			}
		}
	}

	/**
	 * Sets the state according to {@link ItemStateHelper}.
	 * 
	 * @param pItem
	 *            The item we want to update the state
	 * @throws FoundationStructureException
	 *             if item has a parent and is in server scope, or is a user item in server scope
	 */
	public void setState(Item pItem) throws FoundationStructureException {
		// All four flags are computed before branching, so the order of the checks below decides
		// which rule wins.
		boolean isServerScope = ItemStateHelper.isServerScope(pItem);
		boolean isUserItem = ItemStateHelper.isUserItem(pItem);
		boolean isPortal = ItemStateHelper.isPortal(pItem);
		boolean isDefinition = ItemStateHelper.isDefinition(pItem);
		// Server scope is allowed only for definitions or portals. For example, a server-scoped
		// item that is neither fails here whatever isUserItem says.
		if (isServerScope && !isDefinition && !isPortal) {
			String itemDescription = getItemDescription(pItem);
			LOGGER.warn(LogEvents.WARN.ITEM_PARENT_ERROR, itemDescription);
			throw new FoundationStructureException("Item " + itemDescription + " cannot have parent and be in server scope.");
		} else if (isServerScope && isUserItem && !isPortal) {
			LOGGER.warn(LogEvents.WARN.USER_NOT_ALLOWED_TO_CUSTOMIZE, pItem.getContextItemName(), pItem.getName());
			throw new FoundationStructureException("User is not allowed to customize server scoped items. Context: " + pItem.getContextItemName() + ", Name: "
					+ pItem.getName());
		} else if (isServerScope) {
            // The server-scoped items left here are portals and non-user definitions, and all of
            // them become DEPLOYED.
            pItem.setState(State.DEPLOYED);
        } else if (isDefinition) {
            // Outside server scope, definitions get ASSIGNED, or DEFINED when user-owned, and
            // every other item gets INSTANTIATED, or PERSONALIZED when user-owned.
            if (isUserItem) {
                pItem.setState(State.DEFINED);
            } else {
                pItem.setState(State.ASSIGNED);
            }
        } else {
            if (isUserItem) {
                pItem.setState(State.PERSONALIZED);
            } else {
                pItem.setState(State.INSTANTIATED);
            }
        }
	}

	/**
	 * Joins the accepted states with " or ", with none after the last one. For example, (DEPLOYED,
	 * ASSIGNED) gives "DEPLOYED or ASSIGNED", and an empty argument list leaves the states part
	 * empty.
	 */
	private String createExceptionString(Item item, State... states) {
		StringBuilder statesStringBuilder = new StringBuilder();
		for (int i = 0; i < states.length; i++) {
			statesStringBuilder.append(states[i]);
			if (i != states.length - 1) {
				statesStringBuilder.append(" or ");
			}
		}

		return MessageFormat.format("Item {0} cannot extend Item which does not have state: {1}",
				getItemDescription(item), statesStringBuilder.toString());
	}

	/**
	 * Builds the bracketed identity used in every warning and exception message here. For example,
	 * context "shop", name "home" and uuid "a1" give "[shop-home, uuid=a1]"; MessageFormat writes
	 * a null argument as "null".
	 */
	private String getItemDescription(Item item) {
		return MessageFormat.format("[{0}-{1}, uuid={2}]", item.getContextItemName(), item.getName(), item.getUuid());
	}
	
}
