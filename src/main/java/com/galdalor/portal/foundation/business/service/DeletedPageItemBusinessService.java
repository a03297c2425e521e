package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;

import java.util.List;

/**
 * Deleted page items business service
 * Supports management of the deleted Page Item entity.
 */
public interface DeletedPageItemBusinessService {

    /**
     * Create a deleted page item.
     * @param deletedPageItem the deleted page item
     * @return the created deleted page item
     */
    DeletedPageItem create(DeletedPageItem deletedPageItem);

    /**
     * Delete by the deleted page item
     * @param deletedPageItem the deleted page item
     */
    void delete(DeletedPageItem deletedPageItem);

    /**
     * Get deleted page items by the page item
     * @param page the page entity
     * @return list of deleted page items
     */
    List<DeletedPageItem> getList(Page page);
}
