package com.galdalor.portal.foundation.business.process;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

/**
 * Moves a newly uploaded icon (thumbnail) of an item into the item's resources.
 */
public interface ItemIconUpdater {

    /**
     * Moves the uploaded thumbnail of the item into its resource folder and points the thumbnail url at it.
     *
     * @param inputItem the item as sent by the client
     * @return the item with its thumbnail url updated
     * @throws ResourceWriteException when the icon cannot be stored
     * @throws DataException when the stored item cannot be read
     */
    Item update(Item inputItem) throws ResourceWriteException, DataException;
}
