/*
 * Describes one portal to import, as bound by JAXB from a portal-import element. It holds a name,
 * a main file, rights files, and lists of catalog, page, container, widget and link file entries.
 * The two transient flags, importThis and override, are never read from XML and start false;
 * callers set them for each run. Every getter returns its field as bound, so an absent element
 * yields null.
 */
package com.galdalor.portal.foundation.business.importer;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists field names and fixes the order of child elements when this object is
 * marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "name",
    "fileName",
    "rightsFiles",
    "catalog",
    "pages",
    "containers",
    "widgets",
    "links"
})
@XmlRootElement(name = "portal-import")
public class ImportPortal {

    @XmlTransient
    private boolean importThis = false;

    @XmlTransient
    private boolean override = false;

    public ImportPortal() {

    }

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "file")
    private String fileName;

    // Each rights-file element adds one string; with none present the list stays null.
    @XmlElements({@XmlElement(name = "rights-file")})
    private List<String> rightsFiles;

    // A bare @XmlElement takes the field name as the element name, so these lists read repeated
    // catalog, pages, containers, widgets and links elements.
    @XmlElement
    private List<ImportFileInfo> catalog;

    @XmlElement
    private List<ImportFileInfo> pages;

    @XmlElement
    private List<ImportFileInfo> containers;

    @XmlElement
    private List<ImportFileInfo> widgets;

    @XmlElement
    private List<ImportFileInfo> links;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String pFileName) {
        fileName = pFileName;
    }

    public List<String> getRightsFiles() {
        return rightsFiles;
    }

    public void setRightsFiles(final List<String> pRightsFiles) {
        rightsFiles = pRightsFiles;
    }

    public List<ImportFileInfo> getCatalog() {
        return catalog;
    }

    public void setCatalog(final List<ImportFileInfo> pCatalog) {
        catalog = pCatalog;
    }

    public List<ImportFileInfo> getPages() {
        return pages;
    }

    public void setPages(final List<ImportFileInfo> pPages) {
        pages = pPages;
    }

    public List<ImportFileInfo> getContainers() {
        return containers;
    }

    public void setContainers(final List<ImportFileInfo> pContainers) {
        containers = pContainers;
    }

    public List<ImportFileInfo> getWidgets() {
        return widgets;
    }

    public void setWidgets(final List<ImportFileInfo> pWidgets) {
        widgets = pWidgets;
    }

    public List<ImportFileInfo> getLinks(){
        return links;
    }

    public void setLinks(final List<ImportFileInfo> pLinks){
        this.links = pLinks;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public boolean isImportThis() {
        return this.importThis;
    }

    public void setImportThis(final boolean pImportThis) {
        this.importThis = pImportThis;
    }

    public boolean isOverride() {
        return this.override;
    }

    public void setOverride(final boolean pOverride) {
        this.override = pOverride;
    }
}
