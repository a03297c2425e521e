package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;

/**
 * Tags Data Access Object
 *
 */
public interface TagDao {

    /**
     * @param name            The name of the tag
     * @param contextItemName The portal name the tag is used in
     * @param propertyName    The item property where the tag is used in
     * @return the tag or null if no tags can be found for the above reference
     */
    Tag getByName(String name, String contextItemName, String propertyName);

    /**
     * @param contextItemName The context item name
     * @param sorter          The sorter settings
     * @param filter          The filter settings
     * @return
     */
    Tags get(String contextItemName, Sorter sorter, Filter filter);

    /**
     * @param item The tag that must be persisted
     * @return the persisted tag
     * @throws TagAlreadyExistsException when the tag already exists
     */
    Tag store(Tag item) throws TagAlreadyExistsException;

    /**
     * Delete tag and flush changes. If content items can be tagged in your project:
     * Make sure to call the framework components that do the item mapping for this tag!
     *
     * @param tagToDelete The tag details
     * @throws FoundationStructureException
     */
    void delete(Tag tagToDelete) throws FoundationStructureException;

    /**
     * Makes sure that the JPA session doesn't contain any persisted
     * instances of the object.
     *
     * @param obj Object to evict
     */
    void detach(Tag obj);

    /**
     * Full Session flush.
     */
    void flush();
}
