/*
 * Holds the parsed import descriptor. JAXB binds the root element's children to the groups, users,
 * templates, catalog, containers, pages, widgets and portal-import fields, each as ImportFileInfo
 * or ImportPortal entries. The transient boolean switches are never filled from XML. Callers set
 * them after unmarshalling to choose which kinds of items a run imports and to mark a command-line
 * run. The list getters treat a missing element in different ways, so callers must not assume one
 * rule for all of them.
 */
package com.galdalor.portal.foundation.business.importer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of child elements when marshalling. It lists field names, not element
 * names, which is why catalogs and importPortal appear here.
 */
@SuppressWarnings("PMD.TooManyFields")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "groups",
        "users",
        "templates",
        "catalogs",
        "containers",
        "pages",
        "widgets",
        "importPortal"
}
)
@XmlRootElement(name = "backbase-portal-import")
public class ImportMetaData {

    public ImportMetaData() {
    }

    // Each portal-import element becomes one ImportPortal. When none was read, getImportPortal
    // creates an empty list and keeps it.
    @XmlElement(name = "portal-import")
    protected List<ImportPortal> importPortal;
    // groups and users bind one element each, unlike the list-valued kinds below.
    @XmlElement(name = "groups")
    protected ImportFileInfo groups;
    @XmlElement(name = "users")
    protected ImportFileInfo users;
    @XmlElement(name = "templates")
    protected List<ImportFileInfo> templates;
    // The element name is the singular catalog while the field is plural; each repeated catalog
    // element adds one entry.
    @XmlElement(name = "catalog")
    protected List<ImportFileInfo> catalogs;
    @XmlElement(name = "widgets")
    protected List<ImportFileInfo> widgets;
    @XmlElement(name = "containers")
    protected List<ImportFileInfo> containers;
    @XmlElement(name = "pages")
    protected List<ImportFileInfo> pages;
    // These flags start false and change only through their setters, so an unmarshalled descriptor
    // imports none of these kinds until a caller enables them.
    @XmlTransient
    private boolean commandLine;
    @XmlTransient
    private boolean importUsers;
    @XmlTransient
    private boolean importGroups;
    @XmlTransient
    private boolean importCatalogs;
    @XmlTransient
    private boolean importServerTemplates;
    @XmlTransient
    private boolean importServerContainers;
    @XmlTransient
    private boolean importServerWidgets;

    public void setImportGroups(final boolean pImportGroups) {
        this.importGroups = pImportGroups;
    }

    public void setImportUsers(final boolean pImportUsers) {
        this.importUsers = pImportUsers;
    }

    public void setImportCatalogs(final boolean pImportCatalogs) {
        this.importCatalogs = pImportCatalogs;
    }

    public void setImportServerTemplates(final boolean pImportServerTemplates) {
        this.importServerTemplates = pImportServerTemplates;
    }

    public void setImportServerContainers(final boolean pImportServerContainers) {
        this.importServerContainers = pImportServerContainers;
    }

    public void setImportServerWidgets(final boolean pImportServerWidgets) {
        this.importServerWidgets = pImportServerWidgets;
    }

    public void setGroups(final ImportFileInfo pGroups) {
        this.groups = pGroups;
    }

    public void setUsers(final ImportFileInfo pUsers) {
        this.users = pUsers;
    }

    public void setCatalogs(final List<ImportFileInfo> pCatalogs) {
        this.catalogs = pCatalogs;
    }

    public void setTemplates(final List<ImportFileInfo> pTemplates) {
        this.templates = pTemplates;
    }

    public void setContainers(final List<ImportFileInfo> pContainers) {
        this.containers = pContainers;
    }

    public void setWidgets(final List<ImportFileInfo> pWidgets) {
        this.widgets = pWidgets;
    }
    public void setPages(List<ImportFileInfo> pages){
        this.pages = pages;
    }

    public void setImportPortal(List<ImportPortal> pImportPortal){
        this.importPortal = pImportPortal;
    }

    public boolean isImportUsers() {
        return this.importUsers;
    }

    public boolean isImportGroups() {
        return this.importGroups;
    }

    public boolean isImportCatalogs() {
        return this.importCatalogs;
    }

    public boolean isImportServerTemplates() {
        return this.importServerTemplates;
    }

    public boolean isImportServerContainers() {
        return this.importServerContainers;
    }

    public boolean isImportServerWidgets() {
        return this.importServerWidgets;
    }

    public ImportFileInfo getGroups() {
        return this.groups;
    }

    public ImportFileInfo getUsers() {
        return this.users;
    }

    // With no catalog element read, this returns a new empty list without storing it, so entries
    // added to that list are lost; use setCatalogs to attach entries. Templates, containers and
    // widgets behave the same way.
    public List<ImportFileInfo> getCatalogs() {
        if (this.catalogs == null) {
            return new ArrayList<ImportFileInfo>();
        }

        return this.catalogs;
    }

    public List<ImportFileInfo> getTemplates() {
        if (this.templates == null) {
            return new ArrayList<ImportFileInfo>();
        }

        return this.templates;
    }

    public List<ImportFileInfo> getContainers() {
        if (this.containers == null) {
            return new ArrayList<ImportFileInfo>();
        }

        return this.containers;
    }

    public List<ImportFileInfo> getWidgets() {
        if (this.widgets == null) {
            return new ArrayList<ImportFileInfo>();
        }

        return this.widgets;
    }

    // Unlike the other list getters, this returns null when no pages element was read.
    public List<ImportFileInfo> getPages(){
        return this.pages;
    }

    // Creates and stores the list on first call, so entries added to the returned list stay with
    // this object.
    public List<ImportPortal> getImportPortal(){
        if (this.importPortal == null) {
            this.importPortal = new ArrayList<ImportPortal>();
        }
        return this.importPortal;
    }

    public boolean isCommandLine() {
        return this.commandLine;
    }

    public void setCommandLine(final boolean pCommandLine) {
        this.commandLine = pCommandLine;
    }
}
