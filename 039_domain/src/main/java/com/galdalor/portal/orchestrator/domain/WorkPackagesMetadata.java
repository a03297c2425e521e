package com.galdalor.portal.orchestrator.domain;

import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workpackagesmetadata")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class WorkPackagesMetadata {

	/**
	 * Starts as an immutable empty list, so adding to the returned collection before a setter call
	 * throws UnsupportedOperationException.
	 */
	private Collection<String> publishersUsersNames = Collections.emptyList();

	public void setPublishersUsersNames(Collection<String> pPublishersUsersNames) {
		publishersUsersNames = pPublishersUsersNames;
	}

	/**
	 * Serialised as a publishersusersnames wrapper holding one publisherusername element per name.
	 */
	@XmlElementWrapper(name = "publishersusersnames")
	@XmlElement(name = "publisherusername")
	public Collection<String> getPublishersUsersNames() {
		return publishersUsersNames;
	}
}
