/*
 * Resolves a login name to a Spring Security UserDetails by asking the UserDao for the matching
 * User and returning that User itself. A lookup that throws ItemNotFoundException or returns null
 * becomes UsernameNotFoundException, which Spring Security treats as an unknown user. The
 * class-level @Transactional runs each lookup inside a transaction.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This is an implementation of the Spring Security interface "UserDetailsService". <br>
 *
 */
@Component("portalUserDetailsService")
@Transactional
public class PortalUserDetailsService implements UserDetailsService
{
    /**
     * This will help us work on "loggers":
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalUserDetailsService.class);

    /**
     * Set once by the constructor through Spring constructor injection.
     */
    private UserDao userDao;

    @Autowired
    public PortalUserDetailsService(final UserDao pUserDao) {
        this.userDao = pUserDao;
    }

    @Override
    public UserDetails loadUserByUsername(final String aUserName) throws UsernameNotFoundException, DataAccessException
    {
        UserDetails result = null;
        LOGGER.trace("Entering ::loadUserByUsername(userName[{}]);", aUserName);
        User user;
        try {
            user = userDao.getByUserName(aUserName);
        }
        catch (ItemNotFoundException e) {
            // Turning the DAO's not-found exception into null lets the single branch below handle
            // both a missing user and a null return.
            user = null;
        }

        if (null != user)
        {
            // This assignment compiles only because User is itself a UserDetails, so no adapter or
            // copy is built.
            result = user;
            LOGGER.trace("Leaving ::loadUserByUsername():{};", result);
            return result;
        }
        else
        {
            // For the name "bob" the message reads "PortalUserDetailsService cannot locate a User
            // by its username[bob]."
            String errorMsg = this.getClass().getSimpleName() + " cannot locate a User by its username[" + aUserName + "].";
            throw new UsernameNotFoundException(errorMsg);
        }
    }
}
