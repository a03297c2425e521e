package com.galdalor.portal.foundation.domain.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The device.xml configuration file defines the different device types supported, how they are
 * identified and what fallback device type should be used if original type is not the requested
 * device type. Use this class to access all information available in the device.xml.
 */
@XmlRootElement(name = "device")
@XmlAccessorType(XmlAccessType.NONE)
public class Device {

    /**
     * Device type name; other devices name it in fallbackTypes.
     */
    @XmlAttribute(name = "type")
    private String type;

    /**
     * Read from a single XML attribute into a list; null when the attribute is absent.
     */
    @XmlAttribute(name = "fallbackTypes")
    private List<String> fallbackTypes;

    @XmlAttribute(name = "pageTemplateTag")
    private String pageTemplateTag;

    @XmlAttribute(name = "title")
    private String title;

    /**
     * Primitive, so an absent attribute reads as 0.
     */
    @XmlAttribute(name = "width")
    private int width;

    @XmlAttribute(name = "height")
    private int height;

    /**
     * Primitive, so an absent attribute reads as false.
     */
    @XmlAttribute(name = "rotatable")
    private boolean rotatable;

    /**
     * Root of the user agent match tree for this device; null when no match element is present.
     */
    @XmlElement(name = "match")
    private MatchCriterion criterion;

    /**
     * Returns the device type.
     *
     * @return the device type
     */
    public String getType() {
        return type;
    }

    public void setType(String pType) {
        type = pType;
    }

    /**
     * Returns requested user agent match criterion.
     *
     * @return the match criterion
     */
    public MatchCriterion getCriterion() {
        return criterion;
    }

    public void setCriterion(MatchCriterion pCriterion) {
        criterion = pCriterion;
    }

    /**
     * Returns requested device title.
     *
     * @return the device title
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    
    /** 
     * Returns the page template tag.
     *
     * @return the page template tag
     */
    public String getPageTemplateTag() {
        return pageTemplateTag;
    }

    public void setPageTemplateTag(String pPageTemplateTag) {
        pageTemplateTag = pPageTemplateTag;
    }


    /**
     * Returns requested device width.
     *
     * @return the device width
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int pWidth) {
        width = pWidth;
    }

    /**
     * Returns requested device height.
     *
     * @return the device height
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int pHeight) {
        height = pHeight;
    }

    /**
     * Returns requested device rotatable flag.
     *
     * @return the device rotatable flag
     */
    public boolean getRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean pRotatable) {
        rotatable = pRotatable;
    }

    /**
     * Returns the fall back device types.
     *
     * @return the fall back device types
     */
    public List<String> getFallbackTypes() {
        // Returns the stored list itself, so callers can change this device's fallbacks.
        return fallbackTypes;
    }

    public void setFallbackTypes(List<String> pFallbackTypes) {
        fallbackTypes = pFallbackTypes;
    }

}
