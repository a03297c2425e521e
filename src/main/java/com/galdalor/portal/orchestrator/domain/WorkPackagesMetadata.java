package com.galdalor.portal.orchestrator.domain;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workpackagesmetadata")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class WorkPackagesMetadata {

	/**
	 * Starts as a mutable empty list, so the returned collection can be added to before a setter call.
	 */
	private Collection<String> publishersUsersNames = new ArrayList<String>();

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
