package com.galdalor.portal.foundation.business.integration;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.List;

/**
 * The Interface LinkTreeDao.
 * 
 */
public interface LinkTreeDao {
    
    /**
     * Gets the links with parent.
     *
     * @param contextItemName the context item name
     * @param uUid the u uid
     * @param depth the depth
     * @return the links with parent
     * @throws FoundationDataException the foundation data exception
     */
    public List<Link> getLinksWithParent(String contextItemName, String uUid, int depth) throws FoundationDataException;

    /**
     * Gets the depth for parent.
     *
     * @param pContextItemName the context item name
     * @param pUuid the uuid
     * @return the depth for parent
     */
    public ResourceHolder getDepthForParent(String pContextItemName, String pUuid);

    /**
     * Gets the depth by uuid.
     *
     * @param contextName the context name
     * @param uuID the uu id
     * @return the depth by uuid
     * @throws ItemNotFoundException the item not found exception
     * @throws FoundationDataException the foundation data exception
     */
    public int getDepthByUuid(String contextName, String uuID) throws ItemNotFoundException, FoundationDataException;
    
    /**
     * Returns true only when the configured database type, read once from the system property
     * "foundation.database", equals "mysql".
     */
    public boolean checkDatabaseType();
}
