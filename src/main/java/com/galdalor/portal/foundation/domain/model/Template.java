package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.utils.ThreadLocalUAgentInfoHolder;
import com.galdalor.portal.foundation.commons.utils.UserAgentInfo;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Implementation of an template item to support device aspect
 * 
 */
@XmlRootElement
public class Template extends Item {

    public static final String DEFAULT_PORTAL_NAME = "portal-default";

    public static final String DEFAULT_PAGE_NAME = "page-default";

    public static final String DEFAULT_CONTAINER_NAME = "container-default";

    public static final String DEFAULT_WIDGET_NAME = "widget-default";

    public static final String DEFAULT_LINK_NAME = "link-default";

    public static final Template EMPTY_TEMPLATE = null;

    /** The template handler. */
    public static final String TEMPLATE_HANDLER = "templateHandler";

    /** The template name in the property bag corresponds to the folder name */
    public static final String BUNDLE_NAME_KEY = "BundleName";

    /**
     * Bundle used when BundleName is missing or blank.
     */
    private static final String DEFAULT_BUNDLE_NAME = "default";

    public static final String DEFAULT_DEVICE_NAME_KEY = "DefaultDevice";

    /**
     *
     * @param name
     *            the name of the template
     * @param pItemT
     *            the {@link ItemType} of the template (
     *            {@link ItemType#PAGE}/{@link ItemType#CONTAINER}
     *            /{@link ItemType#WIDGET}/{@link ItemType#LINK})
     * @param defaultTemplateDevice
     *            the default device for this template (must be a key known by
     *            the DeviceType domain model).
     */
    public Template(final String name, final ItemType pItemT,
            String defaultTemplateDevice) {
        // The protected constructor sets type, context and the "Web" default, and the later
        // setters override them.
        this();
        super.setName(name);
        super.setSubType(pItemT.name());
        // A null device keeps "Web", because setDefaultDevice ignores null.
        setDefaultDevice(defaultTemplateDevice);
    }

    protected Template() {
        super();
        super.setType(ItemType.TEMPLATE.name());
        super.setContextItemName(PortalFoundation.FOUNDATION_CONTEXT_NAME);
        // Guarantees a DefaultDevice property, so getDefaultDevice does not meet a missing
        // property on templates built here.
        setDefaultDevice("Web");
    }

    /**
     * Define the template handler to identify the object definition findings
     * and maintenance.
     */
    @Override
    protected String getDefinitionHandler() {
        return TEMPLATE_HANDLER;
    }

    /**
     * The reference or identifiable name of the item's instance handler.
     * 
     * @return the identifiable name of the instance handler.
     */
    @Override
    protected String getInstanceHandler() {
        return TEMPLATE_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return TEMPLATE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "templateTransformer";
    }
    
    /**
     * Get the view name specific to the user agent of the current device
     * 
     * @return Returns the location if available for the user agent's reported
     *         type in the property bundle for the selected device bundle type.
     *         Otherwise the template's default device is used.
     */
    public String getDeviceSpecificViewName() {
        // Resolution order is the portal override device, then the request's device type, then its
        // fallback types in order, then the template default. A later step runs only while
        // viewName is null or blank.
        String viewName = null;

        /** get the user agent info */
        UserAgentInfo userAgentInfo = ThreadLocalUAgentInfoHolder
                .getUserAgentInfo();
        /** get the bundle name from the property bag */
        String bundleName = null;
        if ((this.getProperty(BUNDLE_NAME_KEY) != null)
                && (this.getProperty(BUNDLE_NAME_KEY).getValue() != null)) {
            bundleName = this.getProperty(BUNDLE_NAME_KEY).getValue().toString();
        }
        // A blank name counts as missing, so "  " becomes "default".
        if ((bundleName == null) || (bundleName.trim().length() < 1)) {
            bundleName = DEFAULT_BUNDLE_NAME;
        }

        /** view name can be overruled at the portal level */
        if ((portalOverruleDevice != null)
                && !portalOverruleDevice.equals("None")
                && (this.getProperty(portalOverruleDevice) != null)) {
            // The value is used without a null check, so an existing property with a null value
            // throws here. The literal "None" disables the override.
            viewName = this.getProperty(portalOverruleDevice).getValue()
                    .toString();
        }

        if ((viewName == null) || (viewName.trim().length() < 1)) {
            /** if no portal overrule device specified use the ua info device */
            if ((userAgentInfo != null)
                    && (this.getProperty(userAgentInfo.getDeviceType()) != null)
                    && (this.getProperty(userAgentInfo.getDeviceType())
                            .getValue() != null)) {
                viewName = this.getProperty(userAgentInfo.getDeviceType())
                        .getValue().toString();
            }

            if (((userAgentInfo != null) && ((viewName == null) || (viewName
                    .trim().length() < 1)))
                    && (userAgentInfo.getFallbackTypes() != null)) {

                /** if no device found try one of the fallback type */
                Iterator<String> iterator = userAgentInfo.getFallbackTypes()
                        .iterator();
                while (iterator.hasNext()) {
                    String fallbackType = iterator.next();

                    if ((fallbackType != null)
                            && (this.getProperty(fallbackType) != null)
                            && (this.getProperty(fallbackType).getValue() != null)) {
                        viewName = this.getProperty(fallbackType).getValue()
                                .toString();
                        // The first fallback type that has a value wins.
                        break;
                    }
                }
            }

            if ((viewName == null) || (viewName.trim().length() < 1)) {
                /** if fallback type still not found use the template default device */
                String defaultDevice = getDefaultDevice();
                if (this.getProperty(defaultDevice) != null) {
                    // When even the default device has no property, viewName stays null and the
                    // result reads "bundle/null".
                    viewName = this.getProperty(defaultDevice).getValue()
                            .toString();
                }
            }
        }
        // Bundle "default" with a value "page.jsp" for device "Web" gives "default/page.jsp".
        return bundleName + "/" + viewName;
    }

    @Override
    public URI getURI() {
        return URI.create("/templates/" + this.getName());
    }

    @Override
    public ItemType getItemType() {
        return ItemType.TEMPLATE;
    }

    public String getPortalOverruleDevice() {
        return portalOverruleDevice;
    }

    public void setPortalOverruleDevice(String pPortalOverruleDevice) {
        this.portalOverruleDevice = pPortalOverruleDevice;
    }

    public String getDefaultDevice() {
        // Throws NullPointerException if the DefaultDevice property is gone.
        return (String) super.getProperty(DEFAULT_DEVICE_NAME_KEY).getValue();
    }

    /**
     * Set the default device for the template
     * 
     * @param templateDefaultDevice
     *            default device for the template. Must be one of the keys
     *            specified in the DeviceType domain model
     */
    public void setDefaultDevice(String templateDefaultDevice) {
        // Null is ignored, so the current default device is kept.
        if (templateDefaultDevice != null) {
            super.setProperty(new PropertyDefinition(DEFAULT_DEVICE_NAME_KEY,
                    new StringPropertyValue(templateDefaultDevice)));
        }
    }

    /**
     * Overruler for the view based on portal settings
     */
    private String portalOverruleDevice;

    @Override
    public Template createNewInstance() {
        // Uses the protected constructor, so the new instance has no name or subtype but defaults
        // to device "Web".
        return new Template();
    }

    @Override
    public void visit(final Visitor visitor) {
        super.visit(visitor);
        visitor.visitTemplate(this);
    }

}
