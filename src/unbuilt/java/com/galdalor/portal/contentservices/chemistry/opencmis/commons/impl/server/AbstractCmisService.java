/*
 * Partial CmisService base that sends deleteObject to deleteObjectOrCancelCheckOut with the same
 * arguments, leaving that method and all other operations to subclasses.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.server;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.server.CmisService;

/**
 * Abstract base class for CmisService.
 */
public abstract class AbstractCmisService implements CmisService {

    @Override
    public void deleteObject(final String repositoryId, final String objectId) {
        deleteObjectOrCancelCheckOut(repositoryId, objectId);
    }
}
