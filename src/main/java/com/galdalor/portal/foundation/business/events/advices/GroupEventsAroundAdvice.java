/*
 * Intercepts group-management calls and dispatches one audit event per call before letting the
 * intercepted method run. Each advice reads the target's arguments by position and loads any group
 * or member data it needs from the DAOs while that data still reflects the state before the call.
 * It then builds the event with the acting username from the base class, dispatches it, and
 * proceeds, returning the target's result unchanged. Because dispatch comes before proceed, an
 * event is sent even if the target method then throws.
 */
package com.galdalor.portal.foundation.business.events.advices;

import com.galdalor.portal.foundation.business.events.impl.groups.AssignUsersToGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.CreateGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.DeleteGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.RemoveAllUsersFromGroupEvent;
import com.galdalor.portal.foundation.business.events.impl.groups.UpdateGroupEvent;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Users;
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
public class GroupEventsAroundAdvice extends AbstractAroundAdvice {

	/**
	 * Used only to list a group's members before they are all removed.
	 */
	@Autowired UserDao userDao;
	
	@Autowired GroupDao groupDao;

	/**
	 * Matches createGroup in the process.impl package, while the other advices match the
	 * service.impl package. The first argument must be the Group being created.
	 */
	@Around("execution(* com.galdalor.portal.foundation.business.process.impl.*.createGroup(..))") 
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundCreateGroup(ProceedingJoinPoint pjp) throws Throwable {
		Group groupToBeCreated = (Group)pjp.getArgs()[0];

		CreateGroupEvent createUserEvent = new CreateGroupEvent("[BBHOST]", groupToBeCreated, getUsername());
		getEventDispatcher().dispatchEvent(createUserEvent);

		// The target's return value is passed through unchanged. An exception from getUsername or
		// the dispatcher stops the call before the target runs.
		return pjp.proceed(); 
	}

	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.deleteGroup(..))") 
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundDeleteGroup(ProceedingJoinPoint pjp) throws Throwable {
		// The group is loaded before proceeding, so the event still carries the record that the
		// delete targets.
		String groupNameToBeDeleted = (String)pjp.getArgs()[0];
		
		Group existingGroup = groupDao.getByName(groupNameToBeDeleted);
		DeleteGroupEvent deleteGroupEvent = new DeleteGroupEvent("[BBHOST]", existingGroup, groupNameToBeDeleted, getUsername());
		getEventDispatcher().dispatchEvent(deleteGroupEvent);

		return pjp.proceed(); 
	}

	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.updateGroup(..))") 
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundUpdateGroup(ProceedingJoinPoint pjp) throws Throwable {
		String groupNameToBeUpdated = (String)pjp.getArgs()[0];
		Group updatedGroup = (Group)pjp.getArgs()[1];

		// Loaded before the update runs, so the event holds both the stored group and the incoming
		// Group argument.
		Group existingGroup = groupDao.getByName(groupNameToBeUpdated);
		UpdateGroupEvent updateGroupEvent = new UpdateGroupEvent("[BBHOST]", getUsername(), existingGroup, updatedGroup);
		getEventDispatcher().dispatchEvent(updateGroupEvent);

		return pjp.proceed(); 
	}

	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.assignUsersToGroup(..))") 
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundAssignUsersToGroup(ProceedingJoinPoint pjp) throws Throwable {
		// Arguments are taken by position: the group name first, then the Users to assign.
		String groupName = (String)pjp.getArgs()[0];
		Users users = (Users)pjp.getArgs()[1];

		Group group = groupDao.getByName(groupName);
		AssignUsersToGroupEvent assignUsersToGroupEvent = new AssignUsersToGroupEvent("[BBHOST]", getUsername(), users, group);
		getEventDispatcher().dispatchEvent(assignUsersToGroupEvent);

		return pjp.proceed(); 
	}

	@Around("execution(* com.galdalor.portal.foundation.business.service.impl.*.removeAllUsersFromGroup(..))") 
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Throwable.class })
	public Object aroundRemoveAllUsersFromGroup(ProceedingJoinPoint pjp) throws Throwable {
		String groupName = (String)pjp.getArgs()[0];

		Group group = groupDao.getByName(groupName);
		// Members are read before proceeding, so the event lists the users as they were before the
		// target method runs.
		Users users = userDao.getByGroup(groupName, null, null);
		RemoveAllUsersFromGroupEvent removeAllUsersFromGroupEvent = new RemoveAllUsersFromGroupEvent("[BBHOST]", getUsername(), group, users);
		getEventDispatcher().dispatchEvent(removeAllUsersFromGroupEvent);

		return pjp.proceed(); 
	}

}
