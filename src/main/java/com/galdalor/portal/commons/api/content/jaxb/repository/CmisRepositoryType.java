package com.galdalor.portal.commons.api.content.jaxb.repository;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for cmisRepositoryType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="cmisRepositoryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}repositoryId"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}name"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}description"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}vendorName"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}productName"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}productVersion"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}fileLocation"/>
 *         &lt;element ref="{http://www.galdalor.com/content/model/1.0}cmisVersionSupported"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisRepositoryType", namespace = "http://www.galdalor.com/content/model/1.0", propOrder = { "repositoryId", "name", "description", "vendorName", "productName", "productVersion", "fileLocation", "cmisVersionSupported" })
public class CmisRepositoryType {

	// Every element is marked required, but that only affects schema generation and validation; an
	// unmarshalled document missing one leaves the field null, so callers must handle null from
	// any getter.
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String repositoryId;
	// Element order in the XML follows propOrder on the class, not field order; adding or renaming
	// a field means updating propOrder too, or the JAXB context fails to build.
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String name;
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String description;
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String vendorName;
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String productName;
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String productVersion;
	// Kept as a plain string; nothing here checks that it names an existing file or a valid path.
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String fileLocation;
	// Held as free text with no format check, so comparing versions needs parsing by the caller.
	@XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
	protected String cmisVersionSupported;

	/**
	 * Gets the value of the repositoryId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRepositoryId() {
		// Returns null when the element was absent or never set.
		return repositoryId;
	}

	/**
	 * Sets the value of the repositoryId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRepositoryId(String value) {
		// Any string, including null or empty, is stored as is; no trimming or validation happens
		// here.
		this.repositoryId = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the vendorName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVendorName() {
		return vendorName;
	}

	/**
	 * Sets the value of the vendorName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVendorName(String value) {
		this.vendorName = value;
	}

	/**
	 * Gets the value of the productName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Sets the value of the productName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProductName(String value) {
		this.productName = value;
	}

	/**
	 * Gets the value of the productVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Sets the value of the productVersion property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProductVersion(String value) {
		this.productVersion = value;
	}

	/**
	 * Gets the value of the fileLocation property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * Sets the value of the fileLocation property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFileLocation(String value) {
		this.fileLocation = value;
	}

	/**
	 * Gets the value of the cmisVersionSupported property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCmisVersionSupported() {
		return cmisVersionSupported;
	}

	/**
	 * Sets the value of the cmisVersionSupported property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCmisVersionSupported(String value) {
		this.cmisVersionSupported = value;
	}

}
