package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;

/**
 * <pre>
 * Interface for retrieving User information from some persistence mechanism.
 *
 * </pre>
 *
 */

public interface UserDao {
    
    /**
     * <pre>
     * Creates a new record in the datastore.
     * The conditions for creating a new User are as follows:
     *  - The logged in User MUST hold the administrator role Group
     *  - The password and userName cannot be null (this is enforced at the Entity level anyway)
     * Creating a new user account does assume some other things.
     *  - The realm for the User exists.
     *  - The default group property values are assigned to the User.
     * </pre>
     *
     * @param pUserInput
     *            the user object to create
     * @return the created User object.
     */
    User store(final User pUserInput);


    /**
     * <pre>
     * Updates a user record in the datastore.
     * The conditions to update a User record are as follows:
     *  - The logged in user has the proper security permissions
     * </pre>
     *
     * @param pUserInput
     *            the user object to update
     * @return the updated User object.
     */
    User update(final User pUserInput);



    /**
     * <pre>
     * Get a list of {@link User}s with paging. It is possible to add a filter to match a substring
     * on the user name.
     * </pre>
     *
     * @param pFilter
     *            The Filter to search users (NAME_SUBSTRING_FILTER set user name).
     * @param pSorter
     *            the sort attribute.
     * @return List of all {@link User}s inside the given realm.
     */
    Users get(final Filter pFilter, final Sorter pSorter);


    /**
     * Retrieve the User by the ID. The ID can be null, so it can possibly return nothing
     *
     * @param pId
     *            id of the user to retrieve
     * @return the found User instance
     */
    User getById(Long pId);


    /**
     * <pre>
     * Load a specific User given its username and the realm in which it is used. This loads all relevant
     * instance data (so this is much less expensive) for the given User.
     *
     * The conditions for retrieving a UserInstance data are as follows:
     *  - The logged in USER has access, depending upon the scenario defined by the REALMS...
     *  - The password and userName cannot be null (this is enforced at the VO level anyway)
     *    - In the case of a PERSISTED MANUAL Realm - there is no need for a password
     * </pre>
     *
     * @param pUserName
     *            the unique username
     * @return the User with the given username
     * @throws ItemNotFoundException
     *             when no User instance is found.
     */
    User getByUserName(String pUserName)
            throws ItemNotFoundException;

    /**
     * <pre>
     * Get a list of {@link User}s in the given group. With the filter, a substring on the user's name can be set.
     * </pre>
     *
     * @param pGroupName
     *            the name of a group affiliated to the user.
     * @param pFilter
     *            the filter on the user name
     * @param pSorter
     *            the sort attribute.
     * @return the queried list of users with the number of elements set.
     * @throws ItemNotFoundException
     *             If no Group can be found with the given groupId
     */
    Users getByGroup(String pGroupName, Filter pFilter,
            Sorter pSorter) throws ItemNotFoundException;

    /**
     * <pre>
     * Delete the user with the given user name.
     * </pre>
     *
     * @param pUserName
     *            user name of the user
     * @throws ItemNotFoundException
     *             Thrown when an item with that item id does not exist in the database.
     */
    void delete(final String pUserName) throws ItemNotFoundException;

    /**
     * <pre>
     * Returns if a {@link User} exists for a specific user id.
     * This method is also used to authenticate a {@link User} when the RealmType is not external.
     * </pre>
     *
     * @param pUserId
     *            User id.
     * @return <code>true</code> if {@link User} exists else <code>false</code>
     */
    boolean exists(String pUserId);
}
