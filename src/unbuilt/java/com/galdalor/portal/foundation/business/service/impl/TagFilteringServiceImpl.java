package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.FilteringService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;

import java.lang.reflect.Field;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Applies each tag filter definition of a Filter in turn, narrowing the item list, and compares
 * tag fields by reflection or by tag type.
 */
@Service("tagFilteringService")
public class TagFilteringServiceImpl extends AbstractFilteringService implements FilteringService {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagFilteringServiceImpl.class);

	/**
	 * Filter on tags.
	 * 
	 * @param itemsToFilter
	 *            items to filter
	 * @param filter
	 *            filter with restrictions
	 * @return filtered items
	 */
	@Override
	public List<Item> filter(List<Item> itemsToFilter, Filter filter) {

		// Each definition filters the result of the previous one, so definitions combine as AND;
		// with no definitions the input list is returned unchanged.
		List<Item> filteredItems = itemsToFilter;

		// apply filterings
		for (TagFilterDefinition filterDefinition : filter.getTagFilterDefinitions()) {
			filteredItems = filter(filteredItems, filterDefinition);
		}

		return filteredItems;
	}

	/**
	 * Tests for equality between the filterDefinition valueToCompare and the
	 * item tag field value indicated by the filterDefinition fieldName.
	 * 
	 * @param item
	 *            item to filter on tags
	 * @param filterDefinition
	 *            filterDefinition with fieldName, filterOperator, valueToCompre
	 * @return boolean
	 */
	@Override
	protected boolean equalsFilter(Item item, FilterDefinition filterDefinition) {

		boolean isEqual = false;

		// A null valueToCompare throws NullPointerException once a non-blacklisted tag has a
		// non-null field value.
		Object tagValueToCompare = filterDefinition.getValueToCompare();

		for (ItemTag itemTag : item.getItemTags()) {

			// item tag is blacklisted, invalid for filtering
			if (Boolean.TRUE.equals(itemTag.isBlacklist())) {
				continue;
			}

			Tag tag = itemTag.getTag();

			Object tagFieldValue = null;

			tagFieldValue = getTagFieldValue(tag, filterDefinition.getFieldName());

			// Values are compared as strings, so a numeric field of 5 equals the value "5".
			if (tagFieldValue != null && tagValueToCompare.toString().equals(tagFieldValue.toString())) {
				isEqual = true;
				break;
			}

		}

		return isEqual;
	}

	/**
	 * Tests whether the item tag field value indicated by the filterDefinition
	 * fieldName contains the filterDefinition valueToCompare, ignoring case.
	 * 
	 * @param item
	 *            item to filter on tags
	 * @param filterDefinition
	 *            filterDefinition with fieldName, filterOperator, valueToCompre
	 * @return boolean
	 */
	@Override
	protected boolean likeFilter(Item item, FilterDefinition filterDefinition) {

		boolean isLike = false;

		Object tagValueToCompare = filterDefinition.getValueToCompare();

		// go through all item tags
		for (ItemTag itemTag : item.getItemTags()) {

			// item tag is blacklisted, so it is invalid for filtering
			if (Boolean.TRUE.equals(itemTag.isBlacklist())) {
				continue;
			}

			Tag tag = itemTag.getTag();

			Object tagFieldValue = getTagFieldValue(tag, filterDefinition.getFieldName());

			// Both sides are upper-cased, so "News" matches a tag value of "breaking NEWS".
			if (tagFieldValue != null
					&& tagFieldValue.toString().toUpperCase().contains(tagValueToCompare.toString().toUpperCase())) {
				// stop at the first matching tag
				isLike = true;
				break;
			}
		}

		return isLike;
	}

	/**
	 * A declared field of Tag, such as its name, takes precedence; otherwise fieldName is treated
	 * as a tag type, and the tag name is returned when the tag's type matches. Returns null when
	 * neither applies.
	 */
	private Object getTagFieldValue(Tag tag, String fieldName) {

		Object tagFieldValue = null;

		// try the system fieldNames
		try {
			// getDeclaredField sees only fields declared on Tag itself, not inherited ones.
			Field field = Tag.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			tagFieldValue = field.get(tag);
		} catch (IllegalAccessException e) {
			throw new FoundationIllegalArgumentException("Invalid TagFilterDefinition");
		} catch (NoSuchFieldException e) {
			// not a system field
			// try the tag types
			if (tag.getType().equals(fieldName)) {
				// if the fieldName is the same with the tag type, set the
				// tagFieldValue with the tag name
				tagFieldValue = tag.getName();
			}
		}

		return tagFieldValue;
	}
}
