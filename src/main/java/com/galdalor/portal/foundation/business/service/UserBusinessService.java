package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationReadOnlyException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.UserProfile;
import com.galdalor.portal.foundation.domain.model.Users;

import java.util.Date;
import java.util.List;

/**
 * Interface for the UserService. It exposes an interface to allow all user
 * operations on groups and roles.
 */
public interface UserBusinessService {
    
    /**
     * Creates a new user.
     * @param user the user
     * @return created user
     * @throws FoundationDataException if there is not enough data for creating user
     * @throws ItemNotFoundException if one of the groups to which the user is added is not found
     */
    User createUser(User user)
            throws FoundationDataException, ItemNotFoundException, ItemAlreadyExistsException;
    
    /**
     * Retrieves a user.
     *
     * @param userName the user name
     * @return the user
     * @throws ItemNotFoundException if not found
     */
    User getUser(String userName) throws ItemNotFoundException;
    
    /**
     * Retrieves the current user.
     * It will always return a user; if the user has no backing item, it is a &#34;virtual&#34; user
     * with only a loginname, of the sort that is returned when access was granted centrally
     * and it was deemed not necessary to share a user entity for each central user.
     * Transient users have a non-null &#34;isTransientUser&#34; field.
     *
     * @return the current principal
     */
    UserProfile getCurrentUser();
    
    /**
     * Deletes a user.
     * 
     * @param userName the user name
     * @throws ItemNotFoundException if not found
     */
    void deleteUser(String userName) throws ItemNotFoundException;
    
    /**
     * Retrieves users.
     *
     * @param sorter the sorter
     * @param filter the filter
     * @return the users
     */
    Users getUsers(Sorter sorter, Filter filter);
    
    /**
     * Updates a user.
     * 
     * @param oldLoginName
     *            the current loginName of the user
     * @param user the updated user
     * @throws FoundationDataException if there is not enough data for creating user
     * @throws ItemNotFoundException if one of the user groups is not found or current user
     * @throws FoundationReadOnlyException when user is read-only
     */
    void updateUser(String oldLoginName, User user)
            throws FoundationDataException, ItemNotFoundException, FoundationReadOnlyException;

    /**
     * Updates user&#39;s last logged in time (to current time).
     * 
     * @param userIdentifier the instance which identifier is applicable for this Groups and Roles Management
     * @param lastLoggedIn the last logged in date
     * @throws ItemNotFoundException if no instance exist for this identifier
     */
    void updateUserLastLoggedInTime(final String userIdentifier, Date lastLoggedIn) throws ItemNotFoundException;
    
    /**
     * Retrieves groups for a user (basis groups - those that are of type BASIS on persistent model).
     * This is a shorthand method for service layer use to refrain from model filtering services.
     * 
     * @param userName
     *            the user name
     * @return the groups for the user
     * @throws ItemNotFoundException if not found
     */
    List<Group> getGroupsForUser(String userName) throws ItemNotFoundException;
    
    /**
     * Assigns a user to groups.
     * 
     * @param userName
     *            the user name
     * @param groups
     *            the groups
     * @throws ItemNotFoundException if user not found
     */
    void assignGroupsToUser(String userName, Groups groups) throws ItemNotFoundException;
    
    /**
     * Removes user from a group (although group membership information can and will be deleted, the group itself will
     * not be deleted).
     * 
     * @param userName
     *            the user identifier
     * @param groupName
     *            the group name
     * @throws ItemNotFoundException if group not found
     */
    void removeUserFromGroup(String userName, String groupName) throws ItemNotFoundException;
    
}
