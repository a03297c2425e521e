package com.galdalor.portal.foundation.model;

/**
 * Contains the name of the uuid property.
 */
public class ChildInfo {
	/**
	 * Key under which a child entry records the uuid of its linked item.
	 */
	public static final String LINK_ITEM_UUID_PROPERTY_NAME = "linkItemUuid";
	
	private ChildInfo() {
	}
}
