package com.galdalor.portal.foundation.presentation.controller;

import static org.springframework.http.HttpStatus.NO_CONTENT;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.GroupBusinessProcess;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.UserBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.logging.LogEvents.ERROR;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * Controller class responsible for managing groups and their users in end points
 */
@Controller(value = "groupController")
public class GroupController extends AbstractBaseController {

    /**
     * Logger for this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(GroupController.class);

    /**
     * GroupController is a plain AbstractBaseController, so it holds its own services instead of
     * using the generic item service of the item controllers.
     */
    private final GroupBusinessService groupBusinessService;
    private final UserBusinessService userBusinessService;
    private final GroupBusinessProcess groupBusinessProcess;

    /**
     * @param pGroupService GroupService
     * @param pUserService  UserService
     * @param pGroupBusinessProcess  BusinessProcess
     * @param pApplicationConfiguration Application Configuration
     */

    @Autowired
    public GroupController(final GroupBusinessService pGroupService,
                           final UserBusinessService pUserService,
                           final GroupBusinessProcess pGroupBusinessProcess,
                           @Qualifier("jaxb2Marshaller") Marshaller marshaller,
                           final ApplicationConfiguration pApplicationConfiguration) {
        super(marshaller, pApplicationConfiguration);
        this.groupBusinessService = pGroupService;
        this.userBusinessService = pUserService;
        this.groupBusinessProcess = pGroupBusinessProcess;
    }

    /**
     * This method creates a group.
     *
     * @param pGroup group to create
     * @return Created group
     * @throws ItemAlreadyExistsException group already exists
     * @throws FoundationDataException    group could not be created
     */
    @RequestMapping(value = "/groups", method = RequestMethod.POST)
    public ResponseEntity<Group> createGroup(@RequestBody final Group pGroup) throws ItemAlreadyExistsException, FoundationDataException {
        try {
            // The group is created through the business process rather than the group service.
            // pGroup is assumed to be non-null here, because the error handler and the Location
            // header both read its name.
            groupBusinessProcess.createGroup(pGroup);
        } catch (RuntimeException e) {
            // The handler only logs. The exception is rethrown so the web layer still turns it
            // into the error response.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_CREATE_GROUP, ERROR.ACL_DATA_ACCESS_EX_CREATE_GROUP,
                            ERROR.TRANSACTION_EX_CREATE_GROUP, pGroup.getName(), e.getMessage());
            throw e;
        }
        // The response echoes the request body, not an object read back from storage, and its
        // location is built from the group's name.
        return buildResponseEntity(pGroup, "/groups/" + pGroup.getName(), HttpStatus.CREATED);
    }

    /**
     * This method returns filtered and sorted list of groups.
     *
     * @param pModelMap          model
     * @param pSorterDefinitions sorter definitions
     * @param pFilterDefinitions filter definitions
     * @param pOffset            subpage element number
     * @param pPageSize          limit of page size
     * @return Filtered and sorted list of groups
     */
    @RequestMapping(value = "/groups", method = RequestMethod.GET)
    public View getGroups(final ModelMap pModelMap,
                         @RequestParam(value = "s", required = false) final SorterDefinition[] pSorterDefinitions,
                         @RequestParam(value = "f", required = false) final FilterDefinition[] pFilterDefinitions,
                         @RequestParam(value = "of", required = false) Integer pOffset,
                         @RequestParam(value = "ps", required = false) Integer pPageSize) {
        // Unlike the feature list, the page size here only gets a configured default and is not
        // capped by a maximum result size.
        pOffset = getDefault(pOffset, "foundation.groupController.getGroups.offset.default");
        pPageSize = getDefault(pPageSize, "foundation.groupController.getGroups.pageSize.default");
        // Offset and page size travel inside the Filter together with the filter definitions; a
        // null definitions array is passed on as it stands.
        final Filter filter = new Filter(pFilterDefinitions, pOffset, pPageSize);
        final Sorter sorter = new Sorter(pSorterDefinitions);
        final Groups groups;
        try {
            groups = groupBusinessService.getGroups(sorter, filter);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_GROUPS, ERROR.ACL_DATA_ACCESS_EX_GET_GROUPS,
                    ERROR.TRANSACTION_EX_GET_GROUPS, e.getMessage());
            throw e;
        }
        pModelMap.addAttribute("groups", groups);

        return createMarshallingView();
    }

    /**
     * This method assigns users to group.
     *
     * @param pGroupName groups name
     * @param users list of users to assign
     * @return empty response
     * @throws FoundationException users could not be assigned
     */
    @RequestMapping(value = "/groups/{groupName}/users", method = RequestMethod.POST)
    public ResponseEntity<Void> addUsersToGroup(
                                 @PathVariable("groupName") final String pGroupName, // NOSONAR
                                 @RequestBody final Users users) throws FoundationException {
        try {
            // Users given in the body are assigned to the group named in the path.
            groupBusinessService.assignUsersToGroup(pGroupName, users);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_ADD_USERS_TO_GROUP, ERROR.ACL_DATA_ACCESS_EX_ADD_USERS_TO_GROUP,
                    ERROR.TRANSACTION_EX_ADD_USERS_TO_GROUP, pGroupName, e.getMessage());
            throw e;
        }
        // The body is null and the status is 204, but a location pointing at the group's user list
        // is still set.
        return buildResponseEntity(null, "/groups/" + pGroupName + "/users", HttpStatus.NO_CONTENT);
    }


    /**
     * This method returns filtered and sorted list of users for the specified group.
     *
     * @param pModelMap          model
     * @param pGroupName         group name to get users of
     * @param pSorterDefinitions sorter definitions
     * @param pFilterDefinitions filter definitions
     * @param pOffset            subpage element number
     * @param pPageSize          limit of page size
     * @return Filtered and sorted list of users of specified group
     * @throws ItemNotFoundException group not found
     */
    @RequestMapping(value = "/groups/{groupName}/users", method = RequestMethod.GET)
    public View getUsersForGroup(
            final ModelMap pModelMap,
            @PathVariable("groupName") final String pGroupName,
            @RequestParam(value = "s", required = false) final SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) final FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize) throws ItemNotFoundException {

        // These keys are separate from those of getGroups, so the two listings can have different
        // defaults.
        pOffset = getDefault(pOffset, "foundation.groupController.getUsersForGroup.offset.default");
        pPageSize = getDefault(pPageSize, "foundation.groupController.getUsersForGroup.pageSize.default");

        final Filter filter = new Filter(pFilterDefinitions, pOffset, pPageSize);
        final Sorter sorter = new Sorter(pSorterDefinitions);
        final Users users;
        try {
            // The group name is passed to the service as given. Per the declared contract, an
            // unknown group leads to ItemNotFoundException.
            users = groupBusinessService.getUsersForGroup(pGroupName, sorter, filter);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_USERS_FOR_GROUP, ERROR.ACL_DATA_ACCESS_EX_GET_USERS_FOR_GROUP,
                    ERROR.TRANSACTION_EX_GET_USERS_FOR_GROUP, pGroupName, e.getMessage());
            throw e;
        }
        pModelMap.addAttribute("users", users);

        return createMarshallingView();
    }

    /**
     * This method returns group by name.
     *
     * @param pModel     model
     * @param pGroupName group name
     * @return Group
     * @throws ItemNotFoundException group not found
     */
    @RequestMapping(value = "/groups/{groupName}", method = RequestMethod.GET)
    public View getGroup(final Model pModel,
                         @PathVariable("groupName") final String pGroupName)
            throws ItemNotFoundException {
        final Group group;
        try {
            // The group is looked up by the name in the path.
            group = groupBusinessService.getGroup(pGroupName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_GROUP, ERROR.ACL_DATA_ACCESS_EX_GET_GROUP,
                    ERROR.TRANSACTION_EX_GET_GROUP, pGroupName, e.getMessage());
            throw e;
        }
        pModel.addAttribute("group", group);

        return createMarshallingView();
    }

    /**
     * This method updates group.
     *
     * @param pGroupName group to update name
     * @param pGroup     group to update
     * @throws ItemNotFoundException      group not found
     * @throws ItemAlreadyExistsException group already exists
     * @throws FoundationDataException    group could not be updated
     */
    @RequestMapping(value = "/groups/{groupName}", method = RequestMethod.PUT)
    @ResponseStatus(value = NO_CONTENT)
    public void updateGroup(@PathVariable("groupName") final String pGroupName,
                           @RequestBody final Group pGroup)
            throws ItemNotFoundException, ItemAlreadyExistsException, FoundationDataException {
        try {
            // The old name comes from the path and the new state from the body. Per the declared
            // exceptions, a rename can fail with ItemAlreadyExistsException.
            groupBusinessService.updateGroup(pGroupName, pGroup);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_GROUP, ERROR.ACL_DATA_ACCESS_EX_UPDATE_GROUP,
                    ERROR.TRANSACTION_EX_UPDATE_GROUP, pGroupName, e.getMessage());
            throw e;
        }
    }

    /**
     * This method deletes specified group. Sending parameter softDelete will result in a
     * FoundationIllegalArgumentException, as soft delete is no longer supported.
     *
     * @param pGroupName group to delete
     * @param softDelete soft delete
     * @throws ItemNotFoundException if group does not exists
     */
    @RequestMapping(value = "/groups/{groupName}", method = RequestMethod.DELETE)
    @ResponseStatus(value = NO_CONTENT)
    public void deleteGroup(@PathVariable("groupName") final String pGroupName,
                            @RequestParam(value = "soft", required = false, defaultValue = "false")
                            final Boolean softDelete)
            throws ItemNotFoundException {
        // softDelete defaults to "false", so it is never null here and unboxing cannot fail. An
        // explicit true is rejected before any service call, so nothing is deleted.
        if (softDelete) {
            throw new FoundationIllegalArgumentException(
                    "Soft delete is no longer supported, see API changes.");
        }
        try {
            // With the soft flag absent or false, the group is removed outright.
            groupBusinessService.deleteGroup(pGroupName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_DELETE_GROUP, ERROR.ACL_DATA_ACCESS_EX_DELETE_GROUP,
                    ERROR.TRANSACTION_EX_DELETE_GROUP, pGroupName, e.getMessage());
            throw e;
        }
    }

    /**
     * Removes a user from a group.
     *
     * @param groupName of group to remove user from
     * @param userName of user to remove
     * @throws ItemNotFoundException if user or group are not found
     */
    @RequestMapping(value = "/groups/{groupName}/users/{userName}", method = RequestMethod.DELETE)
    @ResponseStatus(value = NO_CONTENT)
    public void removeUserFromGroup(@PathVariable("groupName") final String groupName,
                                   @PathVariable("userName") final String userName)
            throws ItemNotFoundException {
        try {
            // Removal goes through the user service, not the group service.
            userBusinessService.removeUserFromGroup(groupName, userName);
        } catch (RuntimeException e) {
            // The user name comes before the group name, matching the placeholder order of these
            // log events, which is the reverse of the path order.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_REMOVE_USER_FROM_GROUP,
                    ERROR.ACL_DATA_ACCESS_EX_REMOVE_USER_FROM_GROUP,
                    ERROR.TRANSACTION_EX_REMOVE_USER_FROM_GROUP, userName, groupName, e.getMessage());
            throw e;
        }
    }
}
