/*
 * Manages users and their group membership through UserDao and GroupDao, and encodes passwords
 * with a PasswordEncoder. createUser and updateUser share one sequence: normalise names with
 * preprocessUser, replace incoming groups with stored ones from GroupDao, validateUser on the raw
 * password, then encode and persist. getUser and getGroupsForUser skip the DAO read when the name
 * asked for is the authenticated principal's. Validation can be switched off by a configuration
 * key, which the constructor reads once.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
import com.galdalor.portal.foundation.business.service.helper.UserHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationReadOnlyException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.MessageBundledFoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.user.InvalidPasswordException;
import com.galdalor.portal.foundation.commons.exceptions.user.InvalidUsernameException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.conceptual.UserPropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.UserProfile;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Implementation of the UserBusinessService.
 * 
 */
@Service("userService")
public class UserBusinessServiceImpl implements UserBusinessService {

    /**
     * Warnings are logged as LogEvents codes before validation and conflict exceptions are thrown.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserBusinessServiceImpl.class);

    /**
     * Configuration key that can disable validateUser entirely.
     */
    private static final String USER_CREATE_VALIDATION_KEY = "foundation.user.create.validation.enabled";

    private final SecurityHelper securityHelper;
    private final UserDao userDao;
    private final GroupDao groupDao;
    private final PasswordEncoder passwordEncoder;
    private final UserHelper userHelper;
    /**
     * A five-character password is rejected and a six-character one is accepted.
     */
    private final int minimumPasswordLength = 6;
    /**
     * Validation is on by default. Only a configuration value with text can change this.
     */
    private boolean userValidationEnabled = true;

    /**
     * Constructor
     * 
     * @param pSecurityHelper the securityHelper
     * @param pUserDao the userDao
     * @param pGroupDao the groupDao
     * @param pPasswordEncoder password encoder
     * @param pApplicationConfiguration the applicationProperties
     * @param pUserHelper the userHelper
     */
    @Autowired
    public UserBusinessServiceImpl(@Qualifier("securityHelper") SecurityHelper pSecurityHelper, UserDao pUserDao,
            GroupDao pGroupDao, final PasswordEncoder pPasswordEncoder,
            ApplicationConfiguration pApplicationConfiguration, @Qualifier("userHelper") UserHelper pUserHelper) {
        securityHelper = pSecurityHelper;
        userDao = pUserDao;
        groupDao = pGroupDao;
        passwordEncoder = pPasswordEncoder;
        userHelper = pUserHelper;
        // Runs after the fields are set, so validation is already configured before any service
        // call.
        overridePasswordCheck(pApplicationConfiguration);
    }

    /**
     * Check if the user validation is present in foundation.properties
     * 
     * @param pApplicationProperties with the values of the foundation.properties
     */
    private void overridePasswordCheck(final ApplicationConfiguration pApplicationProperties) {
        String validateUser = pApplicationProperties.getString(USER_CREATE_VALIDATION_KEY);
        // A missing or blank value keeps the default. Boolean.parseBoolean turns any other text
        // except "true" (case ignored) into false, so "yes" disables validation.
        if(StringUtils.hasText(validateUser)) {
            userValidationEnabled = Boolean.parseBoolean(validateUser);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public User createUser(User pUser) throws FoundationDataException, ItemNotFoundException,
        ItemAlreadyExistsException {
        // Names are normalised before the lookups so that they match the stored group names.
        preprocessUser(pUser);
        // Each incoming group, identified only by its name, is replaced in place by the stored
        // Group loaded by that name.
        for (int i = 0; i < pUser.getGroups().size(); i++) {
            String groupName = pUser.getGroups().get(i).getName();
            Group group = groupDao.getByName(groupName);
            pUser.getGroups().set(i, group);
        }
        // Runs after group resolution and before encoding, so the length check sees the raw
        // password.
        validateUser(pUser);
        // Duplicates are dropped after resolution, so two "admin" entries become one stored group
        // reference.
        removeDoubleGroups(pUser);
        
        // No salt is passed to the encoder.
        pUser.setPassword(passwordEncoder.encodePassword(pUser.getPassword(), null));
        try {
            pUser = userDao.store(pUser);
        } catch (ConstraintViolationException e) {
            LOGGER.warn(LogEvents.WARN.USERNAME_DUPLICATE, pUser.getUsername());
            throw new ItemAlreadyExistsException("The username " + pUser.getUsername() + " already exists.");
        }
        return pUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public UserProfile getCurrentUser() {
        // Wraps the security helper's current user in a UserProfile.
        return new UserProfile(securityHelper.getCurrentUser());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public User getUser(String pUsername) throws ItemNotFoundException {
        User user = getAuthenticatedUser();
        // When there is no authentication, or the name differs from the principal's, the user is
        // loaded from the DAO. Otherwise the clone-merged principal is returned.
        if (user == null || !user.getUsername().equals(pUsername)) {
            user = userDao.getByUserName(pUsername);
        }
        return user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Users getUsers(Sorter sorter, Filter filter) {
        // The DAO takes the filter before the sorter, the reverse of this method's parameters.
        return userDao.get(filter, sorter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateUser(String pUsername, User pUpdatesUser) throws FoundationDataException, ItemNotFoundException,
            FoundationReadOnlyException {
        // A blank username in the update means the name is kept. Any other value must equal
        // pUsername exactly, before normalisation, so an update carrying " bob" for user "bob" is
        // rejected.
        if (StringUtils.hasText(pUpdatesUser.getUsername()) && !pUsername.equals(pUpdatesUser.getUsername())) {
            LOGGER.warn(LogEvents.WARN.USER_RENAME_ATTEMPT, pUsername);
            throw new FoundationReadOnlyException("The username for the user " + pUsername + " cannot be changed!");
        }

        // load the original user from the db
        User user = userDao.getByUserName(pUsername);
        
        // The update is normalised after the stored user is loaded and before merging, so that
        // group names compare in normalised form.
        preprocessUser(pUpdatesUser);

        /*
         * Merge the passed-in user into the found user: provided fields are updated, the others keep their stored
         * values.
         */
        mergeUser(user, pUpdatesUser);
        
        /*
         * If there are new groups to assign for this User, then assign them to the user that needs to be updated 
         */ 
        for (Group updatedGroup : pUpdatesUser.getGroups()) {
            // Groups are only added here, never removed. A stored group that is absent from the
            // update stays assigned.
            boolean found = false;
            for (Group group : user.getGroups()) {
                if (group.getName().equals(updatedGroup.getName())) {
                    found = true;
                    break;
                }
            }
            
            if (!found) { //Group needs to be added to the User
                // Adds the stored Group entity, not the incoming object.
                Group newGroup = groupDao.getByName(updatedGroup.getName());
                user.getGroups().add(newGroup);
            }
        }

        // validate the merged user, not only the incoming delta
        validateUser(user);

        // only set the password if actually being provided
        if (StringUtils.hasText(pUpdatesUser.getPassword())) {
            // Replaces the raw password that mergeUser copied in with its encoded form, after
            // validation.
            user.setPassword(passwordEncoder.encodePassword(pUpdatesUser.getPassword(), null));
        }

        userDao.update(user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateUserLastLoggedInTime(String pUsername, Date pLastLoggedIn) throws ItemNotFoundException {
        User user = userDao.getByUserName(pUsername);
        // A null lookup result leaves nothing to update.
        if (user != null) {
            user.setLastLoggedIn(pLastLoggedIn);
            userDao.update(user);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteUser(String pUsername) throws ItemNotFoundException {
        userDao.delete(pUsername);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<Group> getGroupsForUser(String pUsername) throws ItemNotFoundException {
        // Same principal shortcut as getUser. The groups come from whichever user object was
        // chosen.
        User user = getAuthenticatedUser();
        if (user == null || !user.getUsername().equals(pUsername)) {
            user = userDao.getByUserName(pUsername);
        }
        return user.getGroups();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void assignGroupsToUser(String pUsername, Groups pGroups) throws ItemNotFoundException {
        // Both arguments are checked before any lookup.
        if (pUsername == null) {
            throw new FoundationIllegalArgumentException("username is null");
        }
        if (pGroups == null) {
            throw new FoundationIllegalArgumentException("groups is null");
        }

        // Incoming names are collected as given, without normalisation, to decide which stored
        // groups to remove.
        Set<String> newGroupNames = new HashSet<String>();
        for (Group neswGroup : pGroups) {
            newGroupNames.add(neswGroup.getName());
        }

        User user = userDao.getByUserName(pUsername);

        Set<String> oldGroupNames = new HashSet<String>();
        Set<Group> oldGroupToRemove = new HashSet<Group>();
        // Removals are collected first and then applied with one removeAll, so the list is never
        // changed while it is being iterated. For stored {a,b} and incoming {b,c}: a is removed, b
        // is kept and recorded, and c is added below, giving {b,c}.
        for (Group oldGroup : user.getGroups()) {

            if (!newGroupNames.contains(oldGroup.getName())) {
                // Add the group which has to be deleted to the list of operations. (see below)
                oldGroupToRemove.add(oldGroup);
            } else {
                // remember the groups the user keeps, so they are not added again below
                oldGroupNames.add(oldGroup.getName());
            }
        }
        // removes all the items identified by the previous search in one operation
        user.getGroups().removeAll(oldGroupToRemove);

        for (Group newGroup : pGroups) {
            String newGroupname = newGroup.getName();
            newGroupname = ItemUtils.preProcessString(newGroupname);
            // Groups the user already keeps are skipped. The others are looked up by normalised
            // name when a name is present, by id only when the name is null, and skipped when both
            // are null.
            if (!oldGroupNames.<String> contains(newGroupname)) {
                if (newGroup.getName() != null) {
                    Group group = groupDao.getByName(newGroupname);
                    user.getGroups().add(group);
                } else if (newGroup.getId() != null) {
                    Group group = groupDao.getById(newGroup.getId());
                    user.getGroups().add(group);
                }
            }
        }

        // Persists the replaced membership as one update.
        userDao.update(user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void removeUserFromGroup(final String pGroupname, final String pUsername) throws ItemNotFoundException {
        User user = userDao.getByUserName(pUsername);
        Group targetGroup = groupDao.getByName(pGroupname);
        // The loop walks a copy of the user's groups. The matching entry is removed from that
        // copy, and the break right after the removal ends the iteration before the changed list
        // is read again.
        List<Group> newList = new ArrayList<Group>(user.getGroups());

        for (Group group : newList) {
            // Groups are matched by id, not by name. If the user is not in the group, nothing is
            // updated.
            if (targetGroup.getId().equals(group.getId())) {
                newList.remove(group);
                user.setGroups(newList);

                // a user without groups gets disabled
                if (newList.isEmpty()) {
                    // A user left with no groups is disabled, which keeps the rule in validateUser
                    // that an enabled user needs at least one group.
                    user.setEnabled(false);
                }
                
                userDao.update(user);
                break;
            }
        }

    }

    /**
     * Processes the data of the pUser coming in.
     * 
     * @param pUser the pUser
     */
    private void preprocessUser(User pUser) {
        // Normalises the username and every group name in place on the object that was passed in.
        pUser.setUsername(ItemUtils.preProcessString(pUser.getUsername()));

        List<Group> groups = pUser.getGroups();
        for (Group group : groups) {
            group.setName(ItemUtils.preProcessString(group.getName()));
        }
    }
    
    /**
     * Remove the doubles groups in the User Entity.
     * 
     * @param pUser the User Entity updated
     */
    private void removeDoubleGroups(User pUser) {
        List<Group> groups = pUser.getGroups();
        // Keeps the first occurrence of each name. After a removal, j-- re-checks the index that
        // the next element shifted into: [a,b,a,a] becomes [a,b,a] at j=2 and then [a,b]. Group
        // names must be non-null here.
        for (int i = 0; i < groups.size(); i++) {
            String firstGroupName = groups.get(i).getName();
            for (int j = i + 1; j < groups.size(); j++) {
                String secondGroupName = groups.get(j).getName();
                if (firstGroupName.equals(secondGroupName)) {
                    groups.remove(j);
                    j--;
                }
            }
        }
    }

    /**
     * Validates the pUser
     * 
     * @param pUser the pUser to validate
     * @throws FoundationDataException if the pUser is invalid
     */
    private void validateUser(User pUser) throws FoundationDataException {

        // When validation is disabled, every check below is skipped, including the group and
        // character checks.
        if (!userValidationEnabled) {
            return;
        }

        // The checks run in order, and the first one that fails decides the exception thrown.
        if (!StringUtils.hasText(pUser.getUsername())) {
            LOGGER.warn(LogEvents.WARN.USERNAME_EMPTY);
            throw new InvalidUsernameException("validation.user.invalidUsername");
        }
        
        // A missing or blank password gets the same exception as a short one, with the minimum
        // length passed along for the message.
        if (StringUtils.hasText(pUser.getPassword())) {
            if (pUser.getPassword().length() < minimumPasswordLength) {
                LOGGER.warn(LogEvents.WARN.PASSWORD_LENGTH, minimumPasswordLength);
                throw new InvalidPasswordException("validation.user.invalidPassword", minimumPasswordLength);
            }
        } else {
            LOGGER.warn(LogEvents.WARN.PASSWORD_LENGTH, minimumPasswordLength);
            throw new InvalidPasswordException("validation.user.invalidPassword", minimumPasswordLength);
        }

        // Zero groups are allowed only for a disabled user.
        if (0 >= pUser.getGroups().size() && pUser.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.USERNAME_WITHOUT_GROUP);
            throw new MessageBundledFoundationDataException("validation.user.noGroups");
        }

        if (!ItemUtils.isStringContentValid(pUser.getUsername())) {
            // The second argument is passed to the message bundle as given.
            throw new MessageBundledFoundationDataException("validation.user.username", "\\<>#/?;&%=");
        }
    }

    /**
     * 
     * Merges updateDelta onto original. Properties will be replaced if found in updateDelta's properties and removed
     * if marked for deletion.
     * 
     * @param original
     * @param updateDelta
     */
    private void mergeUser(User original, User updateDelta) {
        // For each property in the delta: if it is marked for deletion, the key is removed; if it
        // is new, the delta's object is stored as is; if it already exists, only its value is
        // copied into the stored definition.
        for (Map.Entry<String, UserPropertyDefinition> property : updateDelta.getPropertyDefinitions().entrySet()) {
            UserPropertyDefinition propDef = original.getPropertyDefinitions().get(property.getKey());
            if (property.getValue().isMarkedForDeletion()) {
                original.getPropertyDefinitions().remove(property.getKey());
            } else if (propDef == null) {
                original.getPropertyDefinitions().put(property.getKey(), property.getValue());
            } else {
                if (property.getValue() != null) {
                    propDef.setValue(property.getValue().getValue());
                }
            }
        }

        // Enabled is always copied from the delta, unlike the password and last-login time, which
        // are copied only when present.
        original.setEnabled(updateDelta.isEnabled());

        if (StringUtils.hasText(updateDelta.getPassword())) {
            original.setPassword(updateDelta.getPassword());
        }

        if (updateDelta.getLastLoggedIn() != null) {
            original.setLastLoggedIn(updateDelta.getLastLoggedIn());
        }
    }
    
    /**
     * Retrieve the authenticated User.
     * 
     * @return User the authenticated User
     */
    private User getAuthenticatedUser() {
        // Returns null when there is no authentication. Otherwise the principal is cast to User
        // and passed through userHelper.cloneMerge.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            User user = (User) authentication.getPrincipal();
            return userHelper.cloneMerge(user);
        }
        return null;
    }

}
