/*
 * Combines the repository, navigation, object, versioning and relationship operations into one
 * service type and adds deleteObjectOrCancelCheckOut. Because it extends both ObjectService and
 * RepositoryService, an implementation must supply both setContentStream overloads, with and
 * without the trailing boolean.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.server;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.NavigationService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.ObjectService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.RelationshipService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.RepositoryService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.VersioningService;

public interface CmisService
        extends RepositoryService, NavigationService, ObjectService, VersioningService, RelationshipService {

    /**
     * AbstractCmisService.deleteObject forwards here with its arguments unchanged.
     */
    void deleteObjectOrCancelCheckOut(String repositoryId, String objectId);
}
