package com.galdalor.portal.foundation.domain.presentation.event;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * The event that is generated when a response for a given item
 * is served from the URL cache.
 */
public class BeforeURLCacheResponseEvent extends Event {

	/**
	 * The possible response types.
	 */
    public enum ResponseType {
        HTML, XML
    }

    /**
     * Either field may be null; neither constructor argument is checked.
     */
    private final Item rootItem;
    private final ResponseType responseType;

    /**
     * Creates the event.
     *
     * @param pRootItem the root item handled for this request.
     * @param pResponseType the type of the response.
     */
    public BeforeURLCacheResponseEvent(Item pRootItem, ResponseType pResponseType) {
        this.rootItem = pRootItem;
        this.responseType = pResponseType;
    }

    /**
     * @return the root item of this request.
     */
    public Item getRootItem() {
        return rootItem;
    }

    /**
     * @return the response type.
     */
    public ResponseType getResponseType() {
        return responseType;
    }

}
