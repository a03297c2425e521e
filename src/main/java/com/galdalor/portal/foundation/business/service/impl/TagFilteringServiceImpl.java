/*
 * Filters items by their tags for the filtering framework in AbstractFilteringService. The public
 * filter applies each tag filter definition in turn to the output of the previous one, so all
 * definitions must match. equalsFilter and likeFilter decide one item against one definition. They
 * skip blacklisted item tags and read each tag's value through getTagFieldValue, which resolves
 * the definition's field name against Tag by reflection or, for custom tags, against the tag type.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.FilteringService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Tag type of filtering implementation.
 */
@Service("tagFilteringService")
public class TagFilteringServiceImpl extends AbstractFilteringService implements FilteringService {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagFilteringServiceImpl.class);
	
	/**
	 * Example: with definitions A and B, items are first narrowed by A and the survivors by B;
	 * with no definitions the input list itself is returned.
	 */
	@Override
	public List<Item> filter(List<Item> itemsToFilter, Filter filter) {
		List<Item> filteredItems = itemsToFilter;
		for (TagFilterDefinition filterDefinition : filter.getTagFilterDefinitions()) {
			filteredItems = filter(filteredItems, filterDefinition);
		}
		return filteredItems;
	}
	
	@Override
	protected boolean equalsFilter(Item item, FilterDefinition filterDefinition) {
		boolean isEqual = false;
		String valueToCompare = filterDefinition.getValueToCompare().toString();
		String decodedValueToCompare;
		try {
			// The compare value is URL-decoded first, so "a%20b" or "a+b" matches a tag value "a
			// b".
			decodedValueToCompare = URLDecoder.decode(valueToCompare, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(LogEvents.ERROR.UTF8_ENCODING_NOT_SUPPORTED_FOR_FILTER, valueToCompare, item.getName());
			throw new FoundationRuntimeException(
					"UTF-8 encoding is not supported for the filter value " + valueToCompare + " for item " + item.getName(), e);
		}
		
		for (ItemTag itemTag : item.getItemTags()) {
			// Boolean.TRUE.equals treats a null blacklist flag as not blacklisted.
			if (Boolean.TRUE.equals(itemTag.isBlacklist())) {
				continue;
			}
			Tag tag = itemTag.getTag();
			Object tagFieldValue = getTagFieldValue(tag, filterDefinition.getFieldName());
			// Exact, case-sensitive match on the string form; the first matching tag ends the
			// loop.
			if (tagFieldValue != null && decodedValueToCompare.equals(tagFieldValue.toString())) {
				isEqual = true;
				// found a non-blacklisted tag with the required value -> stop iterating
				break;
			}
		}

		return isEqual;
	}

	@Override
	protected boolean likeFilter(Item item, FilterDefinition filterDefinition) {
		boolean isLike = false;
		Object tagValueToCompare = filterDefinition.getValueToCompare();

		for (ItemTag itemTag : item.getItemTags()) {
			if (Boolean.TRUE.equals(itemTag.isBlacklist())) {
				continue;
			}
			Tag tag = itemTag.getTag();
			Object tagFieldValue = getTagFieldValue(tag, filterDefinition.getFieldName());
			// Case-insensitive containment, e.g. compare value "Tech" matches tag value
			// "BIOTECHNOLOGY".
			if (tagFieldValue != null && tagFieldValue.toString().toUpperCase().contains(tagValueToCompare.toString().toUpperCase())) {
				isLike = true;
				break;
			}
		}

		return isLike;
	}

	/**
	 * Returns the named field's value for this tag, or the tag's name for a custom type, or null
	 * when neither applies, so that tag never matches.
	 */
	private Object getTagFieldValue(final Tag tag, final String fieldName) {
		Object tagFieldValue = null;
		try {
			// getDeclaredField sees only fields declared on Tag itself, not inherited ones.
			Field field = Tag.class.getDeclaredField(fieldName);
			// Needed to read private fields of Tag.
			field.setAccessible(true);
			tagFieldValue = field.get(tag);
		} catch (IllegalAccessException e) {
			throw new FoundationIllegalArgumentException("Invalid TagFilterDefinition");
		} catch (NoSuchFieldException e) {
			// custom tag
			if (tag.getType().equals(fieldName)) {
				// Example: field name "color" and a tag of type "color" named "red" yield "red"; a
				// tag of another type yields null.
				tagFieldValue = tag.getName();
			}
		}
		return tagFieldValue;
	}

}
