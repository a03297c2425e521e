/*
 * Holds the contents of an import/export bundle as JAXB-mapped lists, one per item kind. Pages,
 * containers and widgets are split by state: ASSIGNED ones go to the portal lists and all others
 * go to the loose lists. addItem dispatches an Item by its runtime type to a private adder, and
 * that adder picks the list. The copy constructor first copies bean properties, then replaces each
 * item list with a new list of cloneMerge results. Deleted items are tracked separately as
 * ItemRefs, filled through addDeletedItemRef.
 */
package com.galdalor.portal.foundation.domain.export;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.adapter.PortalItemStateSetterAdapter;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Containers;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Links;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Pages;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Portals;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.model.Widgets;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.domain.publishing.BundleRights;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.beans.BeanUtils;

/**
 * Base class for Import/Export bundle.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
public abstract class AbstractBundle {
    @XmlElement(name = "bundleId")
    private String bundleId;

    @XmlElement(name = "bundleName")
    private String bundleName;

    @XmlElement(name = "overrideContextItemName")
    private String overrideContextItemName;

    // This field has no setter, so only addItem and the copy constructor put portals here. Portals
    // are not split by state.
    @XmlElementWrapper(name = "portals")
    @XmlElement(name = "portal")
    private List<Portal> portals = new Portals();


    /**
     * Pages, containers and widgets in the assigned state, i.e. children of a portal.
     */
    @XmlElementWrapper(name = "portalPages")
    @XmlElement(name = "page", type = Page.class)
    @XmlJavaTypeAdapter(value = PortalItemStateSetterAdapter.class)
    private List<Page> portalPages = new Pages();

    @XmlElementWrapper(name = "portalContainers")
    @XmlElement(name = "container", type = Container.class)
    @XmlJavaTypeAdapter(value = PortalItemStateSetterAdapter.class)
    private List<Container> portalContainers = new Containers();

    @XmlElementWrapper(name = "portalWidgets")
    @XmlElement(name = "widget", type = Widget.class)
    @XmlJavaTypeAdapter(value = PortalItemStateSetterAdapter.class)
    private List<Widget> portalWidgets = new Widgets();

    /**
     * Loose pages, containers and widgets, i.e. those not in the assigned state.
     */
    @XmlElementWrapper(name = "pages")
    @XmlElement(name = "page")
    private List<Page> pages = new Pages();

    // Receives containers whose state is anything but ASSIGNED, including a null state.
    @XmlElementWrapper(name = "containers")
    @XmlElement(name = "container")
    private List<Container> containers = new Containers();

    @XmlElementWrapper(name = "widgets")
    @XmlElement(name = "widget")
    private List<Widget> widgets = new Widgets();


    // This field has no setter, so entries are added through the list returned by getBundleRights.
    @XmlElementWrapper(name = "bundleRights")
    @XmlElement(name = "bundleRight")
    private List<BundleRight> bundleRights = new BundleRights();

    @XmlElementWrapper(name = "links")
    @XmlElement(name = "link")
    private List<Link> links = new Links();

    /**
     * Tracks the items that have been deleted.
     */
    @XmlElementWrapper(name = "deletedItemRefs")
    @XmlElement(name = "itemRef")
    private ItemRefs deletedItemRefs = new ItemRefs();

    // Keeps every list at its initialised empty value. JAXB and the subclass constructors rely on
    // this form.
    public AbstractBundle(){

    }

    // BeanUtils.copyProperties copies only properties with a getter on the source and a setter
    // here, so the list properties first point at the source's own lists. The setters below
    // replace them so the two bundles do not share list instances.
    public AbstractBundle(AbstractBundle bundle){
        BeanUtils.copyProperties(bundle, this);

        // bundleRights has no setter, so copyProperties leaves the fresh list in place. addAll
        // puts the same BundleRight objects into it, without cloning them.
        this.getBundleRights().addAll(bundle.getBundleRights());
        this.setContainers(cloneItems(bundle.getContainers()));
        // Deleted refs are wrapped in a new ItemRefs built from the source's ItemRefs rather than
        // cloned item by item.
        this.setDeletedItemRefs(new ItemRefs(bundle.getDeletedItemRefs()));
        this.setLinks(cloneItems(bundle.getLinks()));
        this.setOverrideContextItemName(bundle.getOverrideContextItemName());
        this.setPages(cloneItems(bundle.getPages()));
        this.setPortalContainers(cloneItems(bundle.getPortalContainers()));
        this.setPortalPages(cloneItems(bundle.getPortalPages()));
        // portals has no setter, so the cloned list is assigned to the field directly.
        this.portals = cloneItems(bundle.getPortals());
        this.setPortalWidgets(cloneItems(bundle.getPortalWidgets()));
        this.setWidgets(cloneItems(bundle.getWidgets()));
    }


    // Only the id and name are set; overrideContextItemName stays null and every list stays empty.
    public AbstractBundle(String pBundleId, String pBundleName) {
        this.bundleId = pBundleId;
        this.bundleName = pBundleName;
    }

    public List<Page> getPortalPages() {
        return portalPages;
    }

    public List<Container> getPortalContainers() {
        return portalContainers;
    }

    public List<Widget> getPortalWidgets() {
        return portalWidgets;
    }

    public List<Portal> getPortals() {
        return portals;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public List<BundleRight> getBundleRights() {
        return bundleRights;
    }

    public List<Link> getLinks() {
        return links;
    }

    private void addPage(Page pPage) {
        // The constant is the receiver of equals, so a page with a null state goes to the loose
        // list instead of failing.
        if (State.ASSIGNED.equals(pPage.getState())) {
            portalPages.add(pPage);
        } else {
            pages.add(pPage);
        }
    }


	// Unlike the other adders, there is no state check: every portal goes to the single portals
	// list.
	private void addPortal(Portal pPortal) {
		portals.add(pPortal);
	}

	private void addContainer(Container pContainer) {
        if (State.ASSIGNED.equals(pContainer.getState())) {
            portalContainers.add(pContainer);
        } else {
            containers.add(pContainer);
        }
	}

	private void addWidget(Widget pWidget) {
        if (State.ASSIGNED.equals(pWidget.getState())) {
            portalWidgets.add(pWidget);
        } else {
            widgets.add(pWidget);
        }
	}

    // Links are not split by state either.
    private void addLink(Link link) {
        links.add(link);
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String pBundleId) {
        this.bundleId = pBundleId;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String pBundleName) {
        this.bundleName = pBundleName;
    }

    public String getOverrideContextItemName() {
        return overrideContextItemName;
    }

    public void setOverrideContextItemName(String pOverrideContextItemName) {
        this.overrideContextItemName = pOverrideContextItemName;
    }

    public void setPortalPages(List<Page> pPortalPages) {
        this.portalPages = pPortalPages;
    }

    public void setPortalContainers(List<Container> pPortalContainers) {
        this.portalContainers = pPortalContainers;
    }

    public void setPortalWidgets(List<Widget> pPortalWidgets) {
        this.portalWidgets = pPortalWidgets;
    }

    public void setPages(List<Page> pPages) {
        this.pages = pPages;
    }

    public void setContainers(List<Container> pContainers) {
        this.containers = pContainers;
    }

    public void setWidgets(List<Widget> pWidgets) {
        this.widgets = pWidgets;
    }

    public void setLinks(List<Link> pLinks) {
        this.links = pLinks;
    }

    public ItemRefs getDeletedItemRefs() {
        return deletedItemRefs;
    }

    public void setDeletedItemRefs(ItemRefs pDeletedItemRefs) {
        this.deletedItemRefs = pDeletedItemRefs;
    }

    public void addDeletedItemRef(ItemRef pDeletedItemRef) {
        this.deletedItemRefs.add(pDeletedItemRef);
    }

    // Checks run in the order Portal, Page, Widget, Container, Link, so an item matching more than
    // one of these types goes to the first match. Subclasses can override this to route their own
    // types first and then fall back here.
    public void addItem(Item item) {
        if (item instanceof Portal) {
            addPortal((Portal)item);
        } else if (item instanceof Page) {
            addPage((Page)item);
        } else if (item instanceof Widget) {
            addWidget((Widget)item);
        } else if (item instanceof Container) {
            addContainer((Container)item);
        } else if (item instanceof Link) {
            addLink((Link)item);
        } else {
            // Any other Item type is rejected here. A null item also reaches this branch, since
            // instanceof is false for null, and fails with NullPointerException when its class is
            // read.
            throw new FoundationIllegalArgumentException("Item of type " + item.getClass().getSimpleName() + " can't be added to the bundle");
        }
    }

    // Builds a plain ArrayList, not the Pages or Containers list types used as field initial
    // values. It keeps the source order and stores the cloneMerge result of each element. An empty
    // input gives an empty list; a null input fails when the loop starts.
    protected <T extends Item> List<T> cloneItems(List<T> original) {
        List<T> copy = new ArrayList<T>();
        for(T t : original){
            // The unchecked cast relies on cloneMerge returning an object of the element's own
            // type; a different type only surfaces later, when an element is read as T.
            copy.add((T) t.cloneMerge());
        }
        return copy;
    }
}
