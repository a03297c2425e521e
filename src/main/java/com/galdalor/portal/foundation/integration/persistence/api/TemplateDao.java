package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Template;

/**
 * <pre>
 * Defining specific CRUD operations for the Template model.
 * </pre>
 */

public interface TemplateDao extends ItemDao<Template> {


    /**
     * Returns the Template(Definition) for the given model.
     *
     * @param pContextItemType
     *            The type of the context item.
     * @param pName
     *            the item name to load the Item for
     * @return the loaded Template
     */
    Template get(ItemType pContextItemType, final String pName);


    /**
     * Checks, if there is a Item with the given name and context combination.
     *
     * @param pName
     *            The Name of the Item
     * @param pContextItemType
     *        The type of the context item
     * @return true, if the item exists
     */
    boolean exists(ItemType pContextItemType, final String pName);
}
