package com.galdalor.portal.foundation.business.importer;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds fields directly, so the XML element names come from the field annotations and not
 * from the getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importItemType")
public class ImportFileInfo {

    public ImportFileInfo() {
    }

    @XmlElement(name = "file", required = true)
    // TODO: needs to be pathname?
    protected String fileName;
    /**
     * Each repeated rights-file element becomes one entry in this list, keeping document order.
     */
    @XmlElements({@XmlElement(name = "rights-file")})
    // TODO: needs to be pathname?
    protected List<String> rightsFiles;
    /**
     * Not read from or written to XML, so it stays null after unmarshalling until a caller sets
     * it.
     */
    @XmlTransient
    private Map<String, Boolean> importTheseItems;

    /**
     * Gets the value of the fileName property.
     * @return
     * possible object is
     * {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * @param value
     * allowed object is
     * {@link String }
     */
    public void setFileName(final String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the rightsFiles property.
     * @return
     * possible object is
     * {@link List } of {@link String }
     */
    public List<String> getRightsFiles() {
        // Returns the live list or null when no rights-file element was present; callers must
        // handle null.
        return this.rightsFiles;
    }

    /**
     * Sets the value of the rightsFiles property.
     * @param value
     * allowed object is
     * {@link List } of {@link String }
     */
    public void setRightsFiles(final List<String> value) {
        this.rightsFiles = value;
    }

    /**
     * @return the importTheseItems
     */
    public Map<String, Boolean> getImportTheseItems() {
        return importTheseItems;
    }

    /**
     * @param importTheseItems the importTheseItems to set
     */
    public void setImportTheseItems(final Map<String, Boolean> importTheseItems) {
        this.importTheseItems = importTheseItems;
    }
}
