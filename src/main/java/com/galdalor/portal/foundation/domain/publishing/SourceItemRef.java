/*
 * Extends ItemRef with a repository reference and a ResolvingStrategy for linked items, both read
 * and replaced through plain accessors. Field access lets JAXB map these fields directly, and JAXB
 * builds the object through the no-argument constructor.
 */
package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class SourceItemRef.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "sourceItemRef")
public class SourceItemRef extends ItemRef {

	/**
	 * Can be null only when the full constructor or the setter is given null; the no-argument
	 * constructor always sets it.
	 */
	private ResolvingStrategy resolvingStrategy;

	private String repositoryReference;

	public SourceItemRef(String pContextItemName, String pRepositoryReference, String pItemName,
            String pItemType, Boolean pModifiedAfterLastPublish, PublishActionType pPublishActionType, Item pItem,
            ResolvingStrategy resolvingStrategy) {

		// The repository reference and the strategy are not passed to ItemRef; they are set here
		// after the parent fields.
		super(pContextItemName, pItemName, pItemType, pModifiedAfterLastPublish, pPublishActionType, pItem);

		this.resolvingStrategy = resolvingStrategy;
		this.repositoryReference = pRepositoryReference;
	}

	/**
	 * Objects made this way resolve linked items unless the strategy is set later;
	 * repositoryReference stays null.
	 */
	public SourceItemRef() {
		this.resolvingStrategy = ResolvingStrategy.WITH_LINKED_ITEMS;
	}

	/**
	 * Gets the resolving strategy.
	 *
	 * @return the resolving strategy
	 */
	public ResolvingStrategy getResolvingStrategy() {
		return resolvingStrategy;
	}

	public void setResolvingStrategy(ResolvingStrategy pResolveLinkedItems) {
		this.resolvingStrategy = pResolveLinkedItems;
	}

	/**
	 * Gets the repository ref.
	 *
	 * @return the repository ref
	 */
	public String getRepositoryReference() {
		return repositoryReference;
	}

	/**
	 * Sets the repository ref.
	 *
	 * @param repositoryReference
	 *            the new repository reference
	 */
	public void setRepositoryReference(String repositoryReference) {
		this.repositoryReference = repositoryReference;
	}
}
