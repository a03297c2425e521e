package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Portal;

/**
 * Operations on the content repository of a portal (its "portalRepository" catalog item and the repository in
 * content services that it names).
 */
public interface ContentRepositoryBusinessProcess {

    /**
     * Points the portal's repository item at a repository keyed by the portal's uuid (adding the item to the
     * portal's catalog when it has none), and creates that repository in content services.
     *
     * @param portal the portal, with its uuid
     * @throws FoundationException when the item cannot be created or updated
     */
    void createRepository(Portal portal) throws FoundationException;

    /**
     * Gets the id in content services of the repository of a portal.
     *
     * @param portalName the name of the portal
     * @return the repository id
     * @throws ItemNotFoundException when the portal has no repository item
     */
    String getRepositoryId(String portalName) throws ItemNotFoundException;
}
