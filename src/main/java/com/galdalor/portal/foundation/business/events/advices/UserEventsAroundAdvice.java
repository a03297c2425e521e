/*
 * Sends a user or group change event before each intercepted user-management method runs. Each
 * advice reads the target's arguments by position and, where needed, loads the stored user or
 * group through the DAOs. It builds an event with the current username from the base class,
 * dispatches it, and only then proceeds. If dispatching throws, the target never runs. If the
 * target throws, its event has already been dispatched, though the shared transaction rolls back
 * on any Throwable.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.users.AddGroupsToUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.CreateUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.DeleteUserEvent;
import com.galdalor.portal.foundation.business.events.impl.users.RemoveUserFromGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.users.UpdateUserEvent;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Aspect
@Component
public class UserEventsAroundAdvice extends AbstractAroundAdvice {
    /**
     * Used to load the stored user by name before the change runs, so the events carry the state
     * from before the change.
     */
    @Autowired
    UserDao userDao;

    @Autowired
    GroupDao groupDao;

    /**
     * Matches createUser on any class in the process.impl package. Argument 0 must be a User, or
     * the cast fails before the target runs.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.process.impl.*.createUser(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundCreateUser(ProceedingJoinPoint pjp) throws Throwable {
        User userToBeCreated = (User) pjp.getArgs()[0];
        CreateUserEvent createUserEvent = new CreateUserEvent("[BBHOST]", userToBeCreated, getUsername());
        getEventDispatcher().dispatchEvent(createUserEvent);

        // The target is invoked only after a successful dispatch, and its return value is passed
        // through unchanged.
        return pjp.proceed();
    }

    /**
     * This pointcut and the group advices below target service.impl, while the create and update
     * advices target process.impl.
     */
    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteUser(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundDeleteUser(ProceedingJoinPoint pjp) throws Throwable {
        String userNameToBeDeleted = (String) pjp.getArgs()[0];
        // The lookup runs before proceed so that the event still holds the user that the deletion
        // will remove. The requested name is passed to the event alongside it.
        User existingUser = userDao.getByUserName(userNameToBeDeleted);
        DeleteUserEvent deleteUserEvent = new DeleteUserEvent("[BBHOST]", existingUser, userNameToBeDeleted,
            getUsername());
        getEventDispatcher().dispatchEvent(deleteUserEvent);

        return pjp.proceed();
    }

    @Around("execution(* com.galdalor.portal.foundation.business.process.impl.*.updateUser(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundUpdateUser(ProceedingJoinPoint pjp) throws Throwable {
        String userNameToBeUpdated = (String) pjp.getArgs()[0];
        // Argument order is fixed: the user name at index 0 and the new User at index 1.
        User updatedUser = (User) pjp.getArgs()[1];
        User existingUser = userDao.getByUserName(userNameToBeUpdated);

        // The event pairs the stored user with the updated one, so handlers can compare the old
        // and new values.
        UpdateUserEvent updateUserEvent = new UpdateUserEvent("[BBHOST]", getUsername(), existingUser,
            updatedUser);
        getEventDispatcher().dispatchEvent(updateUserEvent);

        return pjp.proceed();
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.assignGroupsToUser(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundAssignGroupsToUser(ProceedingJoinPoint pjp) throws Throwable {
        String userName = (String) pjp.getArgs()[0];
        Groups groups = (Groups) pjp.getArgs()[1];
        // The stored user is loaded before proceed, so the event shows the user before the groups
        // are assigned.
        User user = userDao.getByUserName(userName);

        AddGroupsToUserEvent addGroupsToUserEvent = new AddGroupsToUserEvent("[BBHOST]", getUsername(), user,
            groups);
        getEventDispatcher().dispatchEvent(addGroupsToUserEvent);

        return pjp.proceed();
    }

    @Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.removeUserFromGroup(..))")
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Throwable.class)
    public Object aroundRemoveUserFromGroup(ProceedingJoinPoint pjp) throws Throwable {
        // Argument order here is the group name first, then the user name. This is the reverse of
        // assignGroupsToUser.
        String groupName = (String) pjp.getArgs()[0];
        String userName = (String) pjp.getArgs()[1];
        User user = userDao.getByUserName(userName);
        Group group = groupDao.getByName(groupName);

        // The event constructor takes a Groups collection, so the single group that was looked up
        // is wrapped in one.
        Groups groups = new Groups();
        groups.add(group);

        RemoveUserFromGroupEvent removeUserFromGroupEvent = new RemoveUserFromGroupEvent("[BBHOST]",
            getUsername(), user, groups);
        getEventDispatcher().dispatchEvent(removeUserFromGroupEvent);

        return pjp.proceed();
    }
}
