package com.galdalor.portal.foundation.nexus.utils;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utils class containing functions helpful for modifying an Item with default
 * information, creating links and changing property type or view.
 */
public final class ItemUtils {


    private ItemUtils() {
    }
    


    /**
     * Returns the final URL by removing the context path from 
     * referrer URL. 
     * @param pRequest request object
     * @param pReferrerURI request referrer URL
     * @return final URL by removing the context path.
     */
    public static String getFinalUrl(final HttpServletRequest pRequest, final String pReferrerURI) {
        // Only the path part of the referrer is kept, so any query string or fragment is dropped.
        String output = UriComponentsBuilder.fromUriString(pReferrerURI).build().getPath();
        String domain = pRequest.getContextPath();
        // The context path is used as a regex by replaceFirst, and only its first match is
        // removed. With context "/portal", "/portal/home" becomes "home". With an empty context
        // path, only the leading slash is removed.
        output = output.replaceFirst(domain + "/", "");
        String decodedOutput = null;
        try {
            // Decoding happens after the prefix is stripped, so an encoded context path in the
            // referrer is not matched. UTF-8 is always supported, so the fallback only keeps the
            // compiler satisfied.
            decodedOutput = URLDecoder.decode(output, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            decodedOutput = output;
        }
        return decodedOutput;
    }
    
    /**
     * 
     * Generates required Json for linked item.
     * @param pLinkedItem linked item
     * @param pSelectedChild active child item
     * @return JsonObject for pLinkedItem and pSelectedChild.
     */
    public static String generateJsonObject(final Container pLinkedItem, final Container pSelectedChild) {
        // Contains the name of the linked item plus the name of the currently selected child.
        final StringBuilder pConfigurationBuilder = new StringBuilder(50);
        pConfigurationBuilder.append("{\"");
        pConfigurationBuilder.append(pLinkedItem.getName());
        pConfigurationBuilder.append("\":{\"selectedChild\":\"");
        pConfigurationBuilder.append(pSelectedChild.getName());
        pConfigurationBuilder.append("\"}}");
        return pConfigurationBuilder.toString();
    }
    
    /**
     * Set/override property values object on items.
     * @param pPropertyName name of the property
     * @param pPropertyValue Property Value
     * @param pItems list of items
     */
    public static void setProperty(final String pPropertyName, final String pPropertyValue, final Item...pItems) {
        // Delegates with a null type, so the value keeps whatever default type StringPropertyValue
        // gives it.
        setProperty(pPropertyName, pPropertyValue, null, pItems);
    }

    /**
     * Returns Property value for the input property name.
     * @param pItem item whose  property value need to be fetched 
     * @param pPropertyName property name
     * @return property value.
     */
    public static String getPropertyInternalValue(final Item pItem, final String pPropertyName) {
        // Returns null both when the property is absent and when its internal value is null.
        BasePropertyValue property = pItem.getProperty(pPropertyName);
        String value = null;
        if (property != null) {
            value = property.getInternalValue();
        }
        return value;
    }
    /**
     * Sets a double type property on the Items with name pPropertyName and value pPropertyValue.
     * @param pPropertyName Name of the property
     * @param pPropertyValue Property Value
     * @param pItems list of items
     */
    public static void setPropertyAsDouble(final String pPropertyName, final String pPropertyValue,
            final Item...pItems) {
        for (Item item : pItems) {
            // check if there no property definitions on this
            if (item.getPropertyDefinitions() == null) {
                // Creates an empty definitions map first so the following setProperty has a map to
                // write into.
                item.setPropertyDefinitions(new HashMap<>());
            }
            // Parsed again for each item; a non-numeric value throws NumberFormatException on the
            // first item, before any item is changed. A null value throws as well.
            DoublePropertyValue dPropertyValue = new DoublePropertyValue(Double.parseDouble(pPropertyValue));
            PropertyDefinition propertyDefinition = new PropertyDefinition(pPropertyName, dPropertyValue);
            item.setProperty(propertyDefinition);
        }
    }

    /**
     * Sets a property on the Items with name pPropertyName and value pPropertyValue.
     * @param pPropertyName Name of the property
     * @param pPropertyValue Property Value
     * @param pType property type
     * @param pItems list of items
     */
    public static void setProperty(final String pPropertyName, final String pPropertyValue,
            final String pType, final Item...pItems) {
        for (Item item : pItems) {
            // check if there no property definitions on this
            if (item.getPropertyDefinitions() == null) {
                item.setPropertyDefinitions(new HashMap<>());
            }
            StringPropertyValue stringPropertyValue = new StringPropertyValue(pPropertyValue);
            // A null type leaves the value's type untouched instead of clearing it.
            if (pType != null) {
                stringPropertyValue.setType(pType);
            }
            PropertyDefinition propertyDefinition = new PropertyDefinition(pPropertyName, stringPropertyValue);
            item.setProperty(propertyDefinition);
        }
    }

    /**
     * Sets a property on the Items with name pPropertyName and value pPropertyValue.
     * @param pPropertyName Name of the property
     * @param pPropertyValue Property Value
     * @param pType property type
     * @param pLabel property label
     * @param pItems list of items
     */
    public static void setProperty(final String pPropertyName, final String pPropertyValue, final String pType,
            final String pLabel, final Item...pItems) {
        for (Item item : pItems) {
            // check if there no property definitions on this
            if (item.getPropertyDefinitions() == null) {
                item.setPropertyDefinitions(new HashMap<>());
            }
            StringPropertyValue stringPropertyValue = new StringPropertyValue(pPropertyValue);
            if (pType != null) {
                stringPropertyValue.setType(pType);
            }
            PropertyDefinition propertyDefinition = new PropertyDefinition(pPropertyName, stringPropertyValue);
            // The label is set even when null.
            propertyDefinition.setLabel(pLabel);
            item.setProperty(propertyDefinition);
        }
    }

    /**
     * Sets the view hint (UI hint that can be used by UI presenter) on an Item property.
     * @param pPropertyName Name of the property that gets a view hint
     * @param pViewHintValue Name of the view hint (e.g. "date", "number", "currency", "string", "accordion"), an UI hint
     *                        that can be used by a presenter
     * @param pItems list of items
     */
    public static void setViewHint(final String pPropertyName, final String pViewHintValue,
            final Item...pItems) {
        for (Item item : pItems) {
            // check if there no property definitions on this
            if (item.getPropertyDefinitions() == null) {
                item.setPropertyDefinitions(new HashMap<>());
            }
            // Only existing properties get a view hint; unknown names are silently skipped, so set
            // the property before its hint.
            PropertyDefinition propertyDefinition = item.getPropertyDefinition(pPropertyName);
            if (propertyDefinition != null) {
                propertyDefinition.setViewHint(pViewHintValue);
            }
        }
    }
    
    


    /**
     * This method returns a container item with the parent context set, and the correct type provided
     * @param pParentItem the item for context setting
     * @return the container with default fields set
     */
    public static Container createContainer(final Item pParentItem) {
        Container container = new Container();
        addParentInfo(pParentItem, container);
        return container;
    }

    /**
     * This method adds default parent information to an Item.
     * @param pParentItem the item for context setting
     * @param pContainer the item to add context
     */
    public static void addParentInfo(final Item pParentItem, final Container pContainer) {
        // Every call assigns a new random name, overwriting any name the container already had.
        pContainer.setName(UUID.randomUUID().toString());
        // With a null parent, the container gets no context or parent name, only its defaults.
        if (pParentItem != null) {
            //set the context item name
            pContainer.setContextItemName(pParentItem.getContextItemName());
            pContainer.setParentItemName(pParentItem.getName());
        }
        pContainer.setType(ItemType.CONTAINER.name());
        //set defaults
        addItemDefaults(pContainer);
    }


    /**
     * Adds default values to the Item instance given: uuid, creation, modification etc.
     * @param pItem the Item to set the default information for
     */
    private static void addItemDefaults(final Item pItem) {
        //generate a new guid as an identifier for this item
        pItem.setUuid(UUID.randomUUID().toString());
        //use a constant here for now
        String userId = "user";
        // Creator and modifier are always the fixed id "user", not the requesting user.
        pItem.setCreatedBy(userId);
        // Creation and modification times are read separately and may differ by a few
        // milliseconds.
        pItem.setCreatedTimestamp(Calendar.getInstance().getTime());
        pItem.setLastModifiedBy(userId);
        pItem.setLastModifiedTimestamp(Calendar.getInstance().getTime());
        // portals are deployed, other items are instantiated
        if (pItem instanceof Portal) {
            pItem.setState(State.DEPLOYED);
        } else {
            pItem.setState(State.INSTANTIATED);
        }
        pItem.setPublicationStatus(PublicationStatus.NOT_PUBLISHED);
    }

    /**
     * This method returns a link with its default values set (similar to the method above)
     * @param pLink the link to utilise for the context (e.g. parent/parent path)
     * @return the link with defaults set
     */
    private static Link createLink(final Link pLink) {
        Link link = new Link();
        link.setName(UUID.randomUUID().toString());
        if (pLink != null) {
            link.setContextItemName(pLink.getContextItemName());
            // The given link becomes the parent, so the new link inherits its context and sits
            // under it by name.
            link.setParentItemName(pLink.getName());
        }
        addItemDefaults(link);
        return link;
    }

    /**
     * This method returns a link with its default values set and the ADMIN security profile
     * @param pLink the link to utilise for the context (e.g. parent/parent path)
     * @return the link with defaults set
     */
    public static Link createNewLink(final Link pLink) {
        Link link = createLink(pLink);
        // Overrides whatever profile the defaults left, so every new link created here is ADMIN.
        link.setSecurityProfile(SecurityProfile.ADMIN);
        return link;

    }

    /**
     * This method returns a container copying the name, uuid and parent context of the given container,
     * with the container type set
     * @param pParentItem the item to carry context from
     * @return the container with some default information set
     */
    public static Container createCopyWithNames(final Container pParentItem) {
        // Only the identity and placement fields are copied. Properties, state, timestamps and the
        // parent's own type are not, and the type is forced to container.
        Container container = new Container();
        container.setName(pParentItem.getName());
        container.setUuid(pParentItem.getUuid());
        container.setContextItemName(pParentItem.getContextItemName());
        container.setParentItemName(pParentItem.getParentItemName());
        container.setType(ItemType.CONTAINER.name());
        return container;
    }

    /**
     * Calculate the section label based on a section name. this is the name with all non-alphanumeric
     * characters stripped out.
     * @param pSectionName the name of the wrapper container for example: section_1
     * @return the label for the wrapper container for example: section1
     */
    public static String calculateSectionName(final String pSectionName) {
        // Keeps only ASCII letters and digits, so accented letters are dropped too. Throws on
        // null.
        return pSectionName.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * checks to see if the incoming uuid is a linked landing page
     * @param pDefaultLandingPageLinks list of the portal default landing page links
     * @param pLinkUuid the requesting UUID for test
     * @return true if the UUID is a default
     *         landing page
     */
    public static boolean isDefaultLandingPage(final List<Link> pDefaultLandingPageLinks, final String pLinkUuid) {
        boolean isDefaultLandingPage = false;
        if (pDefaultLandingPageLinks != null) {
            for (Link link : pDefaultLandingPageLinks) {
                // A null uuid never matches, even if a link's uuid is null; a null list gives
                // false.
                if (pLinkUuid != null && pLinkUuid.equals(link.getUuid())) {
                    isDefaultLandingPage = true;
                    break;
                }
            }
        }
        return isDefaultLandingPage;
    }
}
