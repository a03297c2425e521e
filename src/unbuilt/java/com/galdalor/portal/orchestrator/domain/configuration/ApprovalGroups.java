package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * <code>ApprovalGroups</code>
 * </p>
 * Generic List of approval group names
 */
@XmlRootElement
public class ApprovalGroups extends GenericList<String> {

	/**
	 * Empty Constructor.
	 */
	public ApprovalGroups() {
	}

	/**
	 * Constructor containing the collection.
	 * 
	 * @param coll
	 *            the collection
	 */
	public ApprovalGroups(Collection<? extends String> coll) {
		// Copies the given group names; duplicates and nulls are kept as given.
		super(coll);
	};

	@Override
	public List<String> getObjects() {
		return this;
	}

	/**
	 * Constructor containing the given groups.
	 * 
	 * @param pGroups
	 *            the groups to add
	 */
	public ApprovalGroups(String... pGroups) {
		// Sized to the varargs count, so no resizing is needed while adding.
		super(pGroups.length);
		for (String item : pGroups) {
			this.add(item);
		}
	};
}
