/*
 * Carries what a tab-container template needs on top of the common fields of BaseRendererRequest;
 * TabContainerResolver fills it in build, and it has only getters and setters.
 */
package com.galdalor.portal.foundation.presentation.renderer.request;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.List;
import java.util.Map;

/**
 * TabContainerRequest holds information required to render tabbed container
 * 
 */

public class TabContainerRequest extends BaseRendererRequest {

	/**
	 * One map per listed child, in the container's child order, keyed by name, title, urlString,
	 * canPersonalize and isSelectedChild.
	 */
	private List<Map<String, Object>> childList;

	private boolean canPersonalize;

	/**
	 * Inline CSS style that is empty only when the item's hideTab property is "false", otherwise
	 * "display:none;".
	 */
	private String hideTabbar;

	private String topBanner;

	private String itemName;

	/**
	 * Stays null when no child matches the chosen name.
	 */
	private Item selectedChild;

	public List<Map<String, Object>> getChildList() {
		return childList;
	}

	public void setChildList(List<Map<String, Object>> pChildList) {
		this.childList = pChildList;
	}

	public boolean isCanPersonalize() {
		return canPersonalize;
	}

	public void setCanPersonalize(boolean pCanPersonalize) {
		this.canPersonalize = pCanPersonalize;
	}

	public String getHideTabbar() {
		return hideTabbar;
	}

	public void setHideTabbar(String pHideTabbar) {
		this.hideTabbar = pHideTabbar;
	}

	public String getTopBanner() {
		return topBanner;
	}

	public void setTopBanner(String pTopBanner) {
		this.topBanner = pTopBanner;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String pItemName) {
		this.itemName = pItemName;
	}

	public Item getSelectedChild() {
		return selectedChild;
	}

	public void setSelectedChild(Item pSelectedChild) {
		this.selectedChild = pSelectedChild;
	}
}
