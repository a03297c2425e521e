package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.model.LinkedItem;

/**
 * Business Process to handle rules for handling Linked Items.
 *
 */
public interface LinkedItemBusinessProcess {

    /**
     * Creates a new LinkedItem and Link if the parent link field is null for the given container.
     *
     * @param pContainer
     *            The container to create a linked item for.
     * @throws FoundationException
     *             Indicates an error in the foundation.
     */
    public void createLinkedItem(Container pContainer) throws FoundationException;

    /**
     * Updates the linked item and link.
     *
     * @param pContainer
     *            The container holding the updated item.
     * @throws FoundationException
     *             Indicates an error in the foundation.
     */
    public void updateLinkedItem(Container pContainer) throws FoundationException;

    /**
     * Adds the item as a child to a linked item.
     *
     * @param parentLinkUuid
     *            The parent link UUID.
     * @param sourceWasNew
     *            {@code true} if some new source item was created before this method is called.
     * @param pItem
     *            The item to add.
     * @return Returns the linked item to which the another item is added as a child.
     * @throws FoundationException
     *             Indicates an error in the foundation.
     */
    public Item addChild(String parentLinkUuid, boolean sourceWasNew, Container pItem) throws FoundationException;

    /**
     * Updates the child link item.
     *
     * @param oldItemName
     *            Returns the old item name.
     * @param newItemName
     *            Returns the new item name.
     * @param item
     *            The item needs to be updated.
     * @return Returns the new parent item name.
     * @throws FoundationException
     *             Indicates an error in the foundation.
     */
    public Item updateChild(String oldItemName, String newItemName, Container item) throws FoundationException;

    /**
     * Removes a parent item.
     *
     * @param contextItemName
     *            The context item name.
     * @param itemName
     *            The item name.
     * @return Returns the parent item.
     * @throws FoundationException
     *             Indicates an error in the foundation.
     */
    public Item deleteChild(String contextItemName, String itemName) throws FoundationException;

    /**
     * Prepares a LinkedItem for rendering.
     *
     * @param linkedItem
     *            The link item.
     * @param link
     *            The link for the container.
     * @param locale
     *            The local of the user.
     * @param contextItemName
     *            The context item name.
     * @return Returns a link item Wrapper to send back to Presentation Server.
     */
    public LinkedItem prepareRender(Item linkedItem, Link link, String locale, String contextItemName);
}
