/*
 * Names one repository and the set of object ids in it to remove. The ids are exposed only as a
 * read-only view.
 */
package com.galdalor.portal.contentservices.content.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RemoveRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private String repositoryId;
    private Set<String> ids = new HashSet<>();

    public RemoveRequest() {
    }

    /**
     * Keeps the caller's set itself, so later changes to that set show through getIds.
     */
    public RemoveRequest(String repositoryId, Set<String> ids) {
        this.repositoryId = repositoryId;
        this.ids = ids;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public Set<String> getIds() {
        return Collections.unmodifiableSet(ids);
    }
}
