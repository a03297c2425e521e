package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;

/**
 * Group data access methods.
 */
public interface GroupDao {

    /**
     * @param item Group to create
     * @return created group
     */
    Group store(Group item);

    /**
     * @param item Group to update
     * @return updated group
     * @throws ItemNotFoundException
     */
    Group update(Group item) throws ItemNotFoundException;

    /**
     * @param sorter The sorter
     * @param filter The filter
     * @return Groups
     */
    Groups get(Sorter sorter, Filter filter);

    /**
     * @param id The group id
     * @return Group with given id or null
     */
    Group getById(Long id);

    /**
     * @param name The group name
     * @return item
     * @throws ItemNotFoundException
     */
    Group getByName(String name) throws ItemNotFoundException;

    /**
     * @param groupName the group name
     * @throws ItemNotFoundException when the {@link Group} with the given {@code groupName} does not exist
     */
    void delete(String groupName) throws ItemNotFoundException;

    /**
     * Returns true if a group with the specified name exists
     *
     * @param groupName The name of the group
     * @return True if the group exists
     */
    boolean exists(String groupName);

    /**
     * Remove a group from all ACLs
     *
     * @param groupName
     */
    void removeGroupFromAllACLs(String groupName);

}
