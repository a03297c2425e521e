/*
 * Portal is the top container item. It tags itself with the PORTAL type, sends definition,
 * instance and item handling to one bean name, and builds its URI from its own name alone. The
 * default landing page and default device live as entries in the inherited property bag, so the
 * accessors here only read or store those entries. visit runs the base class walk before calling
 * the visitor's portal hook.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Portal domain object, a container at the top of the item hierarchy.
 * 
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Portal extends BaseContainer {

    /**
     * Holds the value of the default <tt>DefaultLandingPage</tt> of a portal
     */
    public static final String DEFAULT_LANDING_PAGE = "DefaultLandingPage";

    public static final String DEFAULT_DEVICE = "DefaultDevice";

    public static final String HAS_MASTER_PAGES = "hasMasterPages";

    public static final String PORTAL_HANDLER = "portalHandler";

    /**
     * Creates a new empty portal object
     */
    public Portal() {
        // The stored type string is the enum constant name, PORTAL.
        super.setType(ItemType.PORTAL.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return PORTAL_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return PORTAL_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return PORTAL_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "portalTransformer";
    }

    @Override
    public URI getURI() {
        // Unlike a page URI, no context name is included, so a portal named main gives
        // /portals/main.
        return URI.create("/portals/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ItemType.PORTAL;
    }

    public String getDefaultLandingPage() {
        // Requires the DefaultLandingPage property to exist, because the result of getProperty is
        // dereferenced at once; the value is cast to String.
        return (String) getProperty(DEFAULT_LANDING_PAGE).getValue();
    }

    public void setDefaultLandingPage(final String pDefaultLandingPage) {
        // The landing page name is wrapped in a StringPropertyValue under the DEFAULT_LANDING_PAGE
        // key, which is the same key the getter reads.
        this.setProperty(new PropertyDefinition(Portal.DEFAULT_LANDING_PAGE,
                new StringPropertyValue(pDefaultLandingPage)));
    }

    @Override
    public Item createNewInstance() {
        return new Portal();
    }

    /**
     * Accept a <i>visitor</i> pattern with the object as the visitee.
     * 
     * @param visitor
     *            the visitor which instance method is to be called.
     */
    @Override
    public void visit(final Visitor visitor) {
        // The inherited visit runs first, so anything it triggers on the visitor happens before
        // visitPortal.
        super.visit(visitor);
        visitor.visitPortal(this);
    }

    public String getDefaultDevice() {
        String defaultDevice = null;
        // When no DefaultDevice property is set, the method returns null instead of failing.
        if (getProperty(DEFAULT_DEVICE) != null) {
            defaultDevice = (String) super.getProperty(DEFAULT_DEVICE).getValue();
        }
        return defaultDevice;
    }
}
