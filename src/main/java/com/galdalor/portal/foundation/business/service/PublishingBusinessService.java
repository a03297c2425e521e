package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublicationSet;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;

/**
 * Reusable logic for publishing operations, business case specific operations reside in concreate service.
*/
public interface PublishingBusinessService {
    
    /**
     * Creates publication set regularly (with default publication set type) or
     * with publication set type depending on origin item type.
     * If the origin item is a portal instance then the publication
     * set type will be Bsession.
     * If the origin item is a group of widgets / template (which are feature branches)
     * it will be {@link PublicationSet.Type#FB}
     * 
     * @param origin
     */
    PublicationSet createPublicationSet(SourceItemRef origin) throws ItemNotFoundException;
    
    /**
     * Locks the referenced items for publishing; an item already locked raises
     * ItemLockedException.
     */
    void lockForPublishing(ItemRefs refs) throws ItemNotFoundException, ItemLockedException;
    
    /**
     * Approves the referenced items under the given activity identifier.
     */
    void approve(ItemRefs refs, String activityNameUUID) throws ItemNotFoundException;
    
    /**
     * Rejects the referenced items, recording the supplied notes against the activity.
     */
    void reject(ItemRefs refs, String notes, String activityNameUUID) throws ItemNotFoundException;
    
    /**
     * Releases a publishing lock on the referenced items.
     */
    void unlock(ItemRefs refs) throws ItemNotFoundException;
    
    /**
     * Releases the publishing lock held for the portal with the given identifier.
     */
    void unlockPortal(String id) throws ItemNotFoundException;
    
    String getItemType(Item item);
    
    /**
     * Reports whether an item of the given name and type exists; gives a boolean rather than
     * throwing.
     */
    boolean exists(String itemName, String itemType);
}
