package com.galdalor.portal.contentservices.structuredcontent.context;

/**
 * Context that can be initialized at the very beginning of operations as well as shared
 * with sub-operations, while keeping it optional for other operations to have access to it.
 * 
 * All implementations of any {@code RepositoryContext} should expose this with the {@link RepositoryContextAware}
 * interface.
 */
public interface RepositoryContext {

}
