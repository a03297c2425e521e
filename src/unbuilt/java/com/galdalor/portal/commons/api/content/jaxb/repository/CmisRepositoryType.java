package com.galdalor.portal.commons.api.content.jaxb.repository;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A CMIS repository singleton entity in a CMIS domain object model.
 */
@SuppressWarnings("all")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisRepositoryType", namespace = "http://www.galdalor.com/content/model/1.0", propOrder = {
        "repositoryId",
        "name",
        "description",
        "vendorName",
        "productName",
        "productVersion",
        "fileLocation",
        "cmisVersionSupported",
        "isPrivate"
})
public class CmisRepositoryType {

    // Every element lives in this namespace, so a document in another namespace or none leaves
    // these fields null.
    @XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
    protected String repositoryId;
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
    @XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
    protected String fileLocation;
    @XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", required = true)
    protected String cmisVersionSupported;
    // A primitive, so an absent element reads as false and the private flag can never be null,
    // unlike the string fields.
    @XmlElement(namespace = "http://www.galdalor.com/content/model/1.0", defaultValue = "false")
    protected boolean isPrivate;

    /**
     * Gets the value of the repositoryId property.
     *
     * @return possible object is {@link String }
     *         
     */
    public String getRepositoryId() {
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

    /**
     * Gets the value of the isPrivate property.
     *
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Sets the value of the isPrivate property.
     *
     */
    public void isPrivate(boolean value) {
        this.isPrivate = value;
    }

}
