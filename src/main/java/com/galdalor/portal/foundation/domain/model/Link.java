package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.UnsupportedHttpStatusException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.StringUtils;

/**
 * Represents a navigation destination.
 * <p/>
 * The Link object contains transient information in the form of properties on the Link.
 * <p/>
 * For example a Hypermedia navigational link only has children in the getChildren() member variable
 * of Item.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Link extends BaseContainer {
    /** The item type. */
    public static final ItemType ITEM_TYPE = ItemType.LINK;

    /**
     * the empty link.
     */
    public static final Link EMPTY_LINK = null;
    /** Value for the topmost Link in the service model. */
    public static final String MASTER_PAGE_ROOT_LINK = "masterpage_root";

    /** Property for the generated URL of the Link. */
    public static final String GENERATED_URL_PROPERTY = "generatedUrl";

    /** Property for the section name for links that are assigned to one of the multiple sections. */
    public static final String SECTION_NAME_PROPERTY = "sectionName";

    /**
     * Property for navigation link default visibility.
     */
    public static final String SHOW_IN_MENU_PROPERTY = "showInMenu";

    /**
     * Name of the property that flags a link as the default landing page.
     */
    public static final String IS_DEFAULT_LANDING_PAGE_PROPERTY = "isDefaultLandingPage";

    /**
     * Property for navigation link destination.
     */
    public static final String ITEMREF_PROPERTY = "ItemRef";

    /**
     * Property for the state of a link or dialog.
     */
    public static final String STATE_PROPERTY = "State";

    /**
     * Property whose presence marks a divider link.
     */
    public static final String CLASS_NAME_PROPERTY = "className";
    /**
     * Property for external link destination.
     */
    public static final String URL_PROPERTY = "Url";
    /**
     * Property for URL template for embedding Widgets.
     */
    public static final String URL_TEMPLATE_PROPERTY = "urlTemplate";

    /**
     * Children with this property true have their item refs merged into the parent's set by
     * getListOfItemRefs.
     */
    public static final String SECURITY_SAME_AS_PARENT_PROPERTY = "SecuritySameAsParent";

    /**
     * Its value is parsed as the HTTP status code for a redirect, and its presence with text marks
     * the link as a redirect.
     */
    public static final String REDIRECT_CODE_PROPERTY = "redirectionMethod";
    public static final String REDIRECT_TARGET_PROPERTY = "targetPage";

    /** Definition handler name. */
    public static final String LINK_DEFINITION_HANDLER = "linkDefinitionHandler";
    /** Instance handler name. */
    public static final String LINK_INSTANCE_HANDLER = "linkInstanceHandler";

    /**
     * The path of the link.
     *
     * This is not the generated URL of the Link, but the path of the link relative to the context item.
     */
    private String path;

    /**
     * Default constructor.
     */
    public Link() {
        // The type is set at construction so every Link carries the LINK item type from the start.
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return LINK_DEFINITION_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return LINK_INSTANCE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "linkTransformer";
    }

    @Override
    public URI getURI() {
        // Example: context item "p1" and name "home" give "/portals/p1/links/home"; the names are
        // not escaped, so characters invalid in a URI make URI.create throw.
        return URI.create("/portals/" + super.getContextItemName() + "/links/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    /**
     * The final URL of the Link: the {@link Link#URL_PROPERTY}, or the generated URL if that is not set.
     *
     * @return the URL.
     */
    @XmlElement(name = "finalUrl")
    public String getUrl() {
        // An explicit Url wins over the generated one; null only when neither is set.
        String url = this.getProperty(URL_PROPERTY, (String) null);

        if (url == null) {
            url = this.getProperty(GENERATED_URL_PROPERTY, (String) null);
        }
        return url;
    }

    /**
     * This returns the link path relative to the context item.
     *
     * @return the link path relative to the context item.
     */
    @XmlElement(name = "path")
    public String getPath() {
        return this.path;
    }

    /**
     * Set the path of this link.
     *
     * @param pPath
     *            the path of the link
     */
    public void setPath(final String pPath) {
        this.path = pPath;
    }

    /**
     * {@inheritDoc}
     *
     * @see Item#getTitle()
     */
    @Override
    public String getTitle() {
        return this.getProperty("title", (String) null);
    }

    /**
     * Indicates if this Link is visible in the Navigation Menu. This is equivalent to
     * {@code getProperty(Link.SHOW_IN_MENU_PROPERTY))}.
     *
     * @return {@code true} if this Link is visible in the Navigation Menu, {@code false} otherwise.
     */
    public boolean isShowInMenu() {
        // Links are shown in the menu unless the property is explicitly set to false.
        return this.getProperty(SHOW_IN_MENU_PROPERTY, Boolean.TRUE);
    }

    public boolean isSecuritySameAsParent() {
        return this.getProperty(SECURITY_SAME_AS_PARENT_PROPERTY, Boolean.FALSE);
    }

    /**
     * Is the link a divider.
     *
     * @return true if it is.
     */
    public boolean isDividerLink() {
        Boolean isDivider = false;

        // Any value of className, even an empty one, marks the link as a divider.
        if (this.getProperty(CLASS_NAME_PROPERTY) != null) {
            isDivider = true;
        }
        return isDivider;
    }

    /**
     * Get the ItemRef of this state link.
     *
     * The ItemRef of a state link refers to another fragment item which source it embeds.
     *
     * @return ItemRef
     */
    public String getItemRef() {
        return this.getProperty(ITEMREF_PROPERTY, (String) null);
    }

    /**
     * Get the state of a link or dialog (e.g.: "edit", "payment").
     *
     * @return state name
     */
    public String getItemRefState() {
        return this.getProperty(STATE_PROPERTY, (String) null);
    }

    /**
     *
     * @return the {@value Link#SECTION_NAME_PROPERTY} property
     */
    public String getSectionName() {
        return this.getProperty(SECTION_NAME_PROPERTY, (String) null);
    }

    /**
     * Check if link is a State Link, i.e. its {@link Link#ITEMREF_PROPERTY} is not empty.
     *
     * @return true if yes otherwise false.
     */
    public boolean isStateLink() {
        boolean isStatelink = false;
        String itemRef = this.getItemRef();

        // An empty ItemRef counts the same as a missing one.
        if (itemRef != null && !itemRef.equals("")) {
            isStatelink = true;
        }
        return isStatelink;
    }

    /**
     * Does the Link redirect to another Link?
     *
     * @return True if {@link Link#REDIRECT_CODE_PROPERTY} is set.
     */
    public boolean isRedirect() {
        boolean isRedirect = false;

        // A property present but blank still does not count as a redirect.
        BasePropertyValue propertyValue = getProperty(REDIRECT_CODE_PROPERTY);
        if (propertyValue != null) {
            String redirectMethod = getProperty(REDIRECT_CODE_PROPERTY).getInternalValue();
            if (StringUtils.hasText(redirectMethod)) {
                isRedirect = true;
            }
        }
        return isRedirect;
    }

    /**
     * Get HTTP status code for redirection.
     *
     * @return HTTP status code for redirect
     */
    public int getRedirectStatusCode() {
        // -1 marks both "not a redirect" and "not numeric", and both end in the exception below,
        // so a returned value is always a parsed status code.
        int statusCode = -1;

        if (isRedirect()) {
            try {
                statusCode = Integer.parseInt(getProperty(REDIRECT_CODE_PROPERTY).getInternalValue());
            } catch (NumberFormatException e) {
                statusCode = -1;
            }
        }

        if (statusCode == -1) {
            throw new UnsupportedHttpStatusException("Unsupported HTTP status code: " + statusCode);
        }

        return statusCode;
    }

    /**
     * Get the UUID (Item reference) of the Link which is target of the redirection.
     *
     * @return target Link UUID
     */
    public String getRedirectTargetUuid() {
        String redirectTargetUuid = null;
        if (isRedirect()) {
            // Throws if the link is a redirect but has no target property, since getProperty is
            // dereferenced without a null check.
            redirectTargetUuid = getProperty(REDIRECT_TARGET_PROPERTY).getInternalValue();
        }
        return redirectTargetUuid;
    }

    /**
     * Check if link is an External Link, i.e. its {@link Link#URL_PROPERTY} is not empty
     * and the {@link Link#ITEMREF_PROPERTY} and {@link Link#REDIRECT_TARGET_PROPERTY} are null.
     *
     * @return true if yes otherwise false.
     */
    public boolean isExternalLink() {
        boolean isExternalLink = false;
        String itemRef = this.getItemRef();
        String url = this.getProperty(URL_PROPERTY, (String) null);
        String redirect = this.getProperty(REDIRECT_TARGET_PROPERTY, (String) null);

        // Only a non-empty Url with neither ItemRef nor redirect target qualifies; an empty
        // ItemRef string still blocks it here.
        if (url != null && !url.equals("") && itemRef == null && redirect == null) {
            isExternalLink = true;
        }
        return isExternalLink;
    }

    /**
     * Check if link is an Visual Link, i.e. its {@link Link#URL_PROPERTY} is null
     * and the {@link Link#ITEMREF_PROPERTY} is null.
     *
     * @return true if yes otherwise false.
     */
    public boolean isVisualLink() {
        boolean isVisualLink = false;
        String itemRef = this.getItemRef();
        String url = this.getProperty(URL_PROPERTY, (String) null);

        if (url == null && itemRef == null) {
            isVisualLink = true;
        }
        return isVisualLink;
    }

    public boolean isRootLink() {
        // A root link is one whose parent is the context item itself, such as a top-level link of
        // a portal.
        return StringUtils.hasText(this.getParentItemName()) && this.getParentItemName().equals(this.getContextItemName());
    }

    /**
     * Return itemRef list of this link, including itemRef list of child sub-links
     * that share the parent's security.
     *
     * @return set of itemRef in this link
     */
    public Set<String> getListOfItemRefs() {
        Set<String> itemRefList = new HashSet<String>();
        if (this.isStateLink()) {
            itemRefList.add(this.getItemRef());
        }

        for (Item childItem : this.getChildren()) {
            // Every child is assumed to be a Link; any other item type throws ClassCastException.
            Link childLink = (Link) childItem;
            if (childLink.isSecuritySameAsParent()) {
                itemRefList.addAll(((Link) childItem).getListOfItemRefs());
            }
        }

        // Repeats the add made at the top; the set ignores the duplicate.
        if (isStateLink() && isSecuritySameAsParent()) {
            itemRefList.add(this.getItemRef());
        }

        return itemRefList;
    }

    /**
     * Visit this Link object using the Visitor pattern.
     *
     * @see com.galdalor.portal.foundation.domain.conceptual.Visitor
     */
    @Override
    public void visit(final Visitor visitor) {
        // The superclass is visited before this link, so container handling runs before visitLink.
        super.visit(visitor);
        visitor.visitLink(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item createNewInstance() {
        return new Link();
    }
}
