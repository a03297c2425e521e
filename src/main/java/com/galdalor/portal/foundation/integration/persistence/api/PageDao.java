package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.Page;

import java.util.List;

/**
 * Page Data Access Object
 */
public interface PageDao extends ItemDao<Page> {

    /**
     * Gets a page by the title of the content it uses
     *
     * @param contextItemName The context item name
     * @param name            The item name
     * @return a list of items
     */
    public List<Page> getItemsByContentReference(String contextItemName, String name);

}
