/*
 * Checks and assigns item lifecycle states. validateState compares an item's state with the state
 * of the item it extends. When that pair isn't permitted, it logs a warning and throws
 * FoundationStructureException. setState derives the state from the server-scope, user-item,
 * portal and definition checks of ItemStateHelper. The class keeps no state besides the shared
 * static logger. Its private helpers build the bracketed item description and the "or"-joined list
 * of expected states used in messages.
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
 * Validates whether an item's state is allowed (valid).
 * 
 * All items with parents are checked if their states match the parent's state.
 * 
 */
public class ItemStatemachine {
    
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemStatemachine.class);
    
    /**
     * Validates if the state of the item is compatible with the state of its parent.
     * 
     * The validation is only performed when the item has a parent.
     * 
     * The allowed combinations depend only on the current item's state.
     * 
     * @param pItem
     */
    public void validateState(Item pItem) throws FoundationStructureException {
        
        // Only items with an extended item are checked; with none, any state passes.
        if (pItem.getExtendedItem() != null) {
            
            State itemState = pItem.getState();
            State extendedState = pItem.getExtendedItem().getState();
            
            // A DEPLOYED item may only extend a DEPLOYED item, so a DEPLOYED item over an ASSIGNED
            // one fails here.
            if (itemState.equals(State.DEPLOYED) && !extendedState.equals(State.DEPLOYED)) {
                // The message lists the accepted extended states, giving "Item [ctx-name, uuid=id]
                // cannot extend Item which does not have state: DEPLOYED".
                String exceptionString = createExceptionString(pItem, State.DEPLOYED);
                LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEPLOYED,
                        new Object[]{pItem.getName(), exceptionString});
                throw new FoundationStructureException(exceptionString);
            } else if (itemState.equals(State.ASSIGNED)) {
                // An ASSIGNED item may extend an ASSIGNED or a DEPLOYED item.
                if (!extendedState.equals(State.ASSIGNED) && !extendedState.equals(State.DEPLOYED)) {
                    String exceptionString = createExceptionString(pItem, State.DEPLOYED, State.ASSIGNED);
                    LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_ASSIGNED,
                            new Object[]{pItem.getName(), exceptionString});
                    throw new FoundationStructureException(exceptionString);
                }
            } else if (itemState.equals(State.INSTANTIATED)) {
                // An INSTANTIATED item accepts only an ASSIGNED extended item, so extending a
                // DEPLOYED one fails even though ASSIGNED items may extend DEPLOYED ones.
                if (!extendedState.equals(State.ASSIGNED)) {
                    String exceptionString = createExceptionString(pItem, State.ASSIGNED);
                    LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_INSTANTIATED,
                            new Object[]{pItem.getName(), exceptionString});
                    throw new FoundationStructureException(exceptionString);
                }
            } else if (itemState.equals(State.PERSONALIZED)) {
                // A PERSONALIZED item may extend INSTANTIATED, ASSIGNED or DEFINED items, so
                // DEPLOYED and PERSONALIZED extended items are refused.
                if (!extendedState.equals(State.INSTANTIATED) && !extendedState.equals(State.ASSIGNED)
                        && !extendedState.equals(State.DEFINED)) {
                    String exceptionString =
                            createExceptionString(pItem, State.INSTANTIATED, State.ASSIGNED, State.DEFINED);
                    LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_PERSONALIZED,
                            new Object[]{pItem.getName(), exceptionString});
                    throw new FoundationStructureException(exceptionString);
                }
            } else if (itemState.equals(State.DEFINED)) {
                // A DEFINED item accepts DEFINED, ASSIGNED or PERSONALIZED extended items. An item
                // state not named in this chain passes without any check.
                if (!extendedState.equals(State.DEFINED) && !extendedState.equals(State.ASSIGNED)
                        && !extendedState.equals(State.PERSONALIZED)) {
                    String exceptionString = createExceptionString(pItem, State.DEFINED, State.ASSIGNED);
                    LOGGER.warn(LogEvents.WARN.STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEFINED,
                            new Object[]{pItem.getName(), exceptionString});
                    throw new FoundationStructureException(exceptionString);
                }
            }
        }
    }
    
    /**
     * Sets state of the item depending on the parent's context. <table summary="" border="1" cellpadding="2"
     * cellspacing="0" ><tr><td>ctx of pItem</td><td>extendsItem(parent)</td><td></td><td></td><td></td></tr><tr><td>PORTAL1</td><td>-
     * <i>null</i> -</td><td>ASSIGNED or DEPLOYED</td><td>INSTANTIATED</td><td>-<i>null</i>-</td></tr><tr><td>USER2</td><td>-<i>null</i>-</td><td>ASSIGNED</td><td>PERSONALIZED</td><td>DEFINED</td></tr><tr><td>HOST</td><td>-<i>null</i>-</td><td>
     * DEPLOYED</td><td>-<i>null</i> - not allowed -
     * </td><td>-<i>null</i> - not allowed -
     * </td></tr></table>
     */
    public void setState(Item pItem) throws FoundationStructureException {
        
        // isDefinition is false for user deltas, meaning user items with an extended item name.
        // Otherwise it is true when there is no parent name, or when the parent name differs from
        // the context and the parent is DEPLOYED or ASSIGNED.
        boolean isServerScope = ItemStateHelper.isServerScope(pItem);
        boolean isUserItem = ItemStateHelper.isUserItem(pItem);
        boolean isPortal = ItemStateHelper.isPortal(pItem);
        boolean isDefinition = ItemStateHelper.isDefinition(pItem);
        
        // Server-scope items that aren't portals must also be definitions. For example, a server
        // item whose parent is named like its own context fails here.
        if (isServerScope && !isDefinition && !isPortal) {
            
            String itemDescription = getItemDescription(pItem);
            LOGGER.warn(LogEvents.WARN.ITEM_PARENT_ERROR, new Object[]{itemDescription});
            throw new FoundationStructureException("Item " + itemDescription + " cannot have parent and be in server scope.");
        }
        
        // A user item in server scope is refused unless it is a portal. Because this runs second,
        // a non-definition non-portal fails with the parent message first.
        if (isServerScope && isUserItem && !isPortal) {
            LOGGER.warn(LogEvents.WARN.USER_NOT_ALLOWED_TO_CUSTOMIZE,
                    new Object[]{pItem.getContextItemName(), pItem.getName()});
            throw new FoundationStructureException("User is not allowed to customize server scoped items. Context: "
                    + pItem.getContextItemName() + ", Name: " + pItem.getName());
        }
        
        // Server scope takes precedence over every other flag, so a server-scope portal becomes
        // DEPLOYED even when it is a user item.
        if (isServerScope) {
            pItem.setState(State.DEPLOYED);
        } else if (isDefinition) {
            // Definitions become DEFINED for user items and ASSIGNED otherwise. For example, an
            // item with no parent name and no userId becomes ASSIGNED.
            if (isUserItem) {
                pItem.setState(State.DEFINED);
            } else {
                pItem.setState(State.ASSIGNED);
            }
        } else {
            // Non-definitions become PERSONALIZED for user items and INSTANTIATED otherwise.
            if (isUserItem) {
                pItem.setState(State.PERSONALIZED);
            } else {
                pItem.setState(State.INSTANTIATED);
            }
        }
        
    }
    
    /**
     * Joins the states' string forms with " or " and no trailing separator. For example, three
     * states give "INSTANTIATED or ASSIGNED or DEFINED", and a single state gives just its name.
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
     * Formats the item as "[context-name, uuid=id]", which both exception helpers and the
     * parent-error warning share.
     */
    private String getItemDescription(Item item) {
        return MessageFormat.format("[{0}-{1}, uuid={2}]", item.getContextItemName(), item.getName(), item.getUuid());
    }
}
