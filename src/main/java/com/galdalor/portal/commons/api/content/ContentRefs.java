package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;

import java.util.List;
import java.util.Set;

/**
 * The identifier for content objects.
 *
 */
public interface ContentRefs {

    /**
     * Return all content references.
     *
     * @return list of {@link ContentRefsImpl.ContentRef}s
     */
    public List<ContentRefsImpl.ContentRef> getAllRefs();

    /**
     * Get all {@link ContentRefsImpl.ContentRef}s for specified repository.
     *
     * @param  repositoryId the repository from which to get references
     * @return all {@link ContentRefsImpl.ContentRef}s for specified repository.
     */
    public List<ContentRefsImpl.ContentRef> getContentRefs(String repositoryId);

    /**
     * Add the given {@link ContentRefsImpl.ContentRef} to the list.
     *
     * @param  contentRef the reference to add
     */
    public void addContentRef(ContentRefsImpl.ContentRef contentRef);

    /**
     * Get a unique set of repositories from the held references.
     *
     * @return unique set of repositories
     */
    public Set<String> getRepositories();

    /**
     * Get the size of {@link ContentRefsImpl.ContentRef} list.
     *
     * @return size of {@link ContentRefsImpl.ContentRef} list
     */
    public long size();

}
