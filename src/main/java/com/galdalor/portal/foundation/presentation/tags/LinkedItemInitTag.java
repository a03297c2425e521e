package com.galdalor.portal.foundation.presentation.tags;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.model.LinkedItem;
import com.galdalor.portal.foundation.presentation.controller.NexusSpringBeanProvider;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * A tag used for preparing a linked item for rendering.
 */
public class LinkedItemInitTag {
	/**
	 * Private constructor, this class should not be instantiated as it only provides a static method
	 * {@link #init()}.
	 */
	private LinkedItemInitTag() {
	}

	/**
	 * Prepares the LinkedItem for rendering and sets it as a request attribute named "linkedItem".
	 * 
	 * @throws FoundationException
	 *             if the LinkedItem could not be initialized
	 */
	public static void init() throws FoundationException {
		// Runs against the request bound to the current thread, so it only works while a request
		// is being handled.
		HttpServletRequest request = ContextUtils.getCurrentRequest();

		// "item" and "link" must already be set as request attributes. A missing one is passed on
		// as null, and a value of another type fails the cast.
		Item item = (Item) request.getAttribute("item");
		Link requestLink = (Link) request.getAttribute("link");
		// Null when the request has no "state" parameter.
		String linkState = request.getParameter("state");
		String contextPath = request.getContextPath();

		LinkedItem linkedItem = NexusSpringBeanProvider.getLinkedItemBusinessProcess().prepareRender(item, requestLink,
				linkState, contextPath);

		// Overwrites any earlier "linkedItem" attribute on this request.
		request.setAttribute("linkedItem", linkedItem);
	}
}
