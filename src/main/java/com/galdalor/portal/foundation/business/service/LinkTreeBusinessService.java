/*
 * Declares one operation that builds a link tree for a context item around a given link UUID, with
 * checked data and not-found errors.
 */
package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

public interface LinkTreeBusinessService {
    public Link generateLinkTreeWithParents(String contextItemName, String pUuid) throws FoundationDataException,
            ItemNotFoundException;
}
