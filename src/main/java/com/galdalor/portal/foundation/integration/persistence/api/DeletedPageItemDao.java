package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.DeletedPageItem;

import java.util.List;

/**
 * Stores deleted page items kept under their parent page; it does not extend ItemDao, so no
 * method-level permission annotations apply here.
 */
public interface DeletedPageItemDao {

    DeletedPageItem create(DeletedPageItem item);

    void delete(DeletedPageItem item);

    List<DeletedPageItem> getList(Page parentPage);

    DeletedPageItem getByUuid(String uuid);

    /**
     * Removes every deleted page item whose parent is the given page.
     */
    void removeAllReferencedByParentPage(Page parentPage);

    /**
     * Removes all entities from DeletedPageItem DB record for which the {@code parentPage} does not exist anymore.
     *
     * @param portalName
     */
    void removeAllOrphanedReferencesForPortal(final String portalName);
}
