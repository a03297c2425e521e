package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.TagNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;

/**
 * Tag service interface. Provides functionality for managing tags.
 */
public interface TagBusinessService {
    
    /**
     * Retrieves tags.
     * @param itemType Item type.
     * @param sorter Sorter.
     * @param filter Filter.
     * @return Tags.
     */
    Tags get(String itemType, Sorter sorter, Filter filter) throws ItemNotFoundException;
    
    /**
     * Creates new tag.
     * @param itemType Item type.
     * @param tag Tag.
     * @return Created tag.
     */
    Tag createTag(String itemType, Tag tag) throws ItemNotFoundException, TagAlreadyExistsException,
            FoundationDataException;
    
    /**
     * Removes tag.
     * @param itemType Item type.
     * @param tagName Tag name.
     * @param tagValue Tag value.
     */
    void deleteTag(String itemType, String tagName, String tagValue)
            throws TagNotFoundException, ItemNotFoundException, FoundationStructureException;
    
}
