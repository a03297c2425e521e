/*
 * Tests FoundationPermissionEvaluator built on a DenyAllPermissionEvaluator, so every permission
 * granted here comes from the evaluator's own rules or from an event handler. The evaluator is
 * given the ADMIN authority as its only general authority and an EventDispatcherImpl over a shared
 * registry with a SyncTaskExecutor, so handlers run in the calling thread. The login helper builds
 * an authentication and installs it in the SecurityContextHolder; the @After method clears it
 * again. Items are widgets personalized for a user id, made by userItem.
 */
package com.galdalor.portal.foundation.business.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.foundation.business.events.handling.AfterPermissionVerifiedEventHandler;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcherImpl;
import com.galdalor.portal.foundation.business.events.handling.EventHandlerRegistryImpl;
import com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Widget;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.security.access.expression.DenyAllPermissionEvaluator;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The rights on items beside the ACL: the general-changes authorities may do anything, a user reaches his own
 * personalized items, managers delete anybody's, and an AfterPermissionVerifiedEvent handler has the last word.
 * The ACL itself denies everything here.
 */
public class FoundationPermissionEvaluatorTest {

    /**
     * The registry is shared with the dispatcher, so a test can register handlers after the
     * evaluator already exists.
     */
    private final EventHandlerRegistryImpl registry = new EventHandlerRegistryImpl();

    /**
     * SyncTaskExecutor runs each handler in the calling thread, so a handler's decision is in
     * place before hasPermission returns.
     */
    private final FoundationPermissionEvaluator evaluator = new FoundationPermissionEvaluator(
            new DenyAllPermissionEvaluator(), Collections.<GrantedAuthority>singletonList(Role.ADMIN.asGrantedAuthority()),
            new EventDispatcherImpl(registry, new SyncTaskExecutor()));

    @After
    public void clearAuthentication() {
        // login puts the authentication into the thread's security context; clearing it keeps one
        // test's user from reaching the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void personalizedItemsBelongToTheirUser() {
        Widget ownItem = userItem("7");
        Widget othersItem = userItem("8");

        // The user id 7L matches the string user id "7" on ownItem, so the check compares the
        // user's numeric id with the item's user id.
        Authentication user = login(7L, "ann", Role.USER);
        assertTrue(evaluator.hasPermission(user, ownItem, BasePermission.WRITE));
        // Another user's personalized item is refused even for READ.
        assertFalse(evaluator.hasPermission(user, othersItem, BasePermission.READ));

        Authentication manager = login(9L, "max", Role.MANAGER);
        // MANAGER is granted DELETE on someone else's item but not WRITE, so the manager rule
        // covers deletion only.
        assertTrue(evaluator.hasPermission(manager, othersItem, BasePermission.DELETE));
        assertFalse(evaluator.hasPermission(manager, othersItem, BasePermission.WRITE));

        Authentication admin = login(10L, "root", Role.ADMIN);
        // ADMIN is the general authority passed to the constructor, so an admin gets any
        // permission on any item, including an item with no user id.
        assertTrue(evaluator.hasPermission(admin, othersItem, BasePermission.WRITE));
        assertTrue(evaluator.hasPermission(admin, new Widget(), BasePermission.ADMINISTRATION));
        // A null target is refused even for an admin.
        assertFalse(evaluator.hasPermission(admin, null, BasePermission.READ));
    }

    @Test
    public void anEventHandlerDecidesLast() {
        registry.register(Arrays.asList(new AfterPermissionVerifiedEventHandler() {
            @Override
            protected void onAfterPermissionVerifiedEvent(AfterPermissionVerifiedEvent event) {
                // The handler overrides the earlier result: it grants READ and refuses every other
                // permission.
                event.setHasPermission(BasePermission.READ.equals(event.getPermission()));
            }
        }));
        Authentication user = login(7L, "ann", Role.USER);
        // READ on another user's item is refused by the rules above, but the handler grants it.
        assertTrue(evaluator.hasPermission(user, userItem("8"), BasePermission.READ));
        // WRITE on the user's own item is allowed by the rules above, but the handler refuses it.
        assertFalse(evaluator.hasPermission(user, userItem("7"), BasePermission.WRITE));
    }

    /**
     * Builds a widget in context retail named after the user id, so "8" gives weather-8, and
     * personalized for that id.
     */
    private static Widget userItem(String userId) {
        Widget widget = new Widget();
        widget.setContextItemName("retail");
        widget.setName("weather-" + userId);
        widget.setUserId(userId);
        return widget;
    }

    /**
     * Builds a User with the given id and username as principal, wraps it in a token with the
     * role's single authority, installs the token in the SecurityContextHolder and returns it.
     */
    private static Authentication login(Long id, String username, Role role) {
        User user = new User();
        user.setId(id);
        user.setUsername(username);
        Authentication authentication = new UsernamePasswordAuthenticationToken(user, "secret",
                Collections.singletonList(role.asGrantedAuthority()));
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }
}
