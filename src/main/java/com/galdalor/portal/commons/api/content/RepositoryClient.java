/*
 * Declares operations on a content host to create a repository from CMIS repository settings,
 * delete one by id, and copy from a source repository id to a target id.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;

public interface RepositoryClient {

    void createRepository( final ContentHost pContentHost, final CmisRepositoryType pParams);

    void deleteRepository( final ContentHost pContentHost, final String pRepositoryId);

    void copyRepository( final ContentHost pContentHost, final String pRepositoryIdSource,  final String pRepositoryIdTarget);
}
