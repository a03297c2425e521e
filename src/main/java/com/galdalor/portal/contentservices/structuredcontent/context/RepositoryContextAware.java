package com.galdalor.portal.contentservices.structuredcontent.context;

/**
 * Interface that accessors to a {@code RepositoryContext} should implement in order to allow for dispatching it
 * into various operations.
 *
 * @param <T>	The actual {@code RepositoryContext} type that is shared among components in the repository
 */
public interface RepositoryContextAware<T extends RepositoryContext> {

	/**
	 * Allows the provisioning of a {@code RepositoryContext} to the implementing class so that it can use it
	 * freely during the lifecycle of the object it is injected in. Beware that a single instance of a
	 * {@code RepositoryContext} is meant to be constructed and shared among the implementation of this interface.
	 * 
	 * @param repositoryContext	the context to use
	 */
	void setRepositoryContext(T repositoryContext);
	
	/**
	 * Provides back the repository context
	 * 
	 * @return the repository context
	 */
	T context();
}
