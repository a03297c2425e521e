package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * <code>PublishGroups</code>
 * </p>
 * Generic List of publish group names
 */
@XmlRootElement
public class PublishGroups extends GenericList<String> {

	/**
	 * Empty Constructor.
	 */
	public PublishGroups() {
	}

	/**
	 * Constructor containing the collection.
	 * 
	 * @param coll
	 *            the collection
	 */
	public PublishGroups(Collection<? extends String> coll) {
		// Copies the given names as they are, including any duplicates.
		super(coll);
	};

	/**
	 * Constructor containing the given groups.
	 * 
	 * @param pGroups
	 *            the groups to add
	 */
	public PublishGroups(String... pGroups) {
		// Presized to the varargs count; the group names keep their order.
		super(pGroups.length);
		for (String item : pGroups) {
			this.add(item);
		}
	};

	/**
	 * Returns the List of publish group names.
	 * 
	 * @return the List of publish group names
	 */
	@Override
	public List<String> getObjects() {
		// Returns the list itself, so callers share this wrapper's state.
		return this;
	}
}
