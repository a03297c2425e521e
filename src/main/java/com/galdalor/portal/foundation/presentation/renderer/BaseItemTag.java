package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Holds the item a JSP tag renders; src may be null until the container calls setSrc.
 */
public abstract class BaseItemTag extends RequestContextAwareTag {

    protected Item src;

    public BaseItemTag() {
        super();
    }

    /**
     * Returns the target element to be rendered into the portal page response.
     *
     * @return target element to be rendered into the portal page response.
     */
    public Item getSrc() {
        return this.src;
    }

    /**
     * Sets the target element to be rendered into the portal page response.
     *
     * @param src the target element to be rendered into the portal page response.
     */
    public void setSrc(Item src) {
        this.src = src;
    }
}
