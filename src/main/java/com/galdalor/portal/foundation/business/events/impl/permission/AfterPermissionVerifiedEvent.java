package com.galdalor.portal.foundation.business.events.impl.permission;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import org.springframework.security.core.Authentication;

/**
 * An event indicating that a permission has been verified.
 */
public class AfterPermissionVerifiedEvent extends Event
{
    private static final long serialVersionUID = -7727656679437901305L;

    /**
     * Held as passed in; the event keeps the caller's references rather than copies.
     */
    private Authentication authentication;

    private Object targetDomainObject;

    private Object permission;

    private boolean hasPermission;

    /**
     * Constructs and instance of Event for after Permission Verified.
     *
     * @param authentication   Autentication object.
     * @param targetDomainObject  Target Domanin Object.
     * @param permission Permission to check.
     * @param hasPermission Indicates if the permission is granted of revoked
     */
    public AfterPermissionVerifiedEvent(
            final Authentication authentication,
            final Object targetDomainObject,
            final Object permission,
            final boolean hasPermission
    )
    {
        super();
        this.authentication = authentication;
        this.targetDomainObject = targetDomainObject;
        this.permission = permission;
        this.hasPermission = hasPermission;
    }


    public Authentication getAuthentication()
    {
        return this.authentication;
    }

    public Object getTargetDomainObject()
    {
        return this.targetDomainObject;
    }

    public Object getPermission()
    {
        return this.permission;
    }

    /**
     * Named hasPermission rather than getHasPermission, so bean-style tooling will not see it as a
     * property getter.
     */
    public boolean hasPermission()
    {
        return this.hasPermission;
    }

    /**
     * The only mutable field: a listener can overturn the verified outcome, and whoever publishes
     * the event must read it back after dispatch for that to take effect.
     */
    public void setHasPermission(final boolean hasPermission)
    {
        this.hasPermission = hasPermission;
    }


}
