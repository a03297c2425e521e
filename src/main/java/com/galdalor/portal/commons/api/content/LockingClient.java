package com.galdalor.portal.commons.api.content;

/**
 * Defines service interface for lock operations on content.
 *
 */
public interface LockingClient {

    /**
     * Lock content in the content store as defined by the list of content references.
     *
     * @param host     The content host to be used.
     * @param contents List of content objects to lock.
     */
    public void lockContent(ContentHost host, ContentRefs contents);

    /**
     * Unlock content in the content store as defined by the list of content references.
     *
     * @param host     The content host to be used.
     * @param contents List of content objects to be unlocked.
     */
    public void unlockContent(ContentHost host, ContentRefs contents);

    /**
     * Unlock a specified content object as a published node.
     *
     * @param host     The content host to be used.
     * @param contents List of content objects to be unlocked as published.
     */
    public void unlockAsPublished(ContentHost host, ContentRefs contents);

    /**
     * Unlock a specified content object as an unpublished node.
     *
     * @param host     The content host to be used.
     * @param contents List of content objects to be unlocked as unpublished.
     */
    public void unlockAsUnPublished(ContentHost host, ContentRefs contents);

}
