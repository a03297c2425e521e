package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.UserBusinessProcess;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.UserProfile;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * REST controller for users and their group memberships. Every handler that reaches a service
 * hands a RuntimeException to ControllerExceptionLogger with three event codes, one each for
 * Hibernate, ACL data access and transaction failures, and then rethrows it unchanged, so logging
 * never swallows an error or alters the response.
 */
@Controller(value = "userController")
public class UserController extends AbstractBaseController {

    /**
     * Shared by every request; the logger is obtained once for the class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
        .logger(UserController.class);
    private final UserBusinessService userService;
    private final UserBusinessProcess userBusinessProcess;

    @Autowired
    public UserController(
            UserBusinessService pUserService,
            @Qualifier("userBusinessProcess") UserBusinessProcess pUserBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller marshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        // The marshaller and configuration go to the base class, which supplies
        // buildResponseEntity, getDefault and createMarshallingView.
        super(marshaller, pApplicationConfiguration);
        userService = pUserService;
        userBusinessProcess = pUserBusinessProcess;
    }

    /**
     * Create a new user
     *
     * @param pUser
     *            user object
     * @return ResponseEntity<User>
     * @throws FoundationException
     *             when the user cannot be created.
     */
    @RequestMapping(value = "/users", method = RequestMethod.POST)
    public ResponseEntity<User> createUser(@RequestBody User pUser)
        throws FoundationException {
        // Creation runs outside the try block, so a RuntimeException thrown while creating the
        // user propagates without the create-user log events. Only a failure while building the
        // response is logged here.
        userBusinessProcess.createUser(pUser);
        try {
            // The location path is built from the submitted username, for example "alice" gives
            // "/users/alice". A null username would give "/users/null".
            return buildResponseEntity(pUser, "/users/" + pUser.getUsername(),
                HttpStatus.CREATED);
        } catch (RuntimeException e) {
            // The username and the exception message fill the placeholders of the chosen log
            // event.
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_CREATE_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_USER,
                LogEvents.ERROR.TRANSACTION_EX_CREATE_USER,
                pUser.getUsername(), e.getMessage());
            // Rethrown as is, so the caller sees the original exception type.
            throw e;
        }
    }

    /**
     * Assign group or groups to an existing user
     *
     * @param username
     *            unique name of the user
     * @param groups
     *            list of groups to be assigned
     * @return ResponseEntity<Void>
     * @throws ItemNotFoundException
     *             user or any of the assigned
     *             groups does not exists.
     */
    @RequestMapping(value = "/users/{username}/groups", method = RequestMethod.POST)
    public ResponseEntity<Void> assignGroupToUser(
            @PathVariable(value = "username") final String username,
            @RequestBody final Groups groups) throws ItemNotFoundException {
        try {
            // Groups are assigned only after this call returns. On failure the handler never
            // reaches the 201 response below.
            userBusinessProcess.assignGroupsToUser(username, groups);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_ASSIGN_GROUPS_TO_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_ASSIGN_GROUPS_TO_USER,
                LogEvents.ERROR.TRANSACTION_EX_ASSIGN_GROUPS_TO_USER,
                username, e.getMessage());
            throw e;
        }
        // The body is null, so only the status and the location of the user's group collection are
        // returned.
        return buildResponseEntity(null, "/users/" + username + "/groups",
            HttpStatus.CREATED);
    }

    /**
     * Get a list of users
     *
     * @param pModelMap
     *            model map
     * @param pSorterDefinitions
     *            order definition
     * @param pFilterDefinitions
     *            filter definition
     * @param pOffset
     *            paging offset
     * @param pPageSize
     *            paging page size
     * @return View
     */
    @RequestMapping(value = "/users", method = RequestMethod.GET)
    public View getUsers(
            ModelMap pModelMap,
            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize) {

        // A missing "of" parameter is replaced by the value configured under this key. The result
        // is reassigned to the parameter so the Filter below never receives the unresolved null.
        pOffset = getDefault(pOffset,
            "foundation.userController.getUsers.offset.default");
        // Unlike the widget listing, the page size is not capped here, so a client may request any
        // "ps" value.
        pPageSize = getDefault(pPageSize,
            "foundation.userController.getUsers.pageSize.default");

        // Filters and paging travel together in one Filter, and ordering goes separately in a
        // Sorter. Either definition array may be null when its parameter is absent.
        Filter filter = new Filter(pFilterDefinitions, pOffset, pPageSize);
        Sorter sorter = new Sorter(pSorterDefinitions);

        Users users = null;
        try {
            // The service result goes to the model unchanged, including any total count it
            // carries.
            users = userService.getUsers(sorter, filter);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_USERS,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_USERS,
                LogEvents.ERROR.TRANSACTION_EX_GET_USERS, e.getMessage());
            throw e;
        }

        // The model key "users" is the name the marshalling view renders.
        pModelMap.addAttribute("users", users);
        return createMarshallingView();
    }

    /**
     * Get a list of groups of a particular user
     *
     * @param pUsername
     *            the name of the {@link User}
     * @return the view rendering the {@link Group}s object
     * @throws ItemNotFoundException
     *             when no user with the
     *             provided user name exists.
     */
    @RequestMapping(value = "/users/{username}/groups", method = RequestMethod.GET)
    public View getGroupsForUser(
            ModelMap pModelMap,
            @PathVariable(value = "username") String pUsername)
        throws ItemNotFoundException {
        List<Group> groups = null;
        try {
            // The service result is dereferenced below without a null check, so it must return a
            // list, even an empty one.
            groups = userService.getGroupsForUser(pUsername);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_GROUPS_FOR_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_GROUPS_FOR_USER,
                LogEvents.ERROR.TRANSACTION_EX_GET_GROUPS_FOR_USER,
                pUsername,
                e.getMessage());
            throw e;
        }
        // The total size is the list length, so an empty list renders zero groups with total 0.
        pModelMap.addAttribute("groups", new Groups(groups, groups.size()));
        return createMarshallingView();
    }

    /**
     * Get a user with the provided user name
     *
     * @param pUsername
     *            the {@link User}'s user name
     * @return the view rendering the {@link User}.
     * @throws ItemNotFoundException
     *             when no user with the provided user name exists.
     */
    @RequestMapping(value = "/users/{username}", method = RequestMethod.GET)
    public View getUser(Model pModel,
            @PathVariable(value = "username") String pUsername)
        throws ItemNotFoundException {
        User user = null;
        try {
            user = userService.getUser(pUsername);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_USER,
                LogEvents.ERROR.TRANSACTION_EX_GET_USER, pUsername,
                e.getMessage());
            throw e;
        }
        // Rendered by the marshalling view under the key "user".
        pModel.addAttribute("user", user);
        return createMarshallingView();
    }

    /**
     * Update the specified user
     *
     * @param pUsername
     *            unique user name of the user
     * @param pUser
     *            the {@link User} object
     * @throws FoundationException
     *             user is not found or unable to perform the update.
     */
    @RequestMapping(value = "/users/{username}", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateUser(
            @PathVariable(value = "username") final String pUsername,
            @RequestBody final User pUser) throws FoundationException {
        try {
            // On success, @ResponseStatus turns the void return into a 204 with no body.
            userBusinessProcess.updateUser(pUsername, pUser);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_UPDATE_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_USER,
                LogEvents.ERROR.TRANSACTION_EX_UPDATE_USER,
                pUsername, e.getMessage());
            throw e;
        }
    }

    /**
     * Remove a user
     *
     * @param pUsername
     *            unique user name of the user.
     * @throws ItemNotFoundException
     *             if user does not exist.
     * @throws FoundationIllegalArgumentException
     *             when soft delete is
     *             specified.
     */
    @RequestMapping(value = "/users/{username}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteUser(
            @PathVariable(value = "username") String pUsername,
            @RequestParam(value = "soft", required = false, defaultValue = "false") Boolean softDelete)
        throws ItemNotFoundException, FoundationIllegalArgumentException {
        // The Boolean unboxes safely because defaultValue makes Spring supply false when "soft" is
        // absent. Any true value is rejected before the service is touched.
        if (softDelete) {
            throw new FoundationIllegalArgumentException(
                "Soft delete is no longer supported, see API changes.");
        }

        try {
            // Only a hard delete is performed here.
            userService.deleteUser(pUsername);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_DELETE_USER,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_USER,
                LogEvents.ERROR.TRANSACTION_EX_DELETE_USER,
                pUsername, e.getMessage());
            throw e;
        }
    }

    /**
     * Remove a user from a group
     *
     * @param groupname
     *            unique group name of the group the user is removed from.
     * @param username
     *            unique user name of the user.
     * @throws FoundationException
     *             if user or group does not exist or the removal fails.
     */
    @RequestMapping(value = "/users/{username}/groups/{groupname}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void removeUserFromGroup(
            @PathVariable(value = "groupname") final String groupname,
            @PathVariable(value = "username") final String username)
        throws FoundationException {
        try {
            // The service takes the group name first and the user name second, the reverse of the
            // path order.
            userService.removeUserFromGroup(groupname, username);
        } catch (RuntimeException e) {
            // These "GROUP2" events take both names. The username comes before the groupname,
            // unlike the service call above.
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_REMOVE_USER_FROM_GROUP2,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_REMOVE_USER_FROM_GROUP2,
                LogEvents.ERROR.TRANSACTION_EX_REMOVE_USER_FROM_GROUP2,
                username, groupname, e.getMessage());
            throw e;
        }
    }

    /**
     * The profile is serialized straight into the response body instead of going through a
     * marshalling view. The handler has no try/catch, so failures here are not logged with
     * controller events.
     */
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    @RequestMapping(value = "bb-public-api/profile", method = RequestMethod.GET)
    public UserProfile getUserProfile() {
        // Returns the profile of whoever made the request, so the path takes no username.
        return userService.getCurrentUser();
    }

}
