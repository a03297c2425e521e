package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.springframework.util.StringUtils;

/**
 * Publish result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResult")
public class PublishResult {

	/**
	 * Root-level fields are bound directly by JAXB through field access, so renaming a field
	 * changes nothing on the wire but changing an element name changes the XML contract.
	 */
	@XmlElement(name = "bundleId")
	private String bundleId;

	@XmlElement(name = "bundleName")
	private String bundleName;

	@XmlElementWrapper(name = "publishResultItems")
	@XmlElement(name = "publishResultItem")
	private List<PublishResultItem> publishResultItems = new ArrayList<PublishResultItem>();
	
	@XmlElementWrapper(name = "publishResultErrorLogs")
	@XmlElement(name = "publishResultErrorLog")
	private List<String> publishResultErrorLogs = new ArrayList<String>();

	/**
	 * Lookup index keyed by context item name and item name, kept in step with publishResultItems
	 * by add(); transient, so it is empty after unmarshalling and getPRItem will then add
	 * duplicates of items already in the list.
	 */
	@XmlTransient
	private Map<String, PublishResultItem> quickAccessMap = new HashMap<String, PublishResultItem>();
	
	/**
	 * Once set to true by add(), only setHasErrors can clear it; adding error-free items never
	 * resets it.
	 */
	@XmlElement(name="hasErrors")
	private Boolean hasErrors = false;

	public PublishResult() {
	}

	/**
	 * Instantiates a new publish result.
	 *
	 * @param pBundleId the bundle id
	 * @param pBundleName the bundle name
	 */
	public PublishResult(String pBundleId, String pBundleName) {
		bundleId = pBundleId;
		bundleName = pBundleName;
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getBundleName() {
		return bundleName;
	}

	public List<PublishResultItem> getPublishResultItems() {
		return publishResultItems;
	}

    public List<String> getPublishResultErrorLogs() {
        return publishResultErrorLogs;
    }

    /**
	 * Adds the given publish result item.
	 * 
	 * @param publishResultItem
	 *            the publish result item
	 */
	public void add(PublishResultItem publishResultItem) {
		this.publishResultItems.add(publishResultItem);
		// Key format must match the one built in getPRItem, or lookups miss and duplicate items
		// get created. A null name yields the text "null" in the key, e.g. "cin:null-in:page1".
		String key = "cin:" + publishResultItem.getContextItemName() + "-in:" + publishResultItem.getItemName();
		// A second item with the same key replaces the map entry, but both remain in the list.
		quickAccessMap.put(key, publishResultItem);

		if (publishResultItem.getHasErrors())
			this.hasErrors = true;
	}

	public boolean getHasErrors() {
		return this.hasErrors;
	}

	public void setHasErrors(boolean pHasErrors) {
		this.hasErrors = pHasErrors;
	}

	/**
	 * Gets the pR item, creating and adding it when not present yet.
	 * 
	 * @param pContextItemName
	 *            the context item name
	 * @param pItemName
	 *            the item name
	 * @param pItemType
	 *            the item type
	 * 
	 * @return the pR item
	 */
	public PublishResultItem getPRItem(String pContextItemName, String pItemName, String pItemType) {
		// Blank or whitespace-only names are rejected here, so items created through this method
		// never carry null names in their key.
		if (!StringUtils.hasText(pContextItemName) || !StringUtils.hasText(pItemName)
                || !StringUtils.hasText(pItemType))
            throw new FoundationIllegalArgumentException("ContextItemName, ItemName and ItemType are all mandatory!");

		// The item type is not part of the key, so asking for the same names with a different type
		// returns the item created first, with its original type.
		String key = "cin:" + pContextItemName + "-in:" + pItemName;

		PublishResultItem pri = quickAccessMap.get(key);

		if (pri == null) {
			pri = new PublishResultItem(pContextItemName, pItemName, pItemType);
			this.add(pri);
		}

		return pri;
	}

	/**
	 * Filters the publish results by the given log level. This will return a new PublishResult object
	 * containing only logs equal or higher from the given one.
	 * 
	 * @param level log level
	 * @return PublishResult new object filtered by log level.
	 */
	public PublishResult filterLog(PublishResultItemLogLevel level) {
		PublishResult publishResult = new PublishResult(this.bundleId, this.bundleName);
		// The error log list is shared with this result, not copied, so appending to either one
		// shows in both.
		publishResult.publishResultErrorLogs = this.publishResultErrorLogs;
		for (PublishResultItem publishResultItem : this.publishResultItems) {
			// Each item is rebuilt by its own filterLog, so hasErrors of the new result reflects
			// only the logs that survive the filter.
			publishResult.add(publishResultItem.filterLog(level));
		}
		return publishResult;
	}

}
