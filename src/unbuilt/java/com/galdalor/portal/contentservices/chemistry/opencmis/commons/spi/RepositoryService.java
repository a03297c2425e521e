/*
 * Declares repository-level operations: a setContentStream variant carrying an extra
 * updateCheckInContentStream flag beyond the ObjectService overload, and lookup of a
 * TypeDefinition by repository id and type id.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;

public interface RepositoryService {

    void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag, Holder<String> changeToken, ContentStream contentStream, boolean updateCheckInContentStream);

    TypeDefinition getTypeDefinition(String repositoryId, String typeId);
}
