/*
 * Wraps user operations in write transactions and adds one rule before groups are assigned: every
 * requested group must have the same role as the user's current first group, or as each other when
 * the user has none. Updates and creations pass straight to the user business service.
 * assignGroupsToUser checks its arguments, loads the stored user, validates the roles and only
 * then delegates, so a role conflict throws before anything is written.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.UserBusinessProcess;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationReadOnlyException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("userBusinessProcess")
public class UserBusinessProcessImpl implements UserBusinessProcess {

	private final transient UserBusinessService userBusinessService;

	private final transient GroupBusinessService groupBusinessService;

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserBusinessProcessImpl.class);

	@Autowired
	public UserBusinessProcessImpl(@Qualifier("userService") UserBusinessService pUserBusinessService,
								   @Qualifier("groupService") GroupBusinessService pGroupBusinessService) {

		this.userBusinessService = pUserBusinessService;
		this.groupBusinessService = pGroupBusinessService;

	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updateUser(String username, User user)
			throws FoundationDataException, ItemNotFoundException,
			FoundationReadOnlyException {
		userBusinessService.updateUser(username, user);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public User createUser(User pUser)
			throws FoundationDataException,
			ItemNotFoundException, ItemAlreadyExistsException {

		return userBusinessService.createUser(pUser);

	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void assignGroupsToUser(String pUsername, Groups pGroups)
			throws ItemNotFoundException {
		// Null arguments fail with FoundationIllegalArgumentException before any logging or
		// lookup.
		if (pUsername == null)
			throw new FoundationIllegalArgumentException("username is null");
		if (pGroups == null)
			throw new FoundationIllegalArgumentException("groups is null");

			LOGGER.debug("Adding {} groups to user: {}", pGroups.size(), pUsername);
			
			// The stored user, not anything in the request, supplies the existing groups that the
			// validation compares against.
			User user = userBusinessService.getUser(pUsername);
			validateUserGroupAssignment(user, pGroups);
			userBusinessService.assignGroupsToUser(pUsername, pGroups);

	}

	/**
	 * Keeps one reference role, taken from the user's first existing group or, when the user has
	 * no groups, from the first requested group. Every later group whose role differs throws.
	 * Example: the user is in a group with role A and the request holds groups with roles A and B;
	 * A matches, B throws, and nothing is assigned.
	 */
	private void validateUserGroupAssignment(User pUser, Groups pGroups) throws ItemNotFoundException {
		Role role = null;
		// An empty Groups skips every check, so the assignment still goes ahead.
		if (pGroups.size() > 0) {
			if (pUser.getGroups() != null && pUser.getGroups().size() > 0)
				role = pUser.getGroups().get(0).getRole();
			LOGGER.debug("User: {} has role: {} before updating", pUser.getUsername(), role);
			for (Group g : pGroups) {
				// A group sent without a role but with a name is replaced by the stored group,
				// looked up by its preprocessed name, so the persisted role is the one compared.
				// Only the loop variable changes, not the element in pGroups.
				if (g.getRole() == null) {
					if (g.getName() != null) {
						String groupName = ItemUtils.preProcessString(g.getName());
						g = groupBusinessService.getGroup(groupName);
					}
				}
				if (role == null)
					role = g.getRole();
				else
				if (!role.equals(g.getRole())) {
					LOGGER.debug("Stopped user {} from getting group {} because it has a different role", pUser.getUsername(), g.getName());
					throw new FoundationIllegalArgumentException("User " + pUser.getUsername() + " cannot be added to groups with different roles");
				}
			}
		}
	}

}
