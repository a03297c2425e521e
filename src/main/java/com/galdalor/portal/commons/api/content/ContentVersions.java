package com.galdalor.portal.commons.api.content;

import java.util.Map;
import java.util.Set;

/**
 * Used to express a list of versions of a list of start points within a content
 * repository.
 *
 */
public interface ContentVersions {

    /**
     * Get a unique set of references.
     *
     * @return unique set of references
     */
    public Set<String> getObjectRefs();

    /**
     * Given an object reference, get the version associated with it.
     *
     * @param  ref the reference to look up for
     * @return the version of the content node, or null if not found
     */
    public String getVersion(String ref);

    /**
     * Create a complete mapping of object reference to version.
     *
     * @return complete mapping
     */
    public Map<String, String> getMapping();

    /**
     * Get the size of the mapping.
     *
     * @return size of mapping
     */
    public int size();

}
