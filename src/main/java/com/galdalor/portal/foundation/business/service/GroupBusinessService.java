package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Users;

/**
 * Group business service
 * Supports management of the Group entity.
 *
 */
public interface GroupBusinessService {

    /**
     * Creates new group.
     *
     * @param group the group
     * @return group
     * @throws ItemAlreadyExistsException item already existent exception
     * @throws FoundationDataException foundation data exception
     */
    Group createGroup(Group group) throws ItemAlreadyExistsException, FoundationDataException;

    /**
     * Retrieves the group.
     *
     * @param groupName the group name
     * @return group
     * @throws ItemNotFoundException thrown if item is not found
     */
    Group getGroup(String groupName) throws ItemNotFoundException;

    /**
     * Deletes the group.
     *
     * @param groupName the group name
     * @throws ItemNotFoundException thrown if item is not found
     */
    void deleteGroup(String groupName) throws ItemNotFoundException;

    /**
     * Retrieves a filtered list of groups with the identified sorted order.
     *
     * @param filter identifier of the filter
     * @param sorter identifier for the sort order
     * @return collection of groups
     */
    Groups getGroups(Sorter sorter, Filter filter);

    /**
     * Updates the group.
     *
     * @param groupName the group name
     * @param group the group
     * @throws ItemNotFoundException thrown if item is not found
     * @throws ItemAlreadyExistsException item already existent exception
     * @throws FoundationDataException foundation data exception
     */
    void updateGroup(String groupName, Group group)
            throws ItemNotFoundException, ItemAlreadyExistsException, FoundationDataException;

    /**
     * Retrieves the assigned users to the group.
     *
     * @param groupName the group name
     * @param sorter identifier for the sort order
     * @param filter identifier of the filter
     * @return returns a list of users
     * @throws ItemNotFoundException thrown if item is not found
     */
    Users getUsersForGroup(String groupName, Sorter sorter, Filter filter) throws ItemNotFoundException;

    /**
     * Assigns users to group.
     *
     * @param groupName the group name
     * @param users the users
     * @throws ItemNotFoundException thrown if item is not found
     */
    void assignUsersToGroup(String groupName, Users users) throws ItemNotFoundException;
}
