package com.galdalor.portal.foundation.business.service.extension;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Portal;

import org.springframework.util.StringUtils;

/**
 * Contains helper methods which are needed for determining item's state.
 * 
 */
public final class ItemStateHelper {
    
    /**
     * Static utility class; its checks only read the item and never change it.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemStateHelper.class);
    
    private ItemStateHelper() {
        // prevent instantiation
    }
    
    /**
     * Returns whether the specified item is a portal definition, i.e. an models on portal or server scope only.
     */
    public static boolean isDefinition(final Item pItem) {
        
        // Calls getContextItemName on the item, so a null item fails here.
        LOGGER.debug("isDefinition({},{})", pItem.getContextItemName(), pItem.getName());
        
        boolean isDefinition = false;
        
        // User deltas are never definitions, whatever their parent.
        if (!isUserDelta(pItem)) {
            if (!StringUtils.hasText(pItem.getParentItemName())) {
                /*
                 * without parent and not user items (ctx=user) are definitions
                 */
                isDefinition = true;
            } else {
                // Throws NullPointerException if the context name is null while a parent name is
                // set.
                if (!pItem.getContextItemName().equals(pItem.getParentItemName())) {
                    // has different parent
                    Item parentItem = pItem.getParentItem();
                    // Only a parent that is DEPLOYED or ASSIGNED makes this item a definition;
                    // other parent states leave it false.
                    State parentItemState = parentItem.getState();
                    if (parentItemState.equals(State.DEPLOYED) || parentItemState.equals(State.ASSIGNED)) {
                        isDefinition = true;
                    }
                }
                
            }
        }
        return isDefinition;
    }
    
    /**
     * Returns whether the specified item has both a parent and is constructed in the user context.
     */
    public static boolean isUserDelta(final Item pItem) {
        // Needs both an extended item name and a user id; blank text counts as absent.
        return StringUtils.hasText(pItem.getExtendedItemName()) && isUserItem(pItem);
    }
    
    /**
     * Returns whether the specified item is a server scope item.
     */
    public static boolean isServerScope(final Item pItem) {
        // Exact, case-sensitive match against the server context name.
        return "[BBHOST]".equals(pItem.getContextItemName());
    }
    
    /**
     * Returns whether the specified item is a user item, i.e. has {code}userId{/code} set.
     */
    public static boolean isUserItem(final Item pItem) {
        return StringUtils.hasText(pItem.getUserId());
    }
    
    /**
     * Returns whether the specified item is a portal.
     */
    public static boolean isPortal(final Item pItem) {
        return pItem instanceof Portal;
    }
    
}
