package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * <class>GroupBusinessServiceImpl</class> implementation of GroupBusinessService
 * 
 * 
 */
@Service("groupService")
public class GroupBusinessServiceImpl implements GroupBusinessService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(GroupBusinessServiceImpl.class);

    /**
     * holds a reference of the {@link SecurityHelper} security helper available to subclasses
     */
    protected final SecurityHelper securityHelper;

    private final GroupDao groupDao;

    private final UserDao userDao;

    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    /**
     * Constructs the {@link GroupBusinessServiceImpl} object
     * 
     * @param pSecurityHelper
     *            - injected security helper
     * @param pGroupDao
     *            - {@link GroupDao}
     * @param pUserDao
     *            - {@link UserDao}
     */
    @Autowired
    public GroupBusinessServiceImpl(@Qualifier("securityHelper") SecurityHelper pSecurityHelper, GroupDao pGroupDao,
            UserDao pUserDao) {
        this.securityHelper = pSecurityHelper;
        this.groupDao = pGroupDao;
        this.userDao = pUserDao;
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.GroupBusinessService#createGroup(Group)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Group createGroup(final Group pGroup) throws ItemAlreadyExistsException, FoundationDataException {
        // The name is normalised before the existence check, so the duplicate test uses the same
        // form that gets stored.
        preProcessGroup(pGroup);
        // Clears any client-supplied id so store always creates a new group.
        pGroup.setId(null);
        if (this.groupDao.exists(pGroup.getName())) {
            // already exist
            throw new ItemAlreadyExistsException("Group " + pGroup.getName() + " already exists.");
        }

        if (pGroup.getRole() == null) {
            // Groups created without a role default to USER.
            pGroup.setRole(Role.USER);
        }
        validateGroup(pGroup);
        return this.groupDao.store(pGroup);
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.GroupBusinessService#getGroup(java.lang.String)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Group getGroup(String groupname) throws ItemNotFoundException {
        return this.groupDao.getByName(groupname);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteGroup(String groupname) throws ItemNotFoundException {

        // Remove all users from this group
        removeAllUsersFromGroup(groupname);

        // Now delete the group itself
        this.groupDao.delete(groupname);

        // The ACL rows for the group are removed only after the group itself is deleted, all in
        // the same transaction.
        groupDao.removeGroupFromAllACLs(groupname);

        // The ACL cache is cleared completely, so no cached ACL still refers to the deleted group.
        foundationAclService.clearCache();
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.GroupBusinessService#getGroups(Sorter, Filter)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Groups getGroups(Sorter pSorter, Filter pFilter) {

        if (pFilter != null && pFilter.getFieldFilterDefinitions() != null
                && pFilter.getFieldFilterDefinitions().size() > 0) {
            // Role filter values come in as strings and are converted to the enum before the DAO
            // query.
            ConversionHelper.convertRoleStrToEnumFilter(pFilter.getFieldFilterDefinitions());
        }

        return groupDao.get(pSorter, pFilter);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void assignUsersToGroup(String groupname, Users users) throws ItemNotFoundException {
        Group group = getGroup(groupname);

        // Each user is updated in turn; an exception partway through rolls back the whole batch,
        // because rollbackFor covers Exception.
        for (User u : users) {

            final String username = ItemUtils.preProcessString(u.getUsername());
            User user = this.userDao.getByUserName(username);

            List<Group> userGroups = user.getGroups();
            // Adding a group the user already has only re-saves the user.
            if (!userGroups.contains(group)) {

                // one user cannot be added to groups with different roles.
                if (!userGroups.isEmpty() && !userGroups.get(0).getRole().equals(group.getRole())) {
                    throw new FoundationIllegalArgumentException("User " + u.getUsername()
                            + " cannot be added to groups with different roles");
                }

                userGroups.add(group);
            }

            this.userDao.update(user);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateGroup(String groupname, Group pGroup) throws ItemNotFoundException, ItemAlreadyExistsException,
            FoundationDataException {
        Group group = this.groupDao.getByName(groupname);

        // check required to see if the role being updated causes any potential conflicts with user roles that
        // belong to this group
        Role newRole = pGroup.getRole();
        if (newRole == null) {
            // A null role in the update means the current role is kept, so the checks below use
            // the effective role.
            newRole = group.getRole();
        }

        try {
            Users users = this.userDao.getByGroup(groupname, null, null);

            if (users.size() > 0) {

                for (User user : users) {
                    boolean userInMoreThanOneGroup = user.getGroups().size() > 1;

                    // A user who belongs to more than one group must keep one role across all of
                    // them; the first group in the list stands for the user's role.
                    if (userInMoreThanOneGroup && !newRole.equals(user.getGroups().get(0).getRole())) {
                        throw new FoundationIllegalArgumentException("User " + user.getUsername()
                                + " cannot be added to groups with different roles");
                    }

                    for (Group usersGroup : user.getGroups()) {
                        /*
                         * only perform the role update check on other groups potential conflicts that might exist after
                         * we complete this role update operation
                         */
                        if (usersGroup.getName().equalsIgnoreCase(groupname)) {
                            continue;
                        }

                        // make sure that the updated role does not conflict with the user's other roles
                        // also make sure that the other user's role does not conflict with this role
                        if ((newRole == Role.USER || newRole == Role.ANONYMOUS)
                                && (usersGroup.getRole() == Role.ADMIN || usersGroup.getRole() == Role.MANAGER)
                                || (usersGroup.getRole() == Role.USER || usersGroup.getRole() == Role.ANONYMOUS)
                                && (newRole == Role.ADMIN || newRole == Role.MANAGER)) {
                            throw new FoundationDataException(
                                    "Unable to update group's role because the operation will result in conflicting roles for users");
                        }
                    }
                }
            }
        } catch (ItemNotFoundException e) {
            // the group has no users
            LOGGER.debug("Group {} has no users", groupname);
        }

        // if the group name is not null then check for the uniqueness
        if (pGroup.getName() != null) {
            preProcessGroup(pGroup);
            // Renaming to the current name is allowed, and any other name must be free.
            if (!groupname.equals(pGroup.getName()) && this.groupDao.exists(pGroup.getName())) {
                // already exist
                throw new ItemAlreadyExistsException("Group " + pGroup.getName() + " already exists.");
            }

            group.setName(pGroup.getName());
        }

        if (pGroup.getDescription() != null) {
            group.setDescription(pGroup.getDescription());
        }

        if (pGroup.getRole() != null) {
            group.setRole(pGroup.getRole());
        }

        // Validation runs on the merged group, so a null name in a partial update keeps the
        // current name.
        validateGroup(group);
        this.groupDao.update(group);

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Users getUsersForGroup(final String groupname, final Sorter sorter, final Filter filter)
            throws ItemNotFoundException {
        ItemUtils.preProcessString(groupname);
        return this.userDao.getByGroup(groupname, filter, sorter);
    }

    /**
     * Validates the group
     * 
     * @param pGroup
     *            passing the group
     * @throws FoundationDataException
     *             if any violation found
     */
    private void validateGroup(Group pGroup) throws FoundationDataException {
        if (!StringUtils.hasText(pGroup.getName())) {
            throw new FoundationDataException("Groupname may not be empty");
        }

        // Descriptions of 150 characters or more are rejected, so the longest allowed is 149.
        if (pGroup.getDescription() != null && pGroup.getDescription().length() >= ItemUtils.MAX_STRING_LENGTH) {
            throw new FoundationDataException("Description may not be longer than 150 characters");
        }

        if (!ItemUtils.isStringContentValid(pGroup.getName())) {
            throw new FoundationDataException(
                    "Groupname cannot have the following characters: " + "\\<>#/?;&%= " + "and may not be longer than"
                            + "150 characters");
        }
    }

    /**
     * Preprocesses the group's fields prior to being persisted.
     * 
     * @param pGroup
     *            {@link Group}
     */
    private void preProcessGroup(final Group pGroup) {
        pGroup.setName(ItemUtils.preProcessString(pGroup.getName()));
    }

    private void removeAllUsersFromGroup(String groupname) throws ItemNotFoundException {
        Group group = this.getGroup(groupname);

        // For each user remove the group from the user's groups
        Users users = this.userDao.getByGroup(groupname, null, null);

        for (User user : users) {
            // Only the in-memory group lists are changed here; they are persisted when the
            // surrounding transaction flushes.
            user.getGroups().remove(group);
        }
    }

}
