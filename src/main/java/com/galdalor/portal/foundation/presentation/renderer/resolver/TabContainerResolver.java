package com.galdalor.portal.foundation.presentation.renderer.resolver;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.presentation.renderer.request.BaseRendererRequest;
import com.galdalor.portal.foundation.presentation.renderer.request.TabContainerRequest;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.springframework.security.access.AccessDeniedException;

/***
 * Resolves ContextItem with TabContainerRequest and populates it with
 * information from given item
 * 
 */
public class TabContainerResolver extends AbstractRendererResolver {

	private LinkBusinessService linkBusinessService;

	public TabContainerResolver(LinkBusinessService pLinkBusinessService) {
		this.linkBusinessService = pLinkBusinessService;
	}

	@Override
	public BaseRendererRequest build(Element element, Item item,
			HttpServletRequest request) {
		// prepare Item object and populate
		Container container = (Container) item;
		TabContainerRequest tabContainerRequest = new TabContainerRequest();
		tabContainerRequest.setContextPath(request.getContextPath());
		tabContainerRequest.setItemName(item.getName());

		boolean canPersonalize = canPersonalize(container);
		tabContainerRequest.setCanPersonalize(canPersonalize);

		// The tab bar shows only when hideTab is exactly "false"; an absent property hides it.
		String hideTabbar = item.getProperty("hideTab") != null
				&& item.getProperty("hideTab").getInternalValue().equals(
						"false") ? "" : "display:none;";
		tabContainerRequest.setHideTabbar(hideTabbar);

		// The no-banner class is set only when showBanner is exactly "false"; an absent property
		// shows the banner.
		String showTopBanner = item.getProperty("showBanner") != null
				&& item.getProperty("showBanner").getInternalValue()
						.equals("false") ? "bd-st-nobanner" : "";
		tabContainerRequest.setTopBanner(showTopBanner);

		initTabContainer(request, container, tabContainerRequest);
		return tabContainerRequest;
	}

	@Override
	public boolean validate(Element element, Item item,
			HttpServletRequest request) {
		return true;
	}

	/*
	 * populates the tab container request with the container's children
	 */
	private void initTabContainer(HttpServletRequest pRequest,
			Container pItem, TabContainerRequest pTabContainerRequest) {

		String itemName = pItem.getName();
		// get the current state of the page
		Link linkItem = (Link)pRequest.getAttribute("link");
		// state[0] is the container name and state[1] the selected child; both are empty strings
		// when no state applies, and null when the link has no State property.
		String[] state = getState(pRequest, itemName, linkItem);

		// The chosen child, stored in props

		String selectedChildName = pItem.getProperty("selectedChild")
				.getInternalValue();

		// The selectedChild property must exist, or this throws a NullPointerException.
		List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();

		// cycle through the children adding them to the template
		List<Item> children = pItem.getChildren();
		for (Item child : children) {

			String childName = child.getName();
			Map<String, Object> tmpChild = new HashMap<String, Object>();

			// check if we have an explicitly chosen child
			if (state[1] != null && !state[1].equals("")) {
				if (state[1].equals(childName)) {
					tmpChild.put("isSelectedChild", "bp-TabCont-tab-selected");
					pTabContainerRequest.setSelectedChild(child);
				} else {
					tmpChild.put("isSelectedChild", "");

				}

			} else {
				// check whether the child name equals the selected child name
				if (selectedChildName.equals(childName)) {
					tmpChild.put("isSelectedChild", "bp-TabCont-tab-selected");
					pTabContainerRequest.setSelectedChild(child);
				} else {
					tmpChild.put("isSelectedChild", "");
				}
			}


			// A child without a linkName gets an empty URL and is checked for rights on the child
			// itself; otherwise the link's rights are used.
			if (child.getProperty("linkName") == null
					|| child.getProperty("linkName").getInternalValue()
							.equals("")) {
				tmpChild.put("urlString", "");
				tmpChild.put("canPersonalize", canPersonalize(child));
			} else {
				Link link;
				try {

					link = linkBusinessService
							.getLink(child.getContextItemName(), child
									.getProperty("linkName")
									.getInternalValue(), false,
									1);
				} catch (ItemNotFoundException infe) {
					// A missing link aborts the whole render, while a denied link only hides that
					// tab.
					throw new FoundationRuntimeException(infe.getMessage());
				} catch (AccessDeniedException e) {
					// User does not have right to see the link
					continue;
				}
				tmpChild.put("urlString", pRequest.getContextPath() + '/'+ link.getUrl());
				tmpChild.put("canPersonalize", canPersonalize(link));
			}
			tmpChild.put("name", childName);
			// Every child needs a title property, or this throws a NullPointerException.
			tmpChild.put("title", child.getProperty("title").getInternalValue());
			childList.add(tmpChild);
		}
		pTabContainerRequest.setChildList(childList);
	}

	/**
	 * True for the COLLABORATOR profile and for any profile that compares above it.
	 */
	private boolean canPersonalize(Item item) {
		return SecurityProfile.compare(item.getSecurityProfile(),
				SecurityProfile.COLLABORATOR) >= 0;
	}

	private String[] getContainerName(String pLinkState, String pItemName) {
		// The state is a comma-separated list of entries, e.g.
		// {"tabs:selectedChild:news"},{"other:selectedChild:x"} gives ["tabs","news"] for the item
		// "tabs".
		String[] states = pLinkState.split(",");

		// loop through the states of all containers
		for (String state : states) {
			// strip braces and quotes (plain or encoded) from the state entry
			String tmpStates = state.replaceAll("\\{|\\}|\"|\\%22|\\&quot\\;", "");
			String[] tempStatesObject = tmpStates
					.split(":selectedChild:");

			// return the name and state only if the container name in the link
			// matches the currently processed one
			if (tempStatesObject[0].equals(pItemName)) {
				// An entry naming the container without ":selectedChild:" yields an empty child
				// name.
				if (tempStatesObject.length < 2) {
					// no selected child given for this container
					return new String[] { tempStatesObject[0], "" };
				}
				return tempStatesObject;
			}

		}
		// No entry matches this container, so there is no explicit selection.
		return new String[] { "",
				"" };

	}

	/*
	 * This method extracts the state from the URL or link and returns a string
	 * array containing the Tabcontainer name on 0 element and the name of the
	 * active container on 1 element
	 */
	private String[] getState(HttpServletRequest pRequest,
			String pItemName, Link pLinkItem) {

		String[] statesObj = new String[2];

		// The request parameter is used only when there is no link; a link's State property takes
		// precedence.
		if (pLinkItem == null) {

			/*
			 * If the link object and the URL parameter are null - the state is
			 * empty
			 */
			if (pRequest.getParameter("state") == null) {
				statesObj[0] = "";
				statesObj[1] = "";
			} else {
				String linkState = pRequest.getParameter("state");
				statesObj = getContainerName(linkState, pItemName);

			}

		} else {
			StringPropertyValue stateProperty = (StringPropertyValue) pLinkItem
					.getProperty("State");
			if (stateProperty != null) {
				String linkState = stateProperty.getInternalValue();
				statesObj = getContainerName(linkState, pItemName);
			}
		}

		return statesObj;
	}
}
