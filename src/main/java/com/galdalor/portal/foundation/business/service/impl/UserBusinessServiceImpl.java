/*
 * Manages portal user accounts: creating, reading, updating and deleting users, setting the last
 * login time, and managing which groups a user belongs to. Before a user is created or updated,
 * names are normalised by preprocessUser, groups are resolved through GroupDao, and validateUser
 * checks the username, password, group rules and allowed username characters. Plain passwords are
 * checked first and hashed with the PasswordEncoder just before storing. The validation switch is
 * read once from ApplicationConfiguration in the constructor and shared by all writes. Each public
 * method runs in a Spring transaction; write methods roll back on any exception.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("userService")
public class UserBusinessServiceImpl implements UserBusinessService {

	/** The logger. */
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserBusinessServiceImpl.class);

	/**
	 * Configuration key for turning user validation on or off; read only once, at construction.
	 */
	private static final String USER_CREATE_VALIDATION_KEY = "foundation.user.create.validation.enabled";

	private final SecurityHelper securityHelper;

	private final UserDao userDao;
	private final GroupDao groupDao;

	private final PasswordEncoder passwordEncoder;

	/**
	 * Minimum number of password characters; validateUser rejects shorter passwords, for example a
	 * five-character password.
	 */
	private final int minimumPasswordLength = 6;

	/**
	 * Defaults to true, so validation stays on unless the configuration sets the key.
	 */
	private boolean userValidationEnabled = true;

	@Autowired
	public UserBusinessServiceImpl(@Qualifier("securityHelper") SecurityHelper pSecurityHelper, UserDao pUserDao,
			GroupDao pGroupDao, PasswordEncoder pPasswordEncoder, ApplicationConfiguration applicationConfiguration) {
		this.securityHelper = pSecurityHelper;
		this.userDao = pUserDao;
		this.groupDao = pGroupDao;
		this.passwordEncoder = pPasswordEncoder;
		// Runs last, after the dependencies are set, so the validation flag is fixed before any
		// service method can be called.
		overridePasswordCheck(applicationConfiguration);
	}

	private void overridePasswordCheck(ApplicationConfiguration applicationProperties) {
		// When the key is missing or blank, the default of true is kept. Boolean.parseBoolean
		// returns true only for "true" in any letter case, so a value such as "yes" turns
		// validation off.
		String validateUser = applicationProperties.getString(USER_CREATE_VALIDATION_KEY);
		if (StringUtils.hasText(validateUser)) {
			userValidationEnabled = Boolean.parseBoolean(validateUser);
		}		
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public User createUser(User pUser) throws FoundationDataException, ItemNotFoundException,
			ItemAlreadyExistsException {
		// Normalises the username and group names first, so the group lookups below use the
		// processed names.
		preprocessUser(pUser);

		// replace the groups of the user with the ones loaded from the repository
		for (int i = 0; i < pUser.getGroups().size(); i++) {
			String groupName = pUser.getGroups().get(i).getName();
			// Each group sent by the caller is replaced by the stored group with the same name, so
			// only the name of the incoming group is used.
			Group group = groupDao.getByName(groupName);
			pUser.getGroups().set(i, group);
		}

		// Runs before hashing, so the length check applies to the plain password. It also runs
		// before duplicate groups are removed, but the group-count check is not affected, because
		// removing duplicates never leaves the list empty.
		validateUser(pUser);
		removeDoubleGroups(pUser);
		// The encoder is called with a null salt.
		pUser.setPassword(passwordEncoder.encodePassword(pUser.getPassword(), null));

		try {
			pUser = userDao.store(pUser);
		} catch (ConstraintViolationException e) {
			// User already exists
			LOGGER.warn(LogEvents.WARN.USERNAME_DUPLICATE, pUser.getUsername());
			// A constraint violation from the store is reported as a duplicate username. Because
			// the transaction rolls back on any exception, nothing is left half stored.
			throw new ItemAlreadyExistsException("The username " + pUser.getUsername() + " already exists.");
		}

		return pUser;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public UserProfile getCurrentUser() {
		return new UserProfile(securityHelper.getCurrentUser());
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public User getUser(String username) throws ItemNotFoundException {
		return this.userDao.getByUserName(username);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Users getUsers(Sorter sorter, Filter filter) {
		return userDao.get(filter, sorter);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updateUser(String username, User updatesUser) throws FoundationDataException, ItemNotFoundException,
			FoundationReadOnlyException {
		// username cannot be changed
		if (StringUtils.hasText(updatesUser.getUsername()) && !username.equals(updatesUser.getUsername())) {
			LOGGER.warn(LogEvents.WARN.USER_RENAME_ATTEMPT, username);
			throw new FoundationReadOnlyException("The username for the user " + username + " cannot be changed!");
		}

		User user = userDao.getByUserName(username);

		// Group names in the update are normalised so that the name comparison below matches
		// stored names.
		preprocessUser(updatesUser);
		// add new property values
		mergeUser(user, updatesUser);

		// add not present groups
		for (Group updatedGroup : updatesUser.getGroups()) {
			// Groups in the update are only added, never removed. For example, a user in [a, b]
			// updated with [c] ends up in [a, b, c].
			boolean found = false;
			for (Group group : user.getGroups()) {
				if (group.getName().equals(updatedGroup.getName())) {
					found = true;
					break;
				}
			}

			if (!found) {
				Group newGroup = groupDao.getByName(updatedGroup.getName());
				user.getGroups().add(newGroup);
			}
		}

		// mergeUser has already copied any new plain password into the user, so the length check
		// applies to it. If no new password is given, the stored password value is checked.
		validateUser(user);

		// hash the new password if set
		if (StringUtils.hasText(updatesUser.getPassword())) {
			// Replaces the plain password that mergeUser copied in with its hash before the update
			// is written.
			user.setPassword(passwordEncoder.encodePassword(updatesUser.getPassword(), null));
		}
		
		userDao.update(user);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updateUserLastLoggedInTime(String username, Date lastLoggedIn) throws ItemNotFoundException {
		User user = this.userDao.getByUserName(username);
		// A null user is skipped, so no update is written in that case.
		if (user != null) {
			user.setLastLoggedIn(lastLoggedIn);
			userDao.update(user);
		}
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void deleteUser(String username) throws ItemNotFoundException {
		userDao.delete(username);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public List<Group> getGroupsForUser(String username) throws ItemNotFoundException {
		User user = userDao.getByUserName(username);
		// Returns the user's own group list, not a copy.
		return user.getGroups();
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void assignGroupsToUser(String pUsername, Groups pGroups) throws ItemNotFoundException {
		// validate params
		if (pUsername == null) {
			throw new FoundationIllegalArgumentException("username is null");
		}
		if (pGroups == null) {
			throw new FoundationIllegalArgumentException("groups is null");
		}

		// collect the names of the new groups
		Set<String> newGroupNames = new HashSet<String>();
		for (Group newGroup : pGroups) {
			newGroupNames.add(newGroup.getName());
		}

		// get the user from the repo
		User user = this.userDao.getByUserName(pUsername);

		// replace the groups atribute in the user
		// 1. remove the groups which are not in the new groups
		Set<String> oldGroupNames = new HashSet<String>();
		Set<Group> oldGroupToRemove = new HashSet<Group>();
		for (Group oldGroup : user.getGroups()) {
			if (!newGroupNames.contains(oldGroup.getName())) {
				// remove old group which is not present in the new groups
				oldGroupToRemove.add(oldGroup);
			} else {
				// already assigned, so remember it
				oldGroupNames.add(oldGroup.getName());
			}
		}
		// The groups to remove are collected during the loop and removed afterwards, so the list
		// is not changed while it is being iterated.
		user.getGroups().removeAll(oldGroupToRemove);
		// 2. add groups which are new to the list
		for (Group newGroup : pGroups) {
			String newGroupname = newGroup.getName();
			// For step 2, the incoming name is normalised before it is compared with the names
			// already kept. For example, a user in [a, b] given [b, c] keeps b, loses a and gains
			// c.
			newGroupname = ItemUtils.preProcessString(newGroupname);
			if (!oldGroupNames.contains(newGroupname)) {
				// Groups are looked up by name when a name is given; otherwise by id; a group with
				// neither is ignored.
				if (newGroup.getName() != null) {
					Group group = this.groupDao.getByName(newGroupname);
					user.getGroups().add(group);
				} else if (newGroup.getId() != null) {
					Group group = this.groupDao.getById(newGroup.getId());
					user.getGroups().add(group);
				}
			}
		}

		// update the user in the repo
		this.userDao.update(user);
	}
	
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void removeUserFromGroup(String groupname, String username) throws ItemNotFoundException {
		User user = this.userDao.getByUserName(username);
		Group targetGroup = this.groupDao.getByName(groupname);
		// Works on a copy of the group list and matches groups by id, not by name. If the user is
		// not in the target group, nothing is written.
		List<Group> newList = new ArrayList<Group>(user.getGroups());
		for (Group group : newList) {
			if (targetGroup.getId().equals(group.getId())) {
				newList.remove(group);
				user.setGroups(newList);
				if (newList.isEmpty()) {
					// A user left without groups is disabled, which keeps the rule in validateUser
					// that an enabled user must have at least one group.
					user.setEnabled(false);
				}
				this.userDao.update(user);
				// The loop stops right after the removal, so iteration over the changed list does
				// not go on.
				break; 
			}
		}
	}

	// /////////////////////////////////////////
	// / PRIVATE METHODS
	// /////////////////////////////////////////

	/**
	 * This method preprocess user data...
	 * 
	 * @param pUser
	 *            User to pre-process
	 */
	private void preprocessUser(User pUser) {
		pUser.setUsername(ItemUtils.preProcessString(pUser.getUsername()));
		List<Group> groups = pUser.getGroups();
		for (Group group : groups) {
			// Changes the group objects in place. createUser and updateUser rely on these
			// processed names for their lookups and comparisons.
			group.setName(ItemUtils.preProcessString(group.getName()));
		}
	}

	/**
	 * Compares names only, keeping the first group with each name.
	 */
	private void removeDoubleGroups(User pUser) {
		List<Group> groups = pUser.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			String firstGroupName = groups.get(i).getName();
			for (int j = i + 1; j < groups.size(); j++) {
				String secondGroupName = groups.get(j).getName();
				if (firstGroupName.equals(secondGroupName)) {
					groups.remove(j);
					// Index j is stepped back after a removal so that the element moved into slot
					// j is checked too. For example, [a, b, a, a] becomes [a, b].
					j--;
				}
			}
		}
	}

	private void validateUser(User pUser) throws FoundationDataException {

		// When validation is disabled, none of the checks below run, including the username
		// character check.
		if (!userValidationEnabled) {
			return;
		}

		if (!StringUtils.hasText(pUser.getUsername())) {
			LOGGER.warn(LogEvents.WARN.USERNAME_EMPTY);
			throw new InvalidUsernameException("validation.user.invalidUsername");
		}

		if (!StringUtils.hasText(pUser.getPassword()) || pUser.getPassword().length() < minimumPasswordLength) {
			LOGGER.warn(LogEvents.WARN.PASSWORD_LENGTH, minimumPasswordLength);
			throw new InvalidPasswordException("validation.user.invalidPassword", minimumPasswordLength);
		}

		// A disabled user may have no groups; an enabled user must have at least one.
		if (0 >= pUser.getGroups().size() && pUser.isEnabled() == true) {
			LOGGER.warn(LogEvents.WARN.USERNAME_WITHOUT_GROUP);
			throw new MessageBundledFoundationDataException("validation.user.noGroups");
		}

		if (!ItemUtils.isStringContentValid(pUser.getUsername())) {
			// The characters that are not allowed are passed as a message parameter for the error
			// text.
			throw new MessageBundledFoundationDataException("validation.user.username", "\\<>#/?;&%=");
		}

	}

	private void mergeUser(User original, User updateDelta) {
		for (Map.Entry<String, UserPropertyDefinition> property : updateDelta.getPropertyDefinitions().entrySet()) {
			UserPropertyDefinition propDef = original.getPropertyDefinitions().get(property.getKey());
			// An entry marked for deletion removes the property. A new key adds the incoming
			// definition object itself. An existing key only has its value overwritten.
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
		// The enabled flag is always copied from the delta, so an update that leaves it unset
		// changes the user's enabled state to the delta's value.
		original.setEnabled(updateDelta.isEnabled());
		if (StringUtils.hasText(updateDelta.getPassword())) {
			// The plain password is copied here; updateUser validates it and then replaces it with
			// its hash.
			original.setPassword(updateDelta.getPassword());
		}
		if (updateDelta.getLastLoggedIn() != null) {
			original.setLastLoggedIn(updateDelta.getLastLoggedIn());
		}
	}

}
