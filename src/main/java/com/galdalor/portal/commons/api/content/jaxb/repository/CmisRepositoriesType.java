package com.galdalor.portal.commons.api.content.jaxb.repository;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * Java class for the repositories root element.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}repository" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "repositories", namespace = "http://www.galdalor.com/content/model/1.0")
public class CmisRepositoriesType {

	/**
	 * The list starts empty rather than null, so a document with no repository elements still
	 * yields an empty list; JAXB fills this same field directly because access is by field.
	 */
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0")
	protected List<CmisRepositoryType> repository = new ArrayList<CmisRepositoryType>();

	/**
	 * Gets the value of the repository property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the repository property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRepository().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CmisRepositoryType }
	 */
	public List<CmisRepositoryType> getRepository() {
		// The field is protected and can be set to null by a subclass or by unmarshalling, so the
		// getter recreates an empty list instead of returning null.
		if (repository == null) {
			repository = new ArrayList<CmisRepositoryType>();
		}
		return this.repository;
	}

	/**
	 * Unlike the getter, this writes to the field without the null check, so it throws
	 * NullPointerException if the field was set to null; duplicates and null items are added as
	 * given.
	 */
	public void addRepository(CmisRepositoryType repository) {
		this.repository.add(repository);
	}

}
