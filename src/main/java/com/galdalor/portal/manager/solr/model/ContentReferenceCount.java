/*
 * A plain data holder that ties a repository, given by id and name, and a portal to one reference
 * count. Its setters store values without checks.
 */
package com.galdalor.portal.manager.solr.model;

/**
 * Number of references to a content item from one content repository.
 */
public class ContentReferenceCount {

    private String repositoryId;

    private String repositoryName;

    private String portal;

    /**
     * Defaults to 0 until setCount is called, so an unset count reads the same as no references.
     */
    private int count;

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(final String pRepositoryId) {
        this.repositoryId = pRepositoryId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(final String pRepositoryName) {
        this.repositoryName = pRepositoryName;
    }

    public String getPortal() {
        return portal;
    }

    public void setPortal(final String pPortal) {
        this.portal = pPortal;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int pCount) {
        this.count = pCount;
    }
}
