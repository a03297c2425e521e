/*
 * Builds a repository object's storage path segment by appending ".bin" to its id.
 */
package com.galdalor.portal.contentservices.business.util;

import com.galdalor.portal.contentservices.model.RepositoryObject;

public final class ContentPathHelper {

    private ContentPathHelper() { }

    public static String getRepositoryObjectPathSegment(RepositoryObject repositoryObject) {
        // For example, id 42 yields "42.bin"; a null id gives "null.bin".
        return repositoryObject.getId() + ".bin";
    }
}
