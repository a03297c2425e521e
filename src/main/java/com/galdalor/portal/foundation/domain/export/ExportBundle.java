/*
 * Extends the base bundle with groups, templates, content item references, content types, content
 * repositories and deployed-state lists. It routes items by type and state before falling back to
 * the base routing. The copy constructor runs the base copy, then sets every extra list to a new
 * one. Templates and deployed items are cloned; groups and content lists are copied shallowly.
 * Groups and content item references never pass through addItem; they are filled only by their own
 * add methods or setters.
 */
package com.galdalor.portal.foundation.domain.export;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class containing entities that are exported or imported, including groups and templates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "exportBundle")
public class ExportBundle extends AbstractBundle {

    // Filled only by addGroup or setGroups; addItem never puts anything here.
    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group")
    private List<Group> groups = new ArrayList<Group>();


    /**
     * Pages, containers and widgets in the deployed state.
     */
    @XmlElementWrapper(name = "serverPages")
    @XmlElement(name = "page")
    private List<Page> serverPages = new ArrayList<Page>();

    @XmlElementWrapper(name = "serverContainers")
    @XmlElement(name = "container")
    private List<Container> serverContainers = new ArrayList<Container>();

    @XmlElementWrapper(name = "serverWidgets")
    @XmlElement(name = "widget")
    private List<Widget> serverWidgets = new ArrayList<Widget>();

    // Every Template passed to addItem lands here, whatever its state.
    @XmlElementWrapper(name = "templates")
    @XmlElement(name = "template")
    private List<Template> templates = new ArrayList<Template>();

    // Filled only by addContentItemRef or the setter.
    @XmlElementWrapper(name = "contentItemRefs")
    @XmlElement(name = "contentItemRef")
    private List<ContentItemRef> contentItemRefs = new ArrayList<ContentItemRef>();

    /*
     * Content types in the deployed state.
     */
    @XmlElementWrapper(name = "serverContentTypes")
    @XmlElement(name = "contenttype")
    private List<ContentType> serverContentTypes = new ArrayList<ContentType>();

    /*
     * Content types not in the deployed state.
     */
    @XmlElementWrapper(name = "portalContentTypes")
    @XmlElement(name = "contenttype")
    private List<ContentType> portalContentTypes = new ArrayList<ContentType>();


    /*
     * Content repositories in the deployed state.
     */
    @XmlElementWrapper(name = "serverContentRepositories")
    @XmlElement(name = "contentRepository")
    private List<ContentRepository> serverContentRepositories = new ArrayList<ContentRepository>();

    /*
     * Content repositories not in the deployed state.
     */
    @XmlElementWrapper(name = "portalContentRepositories")
    @XmlElement(name = "contentRepository")
    private List<ContentRepository> portalContentRepositories = new ArrayList<ContentRepository>();

    public ExportBundle(){
    }

    // Java runs this class's field initialisers after super returns. Any list that super's
    // copyProperties pointed at the source is therefore reset to empty before the setters below
    // assign the copies, so every extra list has to be set explicitly here.
    public ExportBundle(ExportBundle bundle){
        super(bundle);

        // New list holding the same Group objects as the source.
        this.setGroups(new ArrayList<>(bundle.getGroups()));
        // Deployed pages, containers, widgets and templates are cloned through cloneMerge, so the
        // copy gets its own item objects from that method.
        this.setServerPages(cloneItems(bundle.getServerPages()));
        this.setServerContainers(cloneItems(bundle.getServerContainers()));
        this.setServerWidgets(cloneItems(bundle.getServerWidgets()));
        this.setTemplates(cloneItems(bundle.getTemplates()));

        // These five lists are new, but their elements are the same objects as in the source
        // bundle.
        this.setContentItemRefs(new ArrayList<>(bundle.getContentItemRefs()));
        this.setServerContentTypes(new ArrayList<>(bundle.getServerContentTypes()));
        this.setPortalContentTypes(new ArrayList<>(bundle.getPortalContentTypes()));
        this.setServerContentRepositories(new ArrayList<>(bundle.getServerContentRepositories()));
        this.setPortalContentRepositories(new ArrayList<>(bundle.getPortalContentRepositories()));
    }

    public ExportBundle(String bundleId, String bundleName) {
        super(bundleId, bundleName);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Page> getServerPages() {
        return serverPages;
    }

    public List<Container> getServerContainers() {
        return serverContainers;
    }

    public List<Widget> getServerWidgets() {
        return serverWidgets;
    }

    @Override
    public void addItem(Item item) {
        // The Template check comes first, so a Template never reaches the state test.
        if (item instanceof Template) {
            addTemplate((Template) item);
        } else if (item.getState() == State.DEPLOYED) {
            if (item instanceof Page) {
                serverPages.add((Page) item);
            } else if (item instanceof Container) {
                serverContainers.add((Container) item);
            } else if (item instanceof Widget) {
                serverWidgets.add((Widget) item);
            } else if (item instanceof ContentType) {
                serverContentTypes.add((ContentType) item);
            } else if (item instanceof ContentRepository) {
                serverContentRepositories.add((ContentRepository) item);
            } else {
                super.addItem(item);
            }
        } else {
            // In this branch, only content types and repositories are kept at this level. Pages,
            // containers and widgets go to the base class, which puts ASSIGNED ones in the portal
            // lists and all others in the loose lists. Any type the base does not know is rejected
            // there.
            if (item instanceof ContentType) {
                portalContentTypes.add((ContentType) item);
            } else if (item instanceof ContentRepository) {
                portalContentRepositories.add((ContentRepository) item);
            } else {
                super.addItem(item);
            }
        }
    }

    // Groups are added as given, with no check for duplicates.
    public void addGroup(Group pGroup) {
        groups.add(pGroup);
    }

    public void setServerPages(List<Page> pServerPages) {
        this.serverPages = pServerPages;
    }

    public void setServerContainers(List<Container> pServerContainers) {
        this.serverContainers = pServerContainers;
    }


    public void setServerWidgets(List<Widget> pServerWidgets) {
        this.serverWidgets = pServerWidgets;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Template> pTemplates) {
        this.templates = pTemplates;
    }

    // Private, so it is reached only from addItem.
    private void addTemplate(Template template) {
        templates.add(template);
    }


    public List<ContentItemRef> getContentItemRefs() {
        return contentItemRefs;
    }

    public void setContentItemRefs(List<ContentItemRef> pContentItemRefs) {
        this.contentItemRefs = pContentItemRefs;
    }

    public void addContentItemRef(ContentItemRef contentItemRef) {
        contentItemRefs.add(contentItemRef);
    }

    public List<ContentType> getServerContentTypes() {
        return serverContentTypes;
    }

    public void setServerContentTypes(List<ContentType> pContentTypes) {
        this.serverContentTypes = pContentTypes;
    }

    public List<ContentType> getPortalContentTypes() {
        return portalContentTypes;
    }

    public void setPortalContentTypes(List<ContentType> pContentTypes) {
        this.portalContentTypes = pContentTypes;
    }

    public List<ContentRepository> getPortalContentRepositories() {
        return portalContentRepositories;
    }


    public void setServerContentRepositories(List<ContentRepository> pContentRepositories) {
        this.serverContentRepositories = pContentRepositories;
    }


    public List<ContentRepository> getServerContentRepositories() {
        return serverContentRepositories;
    }


    public void setPortalContentRepositories(List<ContentRepository> pContentRepositories) {
        this.portalContentRepositories = pContentRepositories;
    }


    public void setGroups(List<Group> pGroups) {
        this.groups = pGroups;
    }

}
