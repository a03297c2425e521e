package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The Class PublishResultItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
@XmlRootElement(name = "publishResultItem")
public class PublishResultItem {
	@XmlElement(name = "contextItemName")
	private String contextItemName;
	
	@XmlElement(name = "itemName")
	private String itemName;
	
	@XmlElement(name = "itemType")
	private String itemType;
	
	@XmlElementWrapper(name = "publishResultItemLogs")
	@XmlElement(name = "publishResultItemLog")
	private List<PublishResultItemLog> logs = new ArrayList<PublishResultItemLog>();
	
	/**
	 * Set by addLog for ERROR or FATAL entries and never cleared except through setHasErrors.
	 */
	@XmlElement(name="hasErrors")
	private boolean hasErrors = false;
	
	public PublishResultItem() {
	}

	/**
	 * Instantiates a new publish result item.
	 *
	 * @param contextItemName
	 *            the context item name
	 * @param itemName
	 *            the item name
	 * @param itemType
	 *            the item type
	 */
	public PublishResultItem(String contextItemName, String itemName, String itemType) {
		super();
		this.contextItemName = contextItemName;
		this.itemName = itemName;
		this.itemType = itemType;
	}

	public String getContextItemName() {
		return contextItemName;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemType() {
		return itemType;
	}

	public List<PublishResultItemLog> getLogs() {
		return logs;
	}

	/**
	 * Returns a list of PublishResultItemLog filtered by the the given level.
	 * 
	 * @param level level to be filtered.
	 * 
	 * @return List<PublishResultItemLog> collection filtered.
	 */
	public List<PublishResultItemLog> getLogs(PublishResultItemLogLevel level) {
		List<PublishResultItemLog> result = new ArrayList<PublishResultItemLog>();
		for (PublishResultItemLog log : logs) {
			// Matches the exact level only, unlike filterLog, which keeps the given level and
			// everything above it.
			if (level == log.getLevel())
				result.add(log);
		}
		return result;
	}

	public void addLog(PublishResultItemLog log) {
		// A log with a null level fails neither check, so it is stored without marking the item as
		// failed.
		if (PublishResultItemLogLevel.ERROR == log.getLevel() || PublishResultItemLogLevel.FATAL == log.getLevel())
			this.hasErrors = true;
		this.logs.add(log);
	}
	
	public boolean getHasErrors() {
		return this.hasErrors;
	}
	
	public void setHasErrors(boolean pHasErrors) {
		this.hasErrors = pHasErrors;
	}

	/**
	 * Filters the publish results by the given log level. Returns a new PublishResultItem object
	 * containing only logs equal or higher from the given one.
	 * 
	 * @param level log level
	 * @return PublishResultItem new object filtered by log level.
	 */
	public PublishResultItem filterLog(PublishResultItemLogLevel level) {
		PublishResultItem publishResultItem = new PublishResultItem(this.contextItemName, this.itemName, this.itemType);
		for (PublishResultItemLog log : this.getLogs()) {
			// For example, filtering by WARN keeps WARN, ERROR and FATAL and drops INFO and DEBUG;
			// a log with a null level throws here.
			if (log.getLevel().isEqualOrHigherThan(level))
				publishResultItem.addLog(log);
		}
		return publishResultItem;
	}

	public static PublishResultItem create(Item item) {
	    // The item type is the simple runtime class name, so a subclass or proxy of Item yields
	    // its own name here.
	    return new PublishResultItem(item.getContextItemName(), item.getName(), item.getClass().getSimpleName());
	}
}
